/*
 * Exercises login, the user centre, account deletion and password change on Robolectric, against
 * an ApiServer that setUp starts fresh for each test. Each test also begins logged out. The
 * top-level helpers act as a user would: they fill fields and click by ViewIds, open builds
 * whichever screen an activity last launched, and seeTip waits for a tip dialog. Results between
 * screens are passed by hand with receiveResult.
 */
package com.pelbetec.business.card

import android.app.Activity
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.pelbetec.business.card.TestSupport.latestDialogTexts
import com.pelbetec.business.card.TestSupport.waitUntil
import com.pelbetec.business.card.activity.PrivacyActivity
import com.pelbetec.business.card.activity.SettingActivity
import com.pelbetec.business.card.loginAndVip.model.User
import com.pelbetec.business.card.loginAndVip.ui.ChangePasswordActivity
import com.pelbetec.business.card.loginAndVip.ui.LoginActivity
import com.pelbetec.business.card.loginAndVip.ui.UserActivity
import com.pelbetec.business.card.loginAndVip.ui.VipActivity
import com.pelbetec.business.card.util.PasswordEncoder
import com.pelbetec.business.card.util.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.ApiServer

/**
 * These fail with an exception if the id is not in the activity's layout.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** Starts the screen `from` last asked for, checking it is a T. */
