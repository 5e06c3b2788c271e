/*
 * Shows the signed-in user's profile screen. On setup it reads the current user from UserManager
 * and fills the account and membership views, picking which controls appear from the login type
 * and membership state. Taps come into btnClick, which matches the tapped view against looked-up
 * views to open password change, renewal, logout or account deletion. Renewal goes through
 * vipLauncher, so only an OK result redraws the membership views. Logout and a successful deletion
 * both clear the user, post a refresh event on the default EventBus, and close this screen.
 */
package com.pelbetec.business.card.loginAndVip.ui

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.MessageEvent
import com.pelbetec.business.card.loginAndVip.model.AdConfigModel
import com.pelbetec.business.card.util.UserManager
import com.pelbetec.business.card.util.VipTypeFormatter
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.rxjava.rxlife.RxLife
import rxhttp.wrapper.param.RxHttp
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class UserActivity : BaseActivity() {

    // 续费成功后刷新会员信息
    private val vipLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result code, such as a cancel, leaves the shown membership state as it was.
        if (it.resultCode == RESULT_OK) {
            refreshVipInfo()
        }
    }

    override fun initViews() {
        // setTitle returns the title TextView, so setTextColor colours only the title text.
        findViewById<QMUITopBarLayout>(ViewIds.topBar)!!.setTitle("个人中心").setTextColor(Color.BLACK)
        findViewById<QMUITopBarLayout>(ViewIds.topBar)!!.addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image)
            .setOnClickListener { finish() }
        findViewById<QMUITopBarLayout>(ViewIds.topBar)!!.updateBottomSeparatorColor(Color.GRAY)

        // Both refresh methods read UserManager's curUser on their own, so they can run in either
        // order.
        refreshUserInfo()
        refreshVipInfo()
    }

    private fun refreshUserInfo() {
        //登录方式为1时，显示修改密码及注销账号按钮
        val user = UserManager.getInstance().curUser
        // With the constant on the left, a null loginType is not an error and falls into the else
        // branch.
        if ("1" == user.loginType) {
            findViewById<TextView>(ViewIds.username)!!.text = user.username
            findViewById<TextView>(ViewIds.nick)!!.text = user.username
            findViewById<RelativeLayout>(ViewIds.changePassword)!!.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.delAccount)!!.visibility = View.VISIBLE
        } else {
            // For every login type other than "1", the nickname fills both fields and the password
            // and delete controls are hidden, so account deletion can't be reached from this
            // screen.
            findViewById<TextView>(ViewIds.username)!!.text = user.nickName
            findViewById<TextView>(ViewIds.nick)!!.text = user.nickName
            findViewById<RelativeLayout>(ViewIds.changePassword)!!.visibility = View.GONE
            findViewById<TextView>(ViewIds.delAccount)!!.visibility = View.GONE
        }
    }

    private fun refreshVipInfo() {
        val user = UserManager.getInstance().curUser
        if (UserManager.getInstance().isVip) {
            findViewById<TextView>(ViewIds.continueVip)!!.visibility = View.GONE //不显示续费
            findViewById<TextView>(ViewIds.vipState)!!.text = "已开通会员"
            findViewById<TextView>(ViewIds.vipType)!!.text = VipTypeFormatter.format(user.vipType)
            // The "0" branch sets the text but does not touch limitDayLayout's visibility, so that
            // layout keeps whatever state it had before.
            if ("0" == user.vipType) {
                findViewById<TextView>(ViewIds.vipAvailableDays)!!.text = "长期"
            } else {
                // TextUtils.isEmpty is true for both null and "", and either case hides the
                // remaining-days row.
                if (TextUtils.isEmpty(user.vipDay)) { //没有vip天数返回，隐藏剩余天数
                    findViewById<RelativeLayout>(ViewIds.limitDayLayout)!!.visibility = View.GONE
                } else {
                    findViewById<RelativeLayout>(ViewIds.limitDayLayout)!!.visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.vipAvailableDays)!!.text = user.vipDay
                }
            }
        } else {
            findViewById<TextView>(ViewIds.continueVip)!!.visibility = View.VISIBLE // 续费按钮显示
            findViewById<TextView>(ViewIds.vipState)!!.text = "未开通会员"
            findViewById<TextView>(ViewIds.vipType)!!.text = "普通用户"
            // This branch also leaves limitDayLayout's visibility unchanged.
            findViewById<TextView>(ViewIds.vipAvailableDays)!!.text = "0"
        }
    }

    fun btnClick(view: View) {
        // Views are matched by identity against fresh lookups. A tapped view that matches none of
        // them does nothing.
        if (view == findViewById<RelativeLayout>(ViewIds.changePassword)) { //修改密码
            startActivity<ChangePasswordActivity>()
        } else if (view == findViewById<TextView>(ViewIds.continueVip)) { // 续费点击事件
            vipLauncher.launch(Intent(this, VipActivity::class.java))
        } else if (view == findViewById<TextView>(ViewIds.logout)) { //退出登录
            // Logout runs before the event is posted, so subscribers that re-read UserManager see
            // the logged-out state.
            UserManager.getInstance().logout()
            EventBus.getDefault().post(MessageEvent.refreshUserEvent())
            Toast.makeText(this, "退出登录成功", Toast.LENGTH_SHORT).show()
            finish()
        } else if (view == findViewById<TextView>(ViewIds.delAccount)) { //删除账号
            showDeleteDialog()
        }
    }

    private fun showDeleteDialog() {
        val builder = QMUIDialog.MessageDialogBuilder(context)
            .setTitle("1.注销账号不是退出登录，注销后不可恢复。" + "\n" + "2.当您选择注销账号时，您的所有私有数据包括会员权益、将被不可恢复" + "\n" + "3.因您注销账号造成的会员权益损失，由用户个人承担。")
            .addAction("取消", QMUIDialogAction.ActionListener { dialog, index ->
                dialog.dismiss()
            })
            .addAction("注销", QMUIDialogAction.ActionListener { dialog, index ->
                dialog.dismiss()
                // The dialog is dismissed first, so the loading indicator from deleteAccount is
                // not covered by it.
                deleteAccount()
            })
        builder.show()
    }

    private fun deleteAccount() {
        // Both the success and error callbacks dismiss this loading indicator, so it never stays
        // open after the request ends.
        showLoading("")
        // Sends the current user's username and password as form fields, and parses the reply as
        // AdConfigModel to read its code.
        RxHttp.postForm("api/delAccount")
            .add("username", UserManager.getInstance().curUser.username)
            .add("appid", "YOUR_APP_ID")
            .add("password", UserManager.getInstance().curUser.password)
            .asClass(AdConfigModel::class.java)
            .to(RxLife.asOnMain(this))
            .subscribe({ apiModel ->
                dismissLoading()
                // Only code 200 counts as success. Any other code, like a network or parse error,
                // shows the same retry toast and keeps the user signed in.
                if (apiModel.code == 200) {
                    UserManager.getInstance().logout()
                    EventBus.getDefault().post(MessageEvent.refreshUserEvent())
                    Toast.makeText(this, "注销成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this, "注销失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }, { e ->
                dismissLoading()
                Toast.makeText(this, "注销失败，请重试", Toast.LENGTH_SHORT).show()
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_userinfo
    }

    override fun isTransparentStatusBar(): Boolean {
        return true
    }
}
