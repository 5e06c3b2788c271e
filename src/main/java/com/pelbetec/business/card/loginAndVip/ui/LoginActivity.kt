/*
 * Signs a user in with an account and password, and requires the agreement box to be ticked first.
 * On a 200 reply the returned user is saved with the hashed password, and EventBus subscribers are
 * told to refresh user data. A non-VIP user who arrived from a purchase flow is sent on to
 * VipActivity, and the screen finishes with RESULT_OK. start launches this screen through the
 * caller's activity result registry, so that RESULT_OK also closes the caller. Leaving by either
 * back control finishes with no result, so the caller stays open.
 */
package com.pelbetec.business.card.loginAndVip.ui

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.activity.PrivacyActivity
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.MessageEvent
import com.pelbetec.business.card.loginAndVip.model.ApiModel
import com.pelbetec.business.card.util.PasswordEncoder
import com.pelbetec.business.card.util.UserManager
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import rxhttp.wrapper.param.RxHttp
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.login_activity_login

    override fun isTransparentStatusBar() = true

    private val topBar get() = findViewById<QMUITopBarLayout>(ViewIds.topBar)
    private val et_account get() = findViewById<EditText>(ViewIds.et_account)
    private val et_password get() = findViewById<EditText>(ViewIds.et_password)
    private val passwordOp get() = findViewById<ImageView>(ViewIds.passwordOp)
    private val agree get() = findViewById<ImageView>(ViewIds.agree)
    private val agreeLayout get() = findViewById<View>(ViewIds.agreeLayout)
    private val loginBtn get() = findViewById<View>(ViewIds.loginBtn)
    private val loginBack get() = findViewById<View>(ViewIds.loginBack)
    private val privacyPolicy get() = findViewById<View>(ViewIds.privacyPolicy)
    private val userAgreement get() = findViewById<View>(ViewIds.userAgreement)

    /**
     * Set once in initViews from the "isBuy" extra, and false when the extra is absent. It is read
     * after a successful login to decide whether to open VipActivity.
     */
    private var isBuy = false

    /*
     * 验证
     */
    private fun validateInput() {
        // Checks stop at the first failure: account, then password, then the agreement tick.
        // Unlike ChangePasswordActivity, there is no minimum length. Error toasts are anchored on
        // agreeLayout.
        val username = et_account.text.toString()
        if (username.length == 0) {
            showErrorToast(agreeLayout, "请输入账号")
            return
        }

        val password = et_password.text.toString()
        if (password.length == 0) {
            showErrorToast(agreeLayout, "请输入密码")
            return
        }

        if (agree.isSelected.not()) {
            showErrorToast(agreeLayout, "请阅读并勾选用户协议")
            return
        }

        login(username, password)
    }

    /*
     * 用户登录
     */
    private fun login(username: String, password: String) {
        showLoading("正在登录...")

        // The hash computed here is both sent as pwd and kept on the saved user, so the stored
        // credential matches the one the server checked.
        val passwordEncoder = PasswordEncoder.encode(password)
        val request = RxHttp.postForm("api/dologin")
        request.add("appid", "YOUR_APP_ID")
        request.add("username", username)
        request.add("pwd", passwordEncoder)
        request.asClass(ApiModel::class.java)
                .to(RxLife.asOnMain(this))
                .subscribe({
                    dismissLoading()
                    if (it.code == 200) {
                        Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_LONG).show()
                        val user = it.obj
                        // The user is saved before the refresh event is posted, so a subscriber
                        // that reads UserManager on that event finds the new user.
                        user.password = passwordEncoder
                        UserManager.getInstance().save(user)

                        EventBus.getDefault().post(MessageEvent.refreshUserEvent())

                        // Example: isBuy true with isVip 0 opens VipActivity. isVip 1, or isBuy
                        // false, skips it. The login screen finishes either way.
                        if (isBuy && user.isVip == 0) startActivity<VipActivity>()

                        // RESULT_OK is what the callback registered in start checks before it
                        // finishes the launching activity.
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        // A non-200 reply with no message, null or empty, gets a generic retry
                        // prompt. Otherwise the server's message is shown.
                        if (TextUtils.isEmpty(it.msg)) {
                            showErrorToast(agreeLayout, "网络异常，请重试！")
                        } else {
                            showErrorToast(agreeLayout, it.msg)
                        }
                    }
                }, {
                    // Network or parsing failures end here with a fixed failure toast, and the
                    // screen stays open for another try.
                    dismissLoading()
                    showErrorToast(agreeLayout, "登录失败")
                })
    }

    override fun initViews() {
        topBar.run {
            addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener { finish() }

            updateBottomSeparatorColor(0)
        }

        // A missing extra defaults to false, so a plain login never opens VipActivity.
        isBuy = intent.getBooleanExtra("isBuy", false)
    }

    /*
     * 处理页面按钮点击
     */
    fun onItemBtnClick(v: View) {
        when (v) {

            passwordOp -> {
                passwordOp.isSelected = !passwordOp.isSelected
                if (passwordOp.isSelected) {
                    passwordOp.setImageResource(R.mipmap.login_password_show)
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    passwordOp.setImageResource(R.mipmap.login_password_hide)
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                et_password.setSelection(et_password.length())
            }

            //登录
            loginBtn -> validateInput()

            loginBack -> finish()

            agreeLayout -> {
                // The agreement state lives only in agree.isSelected, and the checkbox image is
                // switched to match it.
                agree.isSelected = !agree.isSelected
                if (agree.isSelected) {
                    agree.setImageResource(R.mipmap.login_checkbox_sel)
                } else {
                    agree.setImageResource(R.mipmap.login_checkbox_nor)
                }
            }

            privacyPolicy -> {
                // Opening either document ticks the agreement box before PrivacyActivity starts.
                // The two branches differ only in the index passed, 0 here and 1 below.
                agree.isSelected = true
                agree.setImageResource(R.mipmap.login_checkbox_sel)
                PrivacyActivity.start(this@LoginActivity, 0)
            }

            userAgreement -> {
                agree.isSelected = true
                agree.setImageResource(R.mipmap.login_checkbox_sel)
                PrivacyActivity.start(this@LoginActivity, 1)
            }

            else -> {}
        }
    }

    companion object {
        /**
         * context must be a ComponentActivity because its activityResultRegistry receives the
         * result and it is the activity finished on success.
         */
        fun start(context: ComponentActivity, isBuy: Boolean) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("isBuy", isBuy)
            // 登录成功后关闭发起页面; registered with the registry directly, which works after the
            // caller has started (registerForActivityResult would throw from a click handler).
            context.activityResultRegistry.register("LoginActivity#start", ActivityResultContracts.StartActivityForResult()) {
                // Only RESULT_OK closes the caller. A cancelled login, including the top-bar arrow
                // or loginBack, returns the default cancelled result and leaves it open.
                if (it.resultCode == Activity.RESULT_OK) {
                    context.finish()
                }
            }.launch(Intent(intent))
        }
    }
}
