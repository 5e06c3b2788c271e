/*
 * Shows a settings list of four icons and opens a different screen for a tap at each position. The
 * order of the icon list has to match the when branches: positions 0 and 1 open the feedback and
 * about screens, while 2 and 3 both open PrivacyActivity, with 0 or 1 as its argument.
 */
package com.velvivan.business.card.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.activity.PrivacyActivity
import com.pelbetec.business.card.adapter.SettingAdapter
import com.pelbetec.business.card.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.startActivity

class SettingActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initViews() {
        val topBar = findViewById<QMUITopBarLayout>(ViewIds.topBar)
        topBar.setTitle("我的")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        val adapter = SettingAdapter(
            listOf(
                R.mipmap.icon_set_feedback,
                R.mipmap.icon_set_about_us,
                R.mipmap.icon_set_privacy_policy,
                R.mipmap.icon_set_user_agreement
            )
        )
        adapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> startActivity<FeedbackActivity>()
                1 -> startActivity<AboutUsActivity>()
                2 -> PrivacyActivity.start(this, 0)
                3 -> PrivacyActivity.start(this, 1)
            }
        }
        findViewById<RecyclerView>(ViewIds.recyclerSetting).apply {
            layoutManager = LinearLayoutManager(this@SettingActivity)
            // `this.adapter` is the RecyclerView property, while the right-hand `adapter` resolves
            // to the local SettingAdapter.
            this.adapter = adapter
        }
    }
}
