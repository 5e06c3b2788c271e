/*
 * Picks the first real screen. When PrivacyDialog.showPrivacy returns true, the dialog's buttons
 * decide: declining closes the app screen, accepting opens LauncherActivity. Otherwise
 * LauncherActivity opens at once. Every path finishes this activity, so Back never returns to it.
 */
package com.pelbetec.business.card.activity

import com.pelbetec.business.card.R
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.view.PrivacyDialog
import org.jetbrains.anko.internals.AnkoInternals

class StartActivity : BaseActivity() {
    override fun initViews() {
        if (!PrivacyDialog.showPrivacy(this,object : PrivacyDialog.OnClickBottomListener{
            override fun onNegativeClick() {
                finish()
            }

            override fun onPositiveClick() {
                AnkoInternals.internalStartActivity(this@StartActivity,LauncherActivity::class.java,arrayOf())
                finish()
            }
        })) {
            AnkoInternals.internalStartActivity(this,LauncherActivity::class.java,arrayOf())
            finish()
        }
    }

    override fun getLayoutId() = R.layout.activity_start

}
