/*
 * Drives the settings screen under Robolectric, reaching it through the main screen's settings
 * button. It checks the header, the row list and the recommendation toggle with its persistence,
 * the refresh on the login event, and the about, feedback, privacy and banner pages. row() lays
 * out the list so its view holders exist before they are clicked. icons() reads the adapter's data
 * list, whose last entry shows the toggle's state. The tests that change process-wide state
 * (UserManager, the toggle, AdConfig) set it back before returning.
 */
package com.pelbetec.business.card

import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelbetec.business.card.activity.AboutUsActivity
import com.pelbetec.business.card.activity.FeedbackActivity
import com.pelbetec.business.card.activity.MainActivity
import com.pelbetec.business.card.activity.PrivacyActivity
import com.pelbetec.business.card.activity.SettingActivity
import com.pelbetec.business.card.ad.AdConfig
import com.pelbetec.business.card.adapter.SettingAdapter
import com.pelbetec.business.card.entity.MessageEvent
import com.pelbetec.business.card.loginAndVip.model.User
import com.pelbetec.business.card.util.UserManager
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Builds SettingActivity from the intent MainActivity records when its settings button is
     * clicked, so every test also depends on that button starting an activity.
     */
    private fun settings(): SettingActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.btnClick(main.findViewById(ViewIds.ib_setting))
        return Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * RecyclerView creates view holders only during layout, so without the measure and layout
     * below, findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun row(settings: SettingActivity, position: Int): View {
        val list = settings.findViewById<RecyclerView>(ViewIds.recycler_setting)
        // Tall enough that every row is laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 360, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Each entry of the adapter's data is the icon resource of one row, in row order. Row 5
     * switches between the notice_open and notice_close icons, which is how the tests read the
     * toggle.
     */
    private fun icons(settings: SettingActivity) =
        (settings.findViewById<RecyclerView>(ViewIds.recycler_setting).adapter as SettingAdapter).data

    @Test
    fun settingsRowsOpenTheirPagesAndTheSwitchFlips() {
        val settings = settings()
        assertEquals("登录/注册", settings.findViewById<TextView>(ViewIds.tv_personal).text.toString())
        assertEquals(View.VISIBLE, settings.findViewById<View>(ViewIds.iv_vip).visibility)
        // There are six rows, indexed 0 to 5: VIP, feedback, about us, privacy policy, user
        // agreement and the recommendation toggle.
        assertEquals(listOf(R.mipmap.ic_mine_vip1, R.mipmap.icon_set_feedback, R.mipmap.icon_set_about_us,
            R.mipmap.icon_set_privacy_policy, R.mipmap.icon_set_user_agreement, R.mipmap.icon_set_notice_open), icons(settings))
        // Each nextStartedActivity call removes the intent it returns, so the four clicks yield
        // four intents in click order.
        val opened = (1..4).map { row(settings, it).performClick(); shadowOf(settings).nextStartedActivity }
        assertEquals(listOf(FeedbackActivity::class.java.name, AboutUsActivity::class.java.name, PrivacyActivity::class.java.name,
            PrivacyActivity::class.java.name), opened.map { it.component!!.className })
        // Rows 3 and 4 both open PrivacyActivity and differ only in the "type" extra, 0 and 1; -1
        // would mean the extra is missing.
        assertEquals(listOf(0, 1), opened.drop(2).map { it.getIntExtra("type", -1) })

        // The toggle starts on, so one click turns it off, shows the "closed" toast and swaps the
        // icon.
        row(settings, 5).performClick()
        assertEquals("个性化推荐已关闭", ShadowToast.getTextOfLatestToast())
        assertEquals(R.mipmap.icon_set_notice_close, icons(settings)[5])
        // Kept across restarts.
        val again = settings()
        // A fresh SettingActivity reads the off state back; the next click turns it on again,
        // leaving it as the test found it.
        assertEquals(R.mipmap.icon_set_notice_close, icons(again)[5])
        row(again, 5).performClick()
        assertEquals("个性化推荐已开启", ShadowToast.getTextOfLatestToast())
        assertEquals(R.mipmap.icon_set_notice_open, icons(again)[5])
    }

    @Test
    fun userEntryFollowsTheLoginEvent() {
        val settings = settings()
        // The screen is already built, so its label can only change through the event posted next.
        // The assertion shows it takes username, not nickName.
        UserManager.getInstance().save(Gson().fromJson("""{"username":"demo","nickName":"演示","loginType":"1"}""", User::class.java))
        EventBus.getDefault().post(MessageEvent.refreshUserEvent())
        assertEquals("demo", settings.findViewById<TextView>(ViewIds.tv_personal).text.toString())
        UserManager.getInstance().logout()
        EventBus.getDefault().post(MessageEvent.refreshUserEvent())
        assertEquals("登录/注册", settings.findViewById<TextView>(ViewIds.tv_personal).text.toString())
    }

    @Test
    fun aboutUsAndFeedback() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("V1.5", about.findViewById<TextView>(ViewIds.tv_app_version).text.toString())
        assertEquals("客服QQ: 800800800", about.findViewById<TextView>(ViewIds.tv_customer_service).text.toString())
        assertTrue(about.findViewById<TextView>(ViewIds.tv_service_des).text.startsWith("客服工作时间"))

        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // Submitting with nothing typed still shows the thank-you toast and finishes the activity.
        feedback.findViewById<View>(ViewIds.btn_submit).performClick()
        assertEquals("谢谢您的宝贵意见~", ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun privacyPagesLoadTheirAssetAndFillThem() {
        // Maps each "type" extra to its asset page. Type 2 is the one VipActivity's privacy link
        // sends (see VipTest).
        val pages = mapOf(0 to "privacy_policy.html", 1 to "user_agreement.html", 2 to "vip.html")
        for ((type, page) in pages) {
            val intent = android.content.Intent(App.getContext(), PrivacyActivity::class.java).putExtra("type", type)
            val activity = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
            val web = activity.findViewById<WebView>(ViewIds.webView)
            val url = shadowOf(web).lastLoadedUrl
            assertEquals("file:///android_asset/$page", url)
            // Robolectric's WebView does not load pages, so the test calls the activity's
            // WebViewClient.onPageFinished itself; that is where the activity runs its JavaScript.
            shadowOf(web).webViewClient.onPageFinished(web, url)
            val html = App.getContext().assets.open(page).bufferedReader().readText()
            // Every function the injected script calls must exist in the page. vip.html needs two
            // more, including a lower-case setqq.
            val calls = if (type == 2) listOf("setCompany", "textModify", "setQQ", "setVipContent", "setqq") else listOf("setCompany", "textModify", "setQQ")
            for (call in calls) assertTrue("$page defines $call", html.contains("function $call("))
            // lastEvaluatedJavascript holds only the last script run, so only the final call of
            // each page is compared.
            assertEquals(if (type == 2) "setqq('800800800')" else "setQQ('support@mail.example')", shadowOf(web).lastEvaluatedJavascript)
        }
    }

    @Test
    fun bannersShowThePlaceholderUnlessAdsAreDisabled() {
        // With ads enabled, the container holds exactly one child, the banner view.
        assertEquals(1, settings().findViewById<FrameLayout>(ViewIds.bannerContainer).childCount)
        // adDisabled is global, so the finally block restores it for the tests that follow.
        AdConfig.adDisabled = true
        try {
            assertEquals(0, settings().findViewById<FrameLayout>(ViewIds.bannerContainer).childCount)
        } finally {
            AdConfig.adDisabled = false
        }
    }
}
