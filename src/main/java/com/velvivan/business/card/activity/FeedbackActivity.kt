/*
 * Shows a feedback screen with a titled top bar, a back button, and a submit button that shows a
 * toast and closes the screen.
 */
package com.velvivan.business.card.activity

import android.widget.Button
import android.widget.Toast
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class FeedbackActivity : BaseActivity() {

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("给点意见")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<Button>(ViewIds.btnSubmit).setOnClickListener {
            // The toast is shown before finish and, being a toast, stays visible after the
            // activity closes.
            Toast.makeText(this@FeedbackActivity, "谢谢您的宝贵意见~", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_feedback
}
