/*
 * Follows the first-run path under Robolectric. StartActivity shows a privacy dialog and starts
 * nothing until it is answered. Agreeing finishes it and starts LauncherActivity, which starts
 * MainActivity with its four entry buttons and a one-child banner. The agreement is remembered
 * within the test, so a second StartActivity skips the dialog. Disagreeing finishes the screen and
 * opens nothing, and the next launch asks again.
 */
package com.pelbetec.business.card

import android.view.View
import android.widget.FrameLayout
import com.pelbetec.business.card.activity.LauncherActivity
import com.pelbetec.business.card.activity.MainActivity
import com.pelbetec.business.card.activity.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun firstLaunchAgreeReachesMainAndLaterLaunchSkipsTheDialog() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // peekNextStartedActivity leaves the queue untouched, unlike nextStartedActivity below,
        // which removes the intent it returns.
        assertNull(shadowOf(start).peekNextStartedActivity())

        dialog.findViewById<View>(ViewIds.btn_privacy_agree).performClick()
        assertTrue(start.isFinishing)
        val launcherIntent = shadowOf(start).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, launcherIntent.component!!.className)

        // Building LauncherActivity from the recorded intent passes on any extras StartActivity
        // set.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, launcherIntent).setup().get()
        val mainIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        for (id in listOf(ViewIds.ib_setting, ViewIds.ib_make_card, ViewIds.ib_my_card, ViewIds.ib_scan_card)) {
            assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
        }
        // The main screen's banner container uses the id banner_container, unlike bannerContainer
        // on the settings screen.
        val banner = main.findViewById<FrameLayout>(ViewIds.banner_container)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(1, banner.childCount)

        // Within the same test the agreement is still stored, so this launch finishes at once
        // without a dialog.
        val again = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertEquals(LauncherActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun disagreeClosesTheScreenAndOpensNothing() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.btn_privacy_disagree).performClick()
        assertTrue(start.isFinishing)
        // Null because disagreeing started no activity at all.
        assertNull(shadowOf(start).nextStartedActivity)
        // Not agreed: the next launch asks again.
        Robolectric.buildActivity(StartActivity::class.java).setup()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
