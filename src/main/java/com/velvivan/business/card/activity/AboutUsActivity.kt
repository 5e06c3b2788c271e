/*
 * Sets up a static About screen: the top bar gets a title and a back button, and the version label
 * shows a fixed text.
 */
package com.velvivan.business.card.activity

import android.annotation.SuppressLint
import android.widget.TextView
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class AboutUsActivity : BaseActivity() {

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("关于我们")
        // The back button goes through onBackPressed, the same path as the system back key,
        // instead of calling finish directly.
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { onBackPressed() }

        val tvAppVersion: TextView = findViewById(ViewIds.tvAppVersion)
        tvAppVersion.text = "V1.0"
    }

    override fun getLayoutId(): Int = R.layout.activity_about_us
}
