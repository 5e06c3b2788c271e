/*
 * Exercises the com.velvivan screens under Robolectric, each built by start from an explicit
 * intent, with small helpers for clicking, typing, reading text, taking the next started activity
 * and clicking dialog buttons by label. Images are QR-code PNGs made on the JVM with ZXing and
 * ImageIO, so the same kind of file serves as card photo, sticker, background and input for the
 * local OcrServer. Picking goes through PictureSelector: armPicker clears its double-click guard
 * before each opening and pickIn feeds the chosen path to its static result listener. Cards
 * persist through LitePal as CardDb rows, which several tests save directly and read back.
 */
package com.pelbetec.business.card

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.pelbetec.business.card.TestSupport.latestDialogTexts
import com.pelbetec.business.card.TestSupport.waitUntil
import com.pelbetec.business.card.activity.PrivacyActivity
import com.pelbetec.business.card.config.AppConfig
import com.pelbetec.business.card.entity.CardDb
import com.pelbetec.business.card.entity.CardModel
import com.pelbetec.business.card.view.sticker.StickerView
import com.king.zxing.util.CodeUtils
import com.velvivan.business.card.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.OcrServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The other version's screens (com.velvivan), each started by an explicit Intent as a caller would. */
@RunWith(RobolectricTestRunner::class)
class OtherVersionTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setClass points whatever intent is given at T, so a caller's extras are kept while the
     * target is forced; setup runs the activity through create, start and resume.
     */
    private inline fun <reified T : Activity> start(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent.setClass(app, T::class.java)).setup().get()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each call consumes one started intent from the shadow's queue, so intents must be read in
     * the order the activity started them.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity
    private fun Activity.opened(): String? = next().component?.className
    private inline fun <reified T> name(): String = T::class.java.name
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun clickDialog(label: String) {
        // Depth-first search of the view tree for a TextView whose text equals label exactly; the
        // first match wins.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Searches the latest dialog only, so an earlier dialog that is still showing is not
        // reached.
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        // Idling the main looper lets work the click posts, such as closing the dialog or
        // finishing the activity, run before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** A PNG holding a QR code of the text (the OCR stand-in reads MECARDs from it). */
    private fun qrPng(text: String, name: String = "card.png"): String {
        // A 240 by 240 bit matrix; the UTF-8 hint keeps Chinese names in MECARD text intact.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        // Set bits become black (0) and clear bits white (0xFFFFFF) in an RGB image.
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        // Written to filesDir under name, so two calls with the same name overwrite one another.
        return File(app.filesDir, name).also { ImageIO.write(img, "png", it) }.absolutePath
    }

    /** PictureSelector ignores a second opening within 800 ms; tests open it back to back. */
    private fun armPicker() = DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)

    /** Checks the picker was opened, registered, for one image, and picks the file. */
    private fun pickIn(a: Activity, path: String) {
        val picker = a.next()
        // The next started activity must be the picker; nothing else may be started between the
        // click and this check.
        assertEquals(name<PictureSelectorActivity>(), className(picker))
        // A non-null resolveActivity shows the picker activity is declared in the manifest
        // Robolectric loaded.
        assertNotNull(app.packageManager.resolveActivity(picker, 0))
        // The selection config is a singleton read right after the opening, so it reflects the
        // settings of this call.
        assertEquals(1, PictureSelectionConfig.getInstance().maxSelectNum)
        // Calls the listener set at opening with a single LocalMedia carrying the path, as if the
        // user had chosen that file.
        PictureSelectionConfig.listener.onResult(listOf(LocalMedia().apply { this.path = path }))
    }

    /**
     * save() stores the row through LitePal, and apply returns the saved object so it can be put
     * into an intent extra.
     */
    private fun savedCard(path: String) = CardDb().apply { cardPath = path; save() }

    private fun className(i: Intent) = i.component!!.className

    // ---- one test per purpose ----

    @Test
    fun mainAsksPrivacyShowsBannerAndOpensItsScreens() {
        val declined = start<MainActivity>()
        // Disagreeing with the privacy dialog closes MainActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.btn_privacy_disagree).performClick()
        assertTrue(declined.isFinishing)

        val main = start<MainActivity>()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(ViewIds.btn_privacy_agree).performClick()
        // After agreeing, the dialog is gone and MainActivity stays open.
        assertFalse(dialog.isShowing || main.isFinishing)
        // Exactly one view is placed into the banner container.
        assertEquals(1, main.findViewById<FrameLayout>(ViewIds.adContainer).childCount)
        // Each click is checked at once, since opened consumes the intent it started.
        main.click(ViewIds.btnSetting); assertEquals(name<SettingActivity>(), main.opened())
        main.click(ViewIds.btnMakeCard); assertEquals(name<MakeCardActivity>(), main.opened())
        main.click(ViewIds.btnMyCard); assertEquals(name<MyCardActivity>(), main.opened())
    }

    @Test
    fun mainScanAsksStorageAndCameraThenPicksOneImageForTheScanner() {
        val main = start<MainActivity>()
        main.click(ViewIds.btnScan)
        val asked = shadowOf(main).lastRequestedPermission
        // Scan asks for storage and camera together; comparing as sets ignores request order.
        assertEquals(setOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA), asked.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA)
        armPicker()
        // IntArray(3) is three zeros, and 0 is PackageManager.PERMISSION_GRANTED; the shadow grant
        // above makes later permission checks agree with this result.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3)) // 0: granted
        pickIn(main, "/sdcard/DCIM/card.jpg")
        // After the pick MainActivity starts ScanCardActivity carrying the same path.
        val scan = main.next()
        assertEquals(name<ScanCardActivity>(), className(scan))
        assertEquals("/sdcard/DCIM/card.jpg", scan.getStringExtra("cardPath"))
    }

    @Test
    fun settingRowsOpenFeedbackAboutPrivacyAndAgreement() {
        val setting = start<SettingActivity>()
        val list = setting.findViewById<RecyclerView>(ViewIds.recyclerSetting)
        // Rows 0 to 3 are clicked in order, and each started intent is taken right after its own
        // click.
        val opened = (0..3).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
            setting.next()
        }
        assertEquals(listOf(name<FeedbackActivity>(), name<AboutUsActivity>(), name<PrivacyActivity>(), name<PrivacyActivity>()),
            opened.map { className(it) })
        // The last two rows open the same activity and differ only by the type extra; -1 would
        // mean the extra is missing.
        assertEquals(listOf(0, 1), opened.drop(2).map { it.getIntExtra("type", -1) })
    }

    @Test
    fun makeCardChecksFieldsThenDrawsStickersAndSavesTheCard() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val make = start<MakeCardActivity>()
        // Fields are checked in the order name, mobile, email, and each blank one stops with its
        // own toast; company is optional.
        make.click(ViewIds.btn_next); assertEquals("个人姓名不能为空！", toast())
        make.type(ViewIds.et_card_name, "张三")
        make.click(ViewIds.btn_next); assertEquals("手机号码不能为空！", toast())
        make.type(ViewIds.et_card_mobile, "13800000000")
        make.click(ViewIds.btn_next); assertEquals("邮箱地址不能为空！", toast())
        make.type(ViewIds.et_card_email, "zs@example.com")
        make.type(ViewIds.et_card_company, "Acme")
        make.click(ViewIds.btn_next)
        val nextIntent = make.next()
        val model = nextIntent.getParcelableExtra<CardModel>("model")!!
        // With no picked background the model carries the first built-in background resource.
        assertEquals(R.mipmap.ic_card_bg1, model.bgResources)

        val next = start<MakeCardNextActivity>(nextIntent)
        assertEquals("张三", next.text(ViewIds.tv_card_name))
        // Only filled fields are shown: company was typed, position and website were not.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(ViewIds.tv_card_company, ViewIds.tv_card_position,
            ViewIds.tv_card_company_website).map { next.findViewById<View>(it).visibility })

        val stickers = next.findViewById<StickerView>(ViewIds.sticker_view)
        // An image sticker comes from the picker and a QR sticker from CreateQrCodeActivity's
        // result, giving two stickers.
        armPicker(); next.click(ViewIds.ll_add_image); pickIn(next, qrPng("picture"))
        next.click(ViewIds.ll_add_qr_code)
        val qrIntent = next.next()
        val qr = start<CreateQrCodeActivity>(qrIntent)
        qr.type(ViewIds.etQrCode, "https://example.com")
        qr.click(R.id.top_bar_right_text)
        // The QR screen's result intent is delivered back to MakeCardNextActivity as it would be
        // on return.
        shadowOf(next).receiveResult(qrIntent, Activity.RESULT_OK, shadowOf(qr).resultIntent)
        assertEquals(2, stickers.stickers.size)

        next.click(ViewIds.btn_save_card)
        // Saving ends in finishing only after the card is written, so the test waits for that
        // before reading the result.
        waitUntil { next.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(next).resultCode)
        val card = shadowOf(next).resultIntent.getSerializableExtra("card") as CardDb
        assertTrue(File(card.cardPath).exists())
        // Exactly one CardDb row exists, pointing at the saved file.
        assertEquals(listOf(card.cardPath), LitePal.findAll(CardDb::class.java).map { it.cardPath })
        // MakeCardActivity passes the card on: it finishes with a result carrying the same
        // cardPath.
        shadowOf(make).receiveResult(nextIntent, Activity.RESULT_OK, shadowOf(next).resultIntent)
        assertTrue(make.isFinishing)
        assertEquals(card.cardPath, (shadowOf(make).resultIntent.getSerializableExtra("card") as CardDb).cardPath)
    }

    @Test
    fun makeCardTakesAPickedBackgroundForTheCard() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val make = start<MakeCardActivity>()
        val bg = qrPng("background", "bg.png")
        // Picking a background makes the card background frame visible.
        armPicker(); make.click(ViewIds.tv_pick_bg); pickIn(make, bg)
        assertEquals(View.VISIBLE, make.findViewById<View>(ViewIds.fl_card_bg).visibility)
        // Minimal values are enough to pass the three required-field checks.
        make.type(ViewIds.et_card_name, "a"); make.type(ViewIds.et_card_mobile, "1"); make.type(ViewIds.et_card_email, "e")
        make.click(ViewIds.btn_next)
        val model = make.next().getParcelableExtra<CardModel>("model")!!
        // A picked background sets bgResources to 0 and bgPath to the file in place of the
        // built-in default.
        assertEquals(0, model.bgResources)
        assertEquals(bg, model.bgPath)
    }

    @Test
    fun myCardsListsSavedCardsDropsMissingOnesAndAddsAMadeCard() {
        // With no saved cards the empty image shows.
        assertEquals(View.VISIBLE, start<MyCardActivity>().findViewById<View>(ViewIds.ivCardEmpty).visibility) // none yet
        savedCard(qrPng("kept"))
        // A row whose file does not exist.
        savedCard(File(app.filesDir, "gone.png").path)
        val my = start<MyCardActivity>()
        val list = my.findViewById<RecyclerView>(ViewIds.recyclerCard)
        // The card with a missing file is left out of the list and its row is deleted, leaving one
        // of two.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(1, LitePal.findAll(CardDb::class.java).size)
        assertEquals(View.GONE, my.findViewById<View>(ViewIds.ivCardEmpty).visibility)

        my.click(R.id.top_bar_right_image)
        val make = my.next()
        assertEquals(name<MakeCardActivity>(), className(make))
        // Returning a newly saved card from MakeCardActivity adds it to the open list, giving two
        // items.
        shadowOf(my).receiveResult(make, Activity.RESULT_OK, Intent().putExtra("card", savedCard(qrPng("new", "n.png"))))
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun cardExportsDeletesAfterAskingAndReportsAMissingCard() {
        val path = qrPng("card")
        val card = start<CardActivity>(Intent().putExtra("card", savedCard(path)))
        card.click(ViewIds.btnExport)
        assertEquals("名片已保存到相册！", toast())
        // Export leaves a file named like the source, card.png, in the public Pictures directory.
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "card.png").exists())
        card.click(ViewIds.btnDelete)
        assertTrue("您确定要删除此名片？" in latestDialogTexts())
        // Deletion happens only after confirming the dialog: then the file is gone and the
        // activity finishes with RESULT_OK.
        clickDialog("确定")
        assertFalse(File(path).exists())
        assertTrue(card.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(card).resultCode)

        // A card whose file is missing opens with an error dialog, and confirming it closes the
        // screen.
        val gone = start<CardActivity>(Intent().putExtra("card", savedCard("/nope.png")))
        assertTrue("名片已被删除！" in latestDialogTexts())
        clickDialog("确定")
        assertTrue(gone.isFinishing)
        // With no card extra at all a different error dialog is shown.
        start<CardActivity>()
        assertTrue("名片有误！" in latestDialogTexts())
    }

    @Test
    fun createQrCodeCountsPreviewsAndReturnsTheBitmap() {
        val empty = start<CreateQrCodeActivity>()
        // Confirming with empty text shows a toast and keeps the screen open.
        empty.click(R.id.top_bar_right_text)
        assertEquals("请输入文本信息！", toast())
        assertFalse(empty.isFinishing)

        val qr = start<CreateQrCodeActivity>()
        qr.type(ViewIds.etQrCode, "hello")
        // The counter shows text length over a limit of 150: hello is 5 characters.
        assertEquals("5/150", qr.text(ViewIds.tvQrCodeLength))
        qr.click(ViewIds.btnGenerate)
        assertNotNull(qr.findViewById<ImageView>(ViewIds.ivQrCode).drawable)
        // Confirm encodes the text present at confirm time, not the earlier preview, so the
        // returned bitmap matches one made fresh from hello world at size 200.
        qr.type(ViewIds.etQrCode, "hello world") // edited after the preview
        qr.click(R.id.top_bar_right_text)
        assertTrue(qr.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(qr).resultCode)
        assertTrue(CodeUtils.createQRCode("hello world", 200).sameAs(shadowOf(qr).resultIntent.getParcelableExtra<Bitmap>("qrCodeBitmap")))
    }

    @Test
    fun aboutUsShowsTheVersion() {
        // The about screen shows the version text V1.0.
        assertEquals("V1.0", start<AboutUsActivity>().text(ViewIds.tvAppVersion))
    }

    @Test
    fun feedbackThanksAndCloses() {
        val feedback = start<FeedbackActivity>()
        // Submitting shows a thank-you toast and finishes.
        feedback.click(ViewIds.btnSubmit)
        assertEquals("谢谢您的宝贵意见~", toast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun scanFillsFieldsFromTheOcrServiceCreatesACardAndNeedsAPath() {
        // Port 0 lets the server take a free port; it is given the keys the app is configured
        // with.
        val server = OcrServer.start(0, AppConfig.ocrApiKey, AppConfig.ocrSecretKey)
        try {
            // Points the app at the local server, dropping baseUrl's trailing slash.
            AppConfig.ocrHost = server.baseUrl().trimEnd('/')
            // The first TEL maps to the mobile field and the second to the company phone, as the
            // assertions below read them.
            val path = qrPng("MECARD:N:李四;TEL:13900000000;TEL:010-8888;EMAIL:ls@example.com;ORG:Acme;TITLE:经理;URL:https://acme.example;;")
            val scan = start<ScanCardActivity>(Intent().putExtra("cardPath", path))
            // Recognition fills the fields asynchronously; a non-empty name marks that it has
            // finished.
            waitUntil { scan.text(ViewIds.tvCardName).isNotEmpty() }
            assertEquals(listOf("13900000000", "ls@example.com", "Acme", "010-8888", "经理", "https://acme.example"),
                listOf(ViewIds.tvCardMobile, ViewIds.tvCardEmail, ViewIds.tvCardCompany, ViewIds.tvCardCompanyMobile,
                    ViewIds.tvCardPosition, ViewIds.tvCardCompanyWebsite).map { scan.text(it) })
            // Confirming on the scan screen opens MakeCardActivity with the recognised values
            // prefilled.
            scan.click(R.id.top_bar_right_text)
            val makeIntent = scan.next()
            assertEquals(name<MakeCardActivity>(), className(makeIntent))
            val make = start<MakeCardActivity>(makeIntent)
            assertEquals("李四", make.text(ViewIds.et_card_name))
            assertEquals("经理", make.text(ViewIds.et_card_position))
        } finally {
            // Stopped even when an assertion fails, so the server does not outlive the test.
            server.stop()
        }
        // Started with no cardPath extra, the scan screen shows an error dialog and closes once it
        // is confirmed.
        val noPath = start<ScanCardActivity>()
        assertTrue("扫描名片有误！" in latestDialogTexts())
        clickDialog("确定")
        assertTrue(noPath.isFinishing)
    }

    // ---- rules of this version that differ from the program's ----

    @Test
    fun makeCardNextWithoutAModelShowsADialogInsteadOfAToast() {
        // Without a model extra an error dialog is shown, and confirming it closes the screen.
        val next = start<MakeCardNextActivity>()
        assertTrue("名片制作有误！" in latestDialogTexts())
        clickDialog("确定")
        assertTrue(next.isFinishing)
    }

    @Test
    fun mainScanRefusedCameraShowsTheToastAndNoPicker() {
        // Only storage is granted; the refusal is reported through the single PERMISSION_DENIED
        // entry passed to the callback.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val main = start<MainActivity>()
        main.click(ViewIds.btnScan)
        val asked = shadowOf(main).lastRequestedPermission
        armPicker()
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("无法访问相机或本地存储！", toast())
        // The refusal must not lead to PictureSelectorActivity.
        assertNotEquals(name<PictureSelectorActivity>(), main.opened())
    }
}
