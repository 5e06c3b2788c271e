/*
 * Settings screen with a header showing the user's name, a VIP icon and a six-row icon list from
 * SettingAdapter. The clicked row's position picks the action. The last row toggles PushSettings
 * and swaps its icon between the open and closed images by replacing the whole list. UserManager's
 * login state decides whether the user and VIP screens open or LoginActivity does. The activity
 * registers for EventBus so a refresh event can update the header name after login changes.
 */
package com.pelbetec.business.card.activity

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.ad.AdActivity
import com.pelbetec.business.card.adapter.SettingAdapter
import com.pelbetec.business.card.common.PushSettings
import com.pelbetec.business.card.entity.MessageEvent
import com.pelbetec.business.card.loginAndVip.ui.LoginActivity
import com.pelbetec.business.card.loginAndVip.ui.UserActivity
import com.pelbetec.business.card.loginAndVip.ui.VipActivity
import com.pelbetec.business.card.util.UserManager
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

class SettingActivity : AdActivity() {
    /**
     * The order of these icons defines the positions handled in onItemClick. Only the last entry
     * varies, reflecting the push setting at creation.
     */
    private lateinit var iconIds: MutableList<Int>
    override fun getLayoutId() = R.layout.activity_setting
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().run {
            setColorFilter(Color.BLACK)
            setOnClickListener (object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }

            })
        }
        // Sets the header for the current login state; later changes arrive through
        // doEventMessage.
        refreshUserName()
        registerEventBus()
        findViewById<TextView>(ViewIds.tv_personal).setOnClickListener {
            openUserCenter()
        }
        findViewById<ImageView>(ViewIds.iv_vip).setOnClickListener {
            openVipCenter()
        }
        // Read once here to choose the starting icon for the last row. The click handler reads the
        // setting again instead of using this value.
        var push = PushSettings.isEnabled()
        if(push){
            iconIds = mutableListOf(
                R.mipmap.ic_mine_vip1,
                R.mipmap.icon_set_feedback,
                R.mipmap.icon_set_about_us,
                R.mipmap.icon_set_privacy_policy,
                R.mipmap.icon_set_user_agreement,
                R.mipmap.icon_set_notice_open
            )
        }else{
            iconIds = mutableListOf(
                R.mipmap.ic_mine_vip1,
                R.mipmap.icon_set_feedback,
                R.mipmap.icon_set_about_us,
                R.mipmap.icon_set_privacy_policy,
                R.mipmap.icon_set_user_agreement,
                R.mipmap.icon_set_notice_close
            )
        }
        val adapter = SettingAdapter(iconIds)
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                baseAdapter: BaseQuickAdapter<*, *>,
                itemView: View,
                position: Int
            ) {
                // Positions match indexes in the icon list, so reordering the list means changing
                // these cases too.
                when (position) {
                    0 -> openVipCenter()
                    1 -> {
                        AnkoInternals.internalStartActivity(this@SettingActivity, FeedbackActivity::class.java, arrayOf())
                    }
                    2 -> {
                        AnkoInternals.internalStartActivity(
                            this@SettingActivity,
                            AboutUsActivity::class.java,
                            arrayOf()
                        )
                    }
                    3 -> {
                        // Type 0 opens the privacy policy; type 1 falls to PrivacyActivity's else
                        // branch, the user agreement.
                        PrivacyActivity.start(this@SettingActivity,0)
                    }
                    4 -> {
                        PrivacyActivity.start(this@SettingActivity,1)
                    }
                    5 -> {
                        // Reads the current state and writes its opposite, with the icon showing
                        // the new state. For example, when enabled, the list gets the close icon,
                        // the setting becomes false and the "closed" toast shows.
                        if(PushSettings.isEnabled()){
                            // setList replaces all six rows, not just the last one. The iconIds
                            // field is not updated and keeps the list built at creation.
                            adapter.setList(mutableListOf(
                                R.mipmap.ic_mine_vip1,
                                R.mipmap.icon_set_feedback,
                                R.mipmap.icon_set_about_us,
                                R.mipmap.icon_set_privacy_policy,
                                R.mipmap.icon_set_user_agreement,
                                R.mipmap.icon_set_notice_close
                            ))
                            PushSettings.setEnabled(false)
                            val toast = Toast.makeText(this@SettingActivity,"个性化推荐已关闭",Toast.LENGTH_SHORT)
                            toast.show()
                        }else{
                            adapter.setList(mutableListOf(
                                R.mipmap.ic_mine_vip1,
                                R.mipmap.icon_set_feedback,
                                R.mipmap.icon_set_about_us,
                                R.mipmap.icon_set_privacy_policy,
                                R.mipmap.icon_set_user_agreement,
                                R.mipmap.icon_set_notice_open
                            ))
                            PushSettings.setEnabled(true)
                            val toast = Toast.makeText(this@SettingActivity,"个性化推荐已开启",Toast.LENGTH_SHORT)
                            toast.show()
                        }

                    }
                }
            }
        })
        findViewById<RecyclerView>(ViewIds.recycler_setting).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recycler_setting).adapter = adapter
        showBanner(findViewById(ViewIds.bannerContainer))

    }

    /**
     * Logged-in users open UserActivity; others open LoginActivity with false, where
     * openVipCenter passes true.
     */
    private fun openUserCenter() {
        if (UserManager.getInstance().isLoggedIn()) {
            AnkoInternals.internalStartActivity(this@SettingActivity,UserActivity::class.java,arrayOf())
        } else {
            LoginActivity.start(this@SettingActivity, false)
        }
    }

    /**
     * Row 0 and the VIP icon both route here.
     */
    private fun openVipCenter() {
        if (UserManager.getInstance().isLoggedIn()) {
            AnkoInternals.internalStartActivity(this@SettingActivity,VipActivity::class.java,arrayOf())
        } else {
            LoginActivity.start(this@SettingActivity, true)
        }
    }

    private fun refreshUserName() {
        if (UserManager.getInstance().isLoggedIn()) {
            val user = UserManager.getInstance().curUser
            // The literal is compared first, so a null loginType shows nickName rather than
            // throwing. Only "1" shows username.
            if ("1" == user.loginType) {
                findViewById<TextView>(ViewIds.tv_personal).text = user.username
            } else {
                findViewById<TextView>(ViewIds.tv_personal).text = user.nickName
            }
        } else {
            // The logged-out placeholder, which the header also reverts to after a refresh event
            // once the user is logged out.
            findViewById<TextView>(ViewIds.tv_personal).text = "登录/注册"
        }
    }

    /**
     * MAIN delivers the event on the UI thread whatever thread posted it, so the TextView can be
     * updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(messageEvent: MessageEvent?) {
        if (messageEvent == null) {
            return
        }
        // Events without isRefreshUser set are ignored.
        if (messageEvent.isRefreshUser) {
            refreshUserName()
        }
    }
}
