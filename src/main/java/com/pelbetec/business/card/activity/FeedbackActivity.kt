/*
 * Feedback screen with a titled top bar and a back button. Its submit button shows a long
 * thank-you toast and finishes the activity.
 */
package com.pelbetec.business.card.activity

import android.widget.Button
import android.widget.Toast
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class FeedbackActivity : BaseActivity() {
    
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("给点意见")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
        // The toast is shown before finish. A Toast is not tied to the activity, so it stays
        // visible after the screen closes.
        findViewById<Button>(ViewIds.btn_submit).setOnClickListener {
            Toast.makeText(this, "谢谢您的宝贵意见~", Toast.LENGTH_LONG).show()
            finish()
        }
    }
    
    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }
}