inline fun <reified T : Activity> open(from: Activity): T {
    // nextStartedActivity takes the intent off the queue, so a second call sees the next launch,
    // or null.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(T::class.java.name, intent.component!!.className)
    // setup() runs create, start and resume, so the screen reads the forwarded intent's extras
    // just as it would on a real launch.
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** Clicks the button of the newest dialog that reads [label]. */
fun clickDialogButton(label: String) {
    // Searches depth first in child order and returns the first TextView with exactly this text.
    // It clicks that TextView itself, so it only works when the text view is the clickable button.
    fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Throws if there is no dialog or no match; clickDialogAction in CardMakingTest instead climbs
    // up to a clickable parent.
    find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
}

fun submitLogin(login: Activity, name: String, password: String) {
    login.findViewById<EditText>(ViewIds.et_account).setText(name)
    login.findViewById<EditText>(ViewIds.et_password).setText(password)
    login.click(ViewIds.loginBtn)
}

/** Logs in on the login screen, as a user would. */
fun logIn(name: String, intent: Intent = Intent(App.getContext(), LoginActivity::class.java)): LoginActivity {
    // A fresh login screen on each call; passing the caller's intent carries extras such as isBuy
    // through.
    val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    // agreeLayout toggles the agreement box, and on a fresh screen one click selects it.
    login.click(ViewIds.agreeLayout)
    submitLogin(login, name, "123456")
    // The tests treat the login screen finishing as a successful login.
    waitUntil { login.isFinishing }
    return login
}

/** Waits for the tip, then lets its second pass so that it closes before the next one shows. */
fun seeTip(tip: String) {
    // Exact list equality: a dialog that shows any other text, or more than one text, does not
    // match.
    waitUntil { latestDialogTexts() == listOf(tip) }
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
}

fun saveUser(json: String) = UserManager.getInstance().save(Gson().fromJson(json, User::class.java))

/**
 * The stored password after login is expected to be this encoded form, not "123456" itself.
 */
val PW: String = PasswordEncoder.encode("123456")

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var api: ApiServer

    @Before
    fun setUp() {
        api = TestSupport.startApi()
        // Clears any user saved by an earlier test, so the screens start in their logged-out
        // state.
        UserManager.getInstance().logout()
    }

    @After
    fun tearDown() = api.stop()

    @Test
    fun logInFromSettingsThenUserCenterAndLogOut() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // "登录/注册" is the logged-out label, and tapping it leads to LoginActivity.
        assertEquals("登录/注册", settings.text(ViewIds.tv_personal))
        settings.click(ViewIds.tv_personal)
        val login = open<LoginActivity>(settings)
        login.click(ViewIds.agreeLayout)
        submitLogin(login, "demo", "123456")
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(PW, UserManager.getInstance().curUser.password)
        // The settings screen, still open, shows the new name before it gets the login result.
        assertEquals("demo", settings.text(ViewIds.tv_personal))
        // A plain login opens nothing further; compare the isBuy case below.
        assertNull(shadowOf(login).nextStartedActivity)
        // A successful login closes the screen that asked for it.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertTrue(settings.isFinishing)

        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("demo", again.text(ViewIds.tv_personal))
        again.click(ViewIds.tv_personal)
        // Once logged in, the same entry opens the user centre instead of login.
        val user = open<UserActivity>(again)
        assertEquals("demo", user.text(ViewIds.username))
        assertEquals("未开通会员", user.text(ViewIds.vipState))
        assertEquals("普通用户", user.text(ViewIds.vipType))
        assertEquals("0", user.text(ViewIds.vipAvailableDays))
        assertTrue(user.shown(ViewIds.changePassword) && user.shown(ViewIds.delAccount) && user.shown(ViewIds.continueVip))
        user.click(ViewIds.logout)
        // Logging out finishes the user centre, and the settings screen behind it goes back to the
        // logged-out label.
        assertTrue(user.isFinishing)
        assertFalse(UserManager.getInstance().isLoggedIn)
        assertEquals("登录/注册", again.text(ViewIds.tv_personal))
    }

    @Test
    fun loginTipsLinksEyeAndFailures() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The checks run in this order: account, then password, then agreement. Valid credentials
        // still get the agreement tip while the box is unticked.
        for ((name, pw, tip) in listOf(Triple("", "", "请输入账号"), Triple("demo", "", "请输入密码"),
                Triple("demo", "123456", "请阅读并勾选用户协议"))) {
            submitLogin(login, name, pw)
            seeTip(tip)
        }
        for ((link, type) in listOf(ViewIds.privacyPolicy to 0, ViewIds.userAgreement to 1)) {
            // Tapping either link both ticks the agreement box and opens PrivacyActivity with type
            // 0 or 1.
            login.click(link)
            assertTrue(login.findViewById<View>(ViewIds.agree).isSelected)
            assertEquals(type, open<PrivacyActivity>(login).intent.getIntExtra("type", -1))
            // Unticks the box again, so each pass of the loop starts unselected.
            login.click(ViewIds.agreeLayout)
            assertFalse(login.findViewById<View>(ViewIds.agree).isSelected)
        }
        val field = login.findViewById<EditText>(ViewIds.et_password)
        // passwordOp toggles between hidden and plain text.
        login.click(ViewIds.passwordOp)
        assertFalse(field.transformationMethod is PasswordTransformationMethod)
        login.click(ViewIds.passwordOp)
        assertTrue(field.transformationMethod is PasswordTransformationMethod)

        login.click(ViewIds.agreeLayout)
        submitLogin(login, "demo", "654321")
        seeTip("账号或密码错误")
        // Sends later requests to an address where the test expects the connection to fail. A
        // network failure then gives a different tip from wrong credentials.
        rxhttp.wrapper.param.RxHttp.setDomain("http://127.0.0.1:1/")
        submitLogin(login, "demo", "123456")
        seeTip("登录失败")
        // After either failure the screen stays open and no user is saved.
        assertFalse(login.isFinishing || UserManager.getInstance().isLoggedIn)
    }

    @Test
    fun buyingLoginOpensVipOnlyForNonVip() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.click(ViewIds.iv_vip)
        val intent = shadowOf(settings).nextStartedActivity
        // Tapping the VIP icon while logged out goes to login with isBuy set.
        assertTrue(intent.getBooleanExtra("isBuy", false))
        // With isBuy set, a non-member login goes on to VipActivity.
        assertEquals(VipActivity::class.java.name, shadowOf(logIn("demo", intent)).nextStartedActivity.component!!.className)
        UserManager.getInstance().logout()
        // The "vip" account gets no further screen; the test relies on the server data marking it
        // as a member.
        assertNull(shadowOf(logIn("vip", intent)).nextStartedActivity)
    }

    @Test
    fun userCenterShowsEachVipStateAndLoginType() {
        saveUser("""{"username":"vip","nickName":"会员用户","loginType":"1","isVip":1,"vipType":"1","vipDay":"200"}""")
        var user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        // For loginType "1" the nick view shows the username, not nickName. vipType "1" reads
        // "年度会员".
        assertEquals(listOf("vip", "已开通会员", "年度会员", "200"),
            listOf(ViewIds.nick, ViewIds.vipState, ViewIds.vipType, ViewIds.vipAvailableDays).map { user.text(it) })
        // Members do not see the renew button.
        assertFalse(user.shown(ViewIds.continueVip))
        user.click(ViewIds.changePassword)
        open<ChangePasswordActivity>(user)

        saveUser("""{"username":"vip","loginType":"1","isVip":1,"vipType":"0","vipDay":""}""")
        user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        // vipType "0" with an empty vipDay shows a permanent membership and "长期" in place of a day
        // count.
        assertEquals(listOf("永久会员", "长期"), listOf(user.text(ViewIds.vipType), user.text(ViewIds.vipAvailableDays)))

        saveUser("""{"username":"wx1","nickName":"微信用户","loginType":"2","isVip":1,"vipType":"2","vipDay":""}""")
        user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        assertEquals("微信用户", user.text(ViewIds.username))
        // For loginType "2" the username view shows nickName, and the days row, password change
        // and account deletion are all hidden.
        assertFalse(user.shown(ViewIds.limitDayLayout) || user.shown(ViewIds.changePassword) || user.shown(ViewIds.delAccount))
    }

    @Test
    fun deleteAccountAsksThenLogsOutAndToastsOnFailure() {
        val json = """{"username":"demo","password":"$PW","loginType":"1"}"""
        saveUser(json)
        val user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        user.click(ViewIds.delAccount)
        // Deletion waits for confirmation in a dialog before any request is made.
        clickDialogButton("注销")
        waitUntil { user.isFinishing }
        assertFalse(UserManager.getInstance().isLoggedIn)
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast())

        // The account is gone on the server, so deleting it again fails.
        saveUser(json)
        val again = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        again.click(ViewIds.delAccount)
        clickDialogButton("注销")
        waitUntil { ShadowToast.getTextOfLatestToast() == "注销失败，请重试" }
        // A failed deletion keeps the user logged in and the screen open.
        assertTrue(UserManager.getInstance().isLoggedIn && !again.isFinishing)
    }

    @Test
    fun changePasswordTipsWrongOldAndSuccess() {
        saveUser("""{"username":"demo","password":"$PW","loginType":"1"}""")
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        fun submit(old: String, new: String, again: String) {
            // Fills old, new and repeat fields in that order, then submits.
            for ((id, s) in listOf(ViewIds.et_password to old, ViewIds.et_password1 to new, ViewIds.et_password2 to again))
                screen.findViewById<EditText>(id).setText(s)
            screen.click(ViewIds.updateBtn)
        }
        // The local checks run in this order: old empty, new empty, new shorter than 6 (5
        // characters fails), then a mismatch.
        for ((input, tip) in listOf(listOf("", "", "") to "请输入旧密码", listOf("123456", "", "") to "请输入新密码",
                listOf("123456", "12345", "12345") to "新密码的长度不能少于6个字符",
                listOf("123456", "abcdef", "abcdeg") to "密码不一致")) {
            submit(input[0], input[1], input[2])
            seeTip(tip)
        }
        submit("111111", "abcdef", "abcdef")
        // A wrong old password shows a tip and leaves the screen open.
        seeTip("原密码错误")
        assertFalse(screen.isFinishing)
        submit("123456", "abcdef", "abcdef")
        waitUntil { screen.isFinishing }
        // After success the saved user keeps its name, and the stored password becomes the encoded
        // new one.
        assertEquals(PasswordEncoder.encode("abcdef"), UserManager.getInstance().curUser.password)
        assertEquals("demo", UserManager.getInstance().curUser.username)
    }
}
