/*
 * Tests the VIP purchase flow against a local API server that is started before each test, stopped
 * after it, and set as RxHttp's domain. Payment outcome is decided by WechatPayTools.payNextOrder;
 * setUp clears it, and pay() sets it before clicking the open button. Network answers arrive on
 * the main looper, so waitUntil idles that looper until a condition holds. Sync retries are timed
 * on the paused looper clock, and oneSecond() moves that clock forward. The tests cover price
 * display, syncing after payment, the retry count, unpaid and already-VIP cases, and the
 * load-failure dialog.
 */
package com.pelbetec.business.card

import android.app.Activity
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import com.pelbetec.business.card.TestSupport.latestDialogTexts
import com.pelbetec.business.card.TestSupport.waitUntil
import com.pelbetec.business.card.activity.PrivacyActivity
import com.pelbetec.business.card.activity.SettingActivity
import com.pelbetec.business.card.loginAndVip.ui.UserActivity
import com.pelbetec.business.card.loginAndVip.ui.VipActivity
import com.pelbetec.business.card.loginAndVip.wechatpay.WechatPayTools
import com.pelbetec.business.card.util.PriceUtils
import com.pelbetec.business.card.util.UserManager
import com.pelbetec.business.card.util.VipTypeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rxhttp.wrapper.param.RxHttp
import server.ApiServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VipTest {
    private lateinit var api: ApiServer
    /**
     * Setting this as the RxHttp domain makes requests fail; setting api.baseUrl() again makes
     * them succeed.
     */
    private val dead = "http://127.0.0.1:1/"

    @Before
    fun setUp() {
        api = TestSupport.startApi()
        // Each test starts logged out, with no VIP state left from an earlier test.
        UserManager.getInstance().logout()
        WechatPayTools.payNextOrder = false
    }

    @After
    fun tearDown() = api.stop()

    private fun vipScreen(): VipActivity {
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        // price1 is filled only once the product list has loaded, so the returned screen is ready
        // to pay.
        waitUntil { vip.text(ViewIds.price1).isNotEmpty() }
        return vip
    }

    /**
     * Moves the paused main looper's clock forward one second and runs every task that has come
     * due.
     */
    private fun oneSecond() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits for the answer that schedules the next try, a second later. */
    private fun awaitRetryScheduled() = waitUntil {
        // A task due at least 500 ms from now can only be the delayed retry, not an immediate
        // post. For example, at 10 000 ms a retry due at 11 000 passes the 10 500 threshold.
        shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 500
    }

    private fun pay(vip: Activity) {
        WechatPayTools.payNextOrder = true
        vip.click(ViewIds.openVip)
    }

    @Test
    fun buyYearlyFromUserCenter() {
        logIn("demo")
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // This intent is consumed here, so the later open<UserActivity> and open<VipActivity>
        // calls read the intents that follow it.
        settings.click(ViewIds.iv_vip)
        assertEquals(VipActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.click(ViewIds.tv_personal)
        val user = open<UserActivity>(settings)
        user.click(ViewIds.continueVip)
        val vip = open<VipActivity>(user)
        waitUntil { vip.text(ViewIds.price1).isNotEmpty() }
        // Tiers appear as permanent, yearly, monthly. The daily prices are 48/365 = 0.1315, shown
        // as 0.13, and 12/30 = 0.4, shown as 0.40. The permanent tier has no daily price.
        assertEquals(listOf("永久会员", "¥98", "¥198", "年度会员", "¥48", "¥98", "0.13/天", "月度会员", "¥12", "¥25", "0.40/天"),
            listOf(ViewIds.name1, ViewIds.price1, ViewIds.originalPrice1, ViewIds.name2, ViewIds.price2, ViewIds.originalPrice2,
                ViewIds.priceDesc2, ViewIds.name3, ViewIds.price3, ViewIds.originalPrice3, ViewIds.priceDesc3).map { vip.text(it) })
        for (id in listOf(ViewIds.originalPrice1, ViewIds.originalPrice2, ViewIds.originalPrice3))
            assertTrue(vip.findViewById<TextView>(id).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // The first tier is selected by default; the button text follows the selected layout.
        assertEquals("¥98  开通VIP", vip.text(ViewIds.openVip))
        vip.click(ViewIds.vipLayout3)
        assertEquals("¥12  开通VIP", vip.text(ViewIds.openVip))
        vip.click(ViewIds.vipLayout2)
        assertEquals("¥48  开通VIP", vip.text(ViewIds.openVip))

        // The yearly tier is selected, so this purchase should show 365 days once back in
        // UserActivity.
        pay(vip)
        waitUntil { vip.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(vip).resultCode)
        val u = UserManager.getInstance().curUser
        assertTrue(UserManager.getInstance().isVip && !u.isOpenVipFaild && u.orderNo.isNotEmpty())
        assertEquals(PW, u.password)
        // The result is delivered by hand so UserActivity refreshes its VIP fields as it would on
        // return.
        shadowOf(user).receiveResult(vip.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("已开通会员", "年度会员", "365"),
            listOf(ViewIds.vipState, ViewIds.vipType, ViewIds.vipAvailableDays).map { user.text(it) })
        assertFalse(user.shown(ViewIds.continueVip))
    }

    @Test
    fun dailyPriceRoundsHalfUpAndTierCodes() {
        // The rounding is half up. 0.01/2 = 0.005 becomes 0.01, and 1/365 = 0.00274 becomes 0.003
        // at three digits.
        assertEquals("0.13", PriceUtils.calcDailyPrice(48.0, 365.0, 2))
        assertEquals("0.40", PriceUtils.calcDailyPrice(12.0, 30.0, 2))
        assertEquals("0.01", PriceUtils.calcDailyPrice(0.01, 2.0, 2))
        assertEquals("0.003", PriceUtils.calcDailyPrice(1.0, 365.0, 3))
        val names = listOf("永久会员", "年度会员", "月度会员")
        // Codes "0", "1" and "2" map to the three tiers both ways. An unknown name gives "", and
        // "" formats as the ordinary-user label.
        assertEquals(listOf("0", "1", "2"), names.map { VipTypeFormatter.toVipTypeCode(it) })
        assertEquals(names, listOf("0", "1", "2").map { VipTypeFormatter.format(it) })
        assertEquals("", VipTypeFormatter.toVipTypeCode("普通用户"))
        assertEquals("普通用户", VipTypeFormatter.format(""))
    }

    @Test
    fun failedSyncIsRetriedThreeTimesASecondApart() {
        logIn("demo")
        var vip = vipScreen()
        // The domain is made unreachable before paying, so the first sync attempt fails.
        RxHttp.setDomain(dead)
        pay(vip)
        awaitRetryScheduled()
        assertFalse(vip.isFinishing)
        // The domain is restored before the clock moves, so the retry a second later reaches the
        // server and finishes the screen.
        RxHttp.setDomain(api.baseUrl())
        oneSecond()
        waitUntil { vip.isFinishing }
        var u = UserManager.getInstance().curUser
        // The server's answer: the permanent tier (code "0"), synced.
        assertEquals(listOf("0", ""), listOf(u.vipType, u.vipDay))
        assertFalse(u.isOpenVipFaild)

        // The server refuses every try (unknown account): after three retries the user is saved
        // as VIP locally with the failed-sync flag.
        saveUser("""{"username":"ghost","password":"x","loginType":"1"}""")
        vip = vipScreen()
        // Selects the monthly tier, whose code "2" is checked at the end.
        vip.click(ViewIds.vipLayout3)
        pay(vip)
        // In each round the test waits for the next retry to be scheduled, checks the screen is
        // still open, then advances one second. The screen finishes only after the third retry
        // fails.
        repeat(3) {
            awaitRetryScheduled()
            assertFalse(vip.isFinishing)
            oneSecond()
        }
        waitUntil { vip.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(vip).resultCode)
        u = UserManager.getInstance().curUser
        assertTrue(UserManager.getInstance().isVip && u.isOpenVipFaild && u.orderNo.isNotEmpty())
        assertEquals("2", u.vipType)
    }

    @Test
    fun unpaidOrderOrVipUserChangesNothing() {
        logIn("demo")
        val vip = vipScreen()
        // payNextOrder is still false from setUp, so the order goes unpaid and only the unpaid
        // dialog appears.
        vip.click(ViewIds.openVip)
        assertEquals(listOf("支付未完成，未扣款"), latestDialogTexts())
        assertFalse(vip.isFinishing || UserManager.getInstance().isVip)
        // Logging in again: the server has not made the account VIP either.
        UserManager.getInstance().logout()
        logIn("demo")
        assertFalse(UserManager.getInstance().isVip)

        UserManager.getInstance().logout()
        // For an account that is already VIP, the assertions show the flag is left set and the
        // screen stays open.
        logIn("vip")
        pay(vip)
        assertEquals(listOf("您已经是会员了"), latestDialogTexts())
        assertTrue(WechatPayTools.payNextOrder && !vip.isFinishing)
    }

    @Test
    fun loadFailureDialogRetryExitAndPurchaseNotice() {
        logIn("demo")
        // A second server whose seed lacks the monthly product. The regex removes that object
        // together with its leading comma.
        val two = ApiServer.start(0, File("stubs/server/seed.json").readText().replace(Regex(""",\s*\{"productName": "月度会员"[^}]*\}"""), ""))
        try {
            // An unreachable server and a two-product list both bring up the load-failure dialog.
            // In each case, retrying against the full server fills price3.
            for (domain in listOf(dead, two.baseUrl())) {
                RxHttp.setDomain(domain)
                val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
                waitUntil { "会员数据加载失败" in latestDialogTexts() }
                RxHttp.setDomain(api.baseUrl())
                clickDialogButton("重试")
                waitUntil { vip.text(ViewIds.price3) == "¥12" }
                vip.click(ViewIds.privacy)
                // The VIP screen's privacy link opens PrivacyActivity with type 2, which is
                // vip.html.
                assertEquals(2, open<PrivacyActivity>(vip).intent.getIntExtra("type", -1))
            }
            RxHttp.setDomain(dead)
            val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
            waitUntil { "会员数据加载失败" in latestDialogTexts() }
            // Choosing exit on the load-failure dialog finishes the VIP screen.
            clickDialogButton("退出")
            assertTrue(vip.isFinishing)
        } finally {
            // The second server is stopped even when an assertion fails; setUp's server is stopped
            // in tearDown.
            two.stop()
        }
    }
}
