/*
 * Lets a signed-in user replace their password. The update button runs validateInput, and only
 * input that passes every check reaches update, which posts the hashed old and new passwords. On a
 * 200 reply the returned user is saved with the new hash and the screen closes. Any other reply,
 * or a failed request, leaves the screen open with an error toast. Each eye icon toggles whether
 * one field's text is shown, and keeps that state in its selected flag.
 */
package com.pelbetec.business.card.loginAndVip.ui

import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.loginAndVip.model.ApiModel
import com.pelbetec.business.card.util.PasswordEncoder
import com.pelbetec.business.card.util.UserManager
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import rxhttp.wrapper.param.RxHttp

class ChangePasswordActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.login_activity_change_password

    override fun isTransparentStatusBar() = true

    /**
     * Each view property is a getter, so every access runs findViewById again instead of caching
     * the view.
     */
    private val topBar get() = findViewById<QMUITopBarLayout>(ViewIds.topBar)
    private val et_password get() = findViewById<EditText>(ViewIds.et_password)
    private val et_password1 get() = findViewById<EditText>(ViewIds.et_password1)
    private val et_password2 get() = findViewById<EditText>(ViewIds.et_password2)
    private val passwordOp get() = findViewById<ImageView>(ViewIds.passwordOp)
    private val password1Op get() = findViewById<ImageView>(ViewIds.password1Op)
    private val password2Op get() = findViewById<ImageView>(ViewIds.password2Op)
    private val updateBtn get() = findViewById<View>(ViewIds.updateBtn)

    /*
     * 验证
     */
    private fun validateInput() {
        // Checks run in order and stop at the first failure: old password not empty, new password
        // not empty and at least 6 characters, then the confirmation equal to it exactly. For
        // example "abc12" fails the length check, and "abc123" against "abc124" fails the match.
        // Nothing is trimmed, so spaces count as characters.
        val oldPassword = et_password.text.toString()
        if (oldPassword.length == 0) {
            showErrorToast(topBar, "请输入旧密码")
            return
        }

        val newPassword = et_password1.text.toString()
        if (newPassword.length == 0) {
            showErrorToast(topBar, "请输入新密码")
            return
        }
        if (newPassword.length < 6) {
            showErrorToast(topBar, "新密码的长度不能少于6个字符")
            return
        }
        val newPasswordAgain = et_password2.text.toString()
        if (newPasswordAgain != newPassword) {
            showErrorToast(topBar, "密码不一致")
            return
        }

        update(oldPassword, newPassword)
    }

    /**
     * The new password is hashed once, and that value is both sent as newPsw and written into the
     * saved user, so the stored hash matches what the server received. The username comes from the
     * current stored user.
     */
    private fun update(oldPassword: String, newPassword: String) {
        showLoading("请稍后...")
        val password = PasswordEncoder.encode(newPassword)
        val request = RxHttp.postForm("api/updatePsw")
        request.add("appid", "YOUR_APP_ID")
        request.add("username", UserManager.getInstance().curUser.username)
        request.add("oldPsw", PasswordEncoder.encode(oldPassword))
        request.add("newPsw", password)
        // RxLife.asOnMain delivers the callbacks on the main thread and ties the request to this
        // activity's lifecycle.
        request.asClass(ApiModel::class.java)
                .to(RxLife.asOnMain(this))
                .subscribe({
                    dismissLoading()
                    // Only code 200 counts as success. The user object in the reply replaces the
                    // stored one, with its password field overwritten by the new hash before
                    // saving.
                    if (it.code == 200) {
                        Toast.makeText(this@ChangePasswordActivity, "密码修改成功", Toast.LENGTH_LONG).show()
                        val user = it.obj
                        user.password = password
                        UserManager.getInstance().save(user)
                        finish()
                    } else {
                        // TextUtils.isEmpty treats null and "" alike, so a reply with no message
                        // falls back to a generic retry prompt.
                        if (TextUtils.isEmpty(it.msg)) {
                            showErrorToast(topBar, "网络异常，请重试！")
                        } else {
                            showErrorToast(topBar, it.msg)
                        }
                    }
                }, {
                    // Reached on transport or parsing failures. Server rejections arrive in the
                    // success callback with a non-200 code.
                    dismissLoading()
                    showErrorToast(topBar, "密码修改失败")
                })
    }

    override fun initViews() {
        topBar.run {
            addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener { finish() }

            // A separator colour of 0 is fully transparent, which hides the line under the top
            // bar.
            updateBottomSeparatorColor(0)
        }
    }

    /**
     * The clicked view is compared with freshly looked-up views. A click from any other view falls
     * to the empty else branch.
     */
    fun onItemBtnClick(v: View) {
        when (v) {
            passwordOp -> {
                // Selected means the text is visible: HideReturnsTransformationMethod shows plain
                // characters, and PasswordTransformationMethod masks them.
                passwordOp.isSelected = !passwordOp.isSelected
                if (passwordOp.isSelected) {
                    passwordOp.setImageResource(R.mipmap.login_password_show)
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    passwordOp.setImageResource(R.mipmap.login_password_hide)
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text.
                et_password.setSelection(et_password.length())
            }

            password1Op -> {
                password1Op.isSelected = !password1Op.isSelected
                if (password1Op.isSelected) {
                    password1Op.setImageResource(R.mipmap.login_password_show)
                    et_password1.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    password1Op.setImageResource(R.mipmap.login_password_hide)
                    et_password1.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                et_password1.setSelection(et_password1.length())
            }

            password2Op -> {
                password2Op.isSelected = !password2Op.isSelected
                if (password2Op.isSelected) {
                    password2Op.setImageResource(R.mipmap.login_password_show)
                    et_password2.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    password2Op.setImageResource(R.mipmap.login_password_hide)
                    et_password2.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                et_password2.setSelection(et_password2.length())
            }

            updateBtn -> validateInput()

            else -> {}
        }
    }

}
