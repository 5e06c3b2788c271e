/*
 * Fills the about screen's fixed views. It sets the top bar title and a back button that finishes
 * the activity, then writes the version, the customer-service QQ line from AppConfig and the
 * working-hours notice into their text views.
 */
package com.pelbetec.business.card.activity

import android.annotation.SuppressLint
import android.widget.TextView
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.config.AppConfig
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class AboutUsActivity : BaseActivity() {
    
    @SuppressLint("SetTextI18n")
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("关于我们")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
        
        // The version label is a literal, so it has to be changed by hand for each release.
        findViewById<TextView>(ViewIds.tv_app_version).text = "V1.5"
        
        findViewById<TextView>(ViewIds.tv_customer_service).text = "客服QQ: ${AppConfig.customerServiceQq}"
        
        findViewById<TextView>(ViewIds.tv_service_des).text = "客服工作时间：工作日9:00-12:00,14:00-18:00。\n非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！"
    }
    
    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }
}
