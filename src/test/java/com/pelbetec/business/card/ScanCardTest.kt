/*
 * Runs ScanCardActivity under Robolectric against a local OcrServer that is started before and
 * stopped after each test, with AppConfig.ocrHost pointed at it. Card photos are PNG files of QR
 * codes holding MECARD text, drawn through an Android Bitmap, which native graphics mode lets be
 * drawn and compressed for real. The tests check field filling from a full and a partial MECARD,
 * the hand-off to MakeCardActivity, the failure toast for refused, unreachable and unreadable
 * requests, and the error dialog when no path is given.
 */
package com.pelbetec.business.card

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.pelbetec.business.card.activity.MakeCardActivity
import com.pelbetec.business.card.activity.ScanCardActivity
import com.pelbetec.business.card.config.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.OcrServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanCardTest {
    private lateinit var ocr: OcrServer

    @Before
    fun startOcr() {
        // The server is given AppConfig's keys at start; changing ocrSecretKey afterwards, as one
        // test does, makes requests fail.
        ocr = OcrServer.start(0, AppConfig.ocrApiKey, AppConfig.ocrSecretKey)
        AppConfig.ocrHost = ocr.baseUrl().trimEnd('/')
    }

    @After
    fun stopOcr() = ocr.stop()

    /** A photo of a card carrying a QR code with this text. */
    private fun cardPhoto(text: String): String {
        // The UTF-8 hint keeps Chinese MECARD values intact.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        for (x in 0 until 240) for (y in 0 until 240) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // The file name comes from the text's hash, so a repeated text reuses the same file.
        val file = File(App.getContext().cacheDir, "card${text.hashCode()}.png")
        // PNG is lossless, so the quality value has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    /**
     * A null path still puts a cardPath extra, holding null, which the activity must treat as
     * missing.
     */
    private fun scan(path: String?) =
        Robolectric.buildActivity(ScanCardActivity::class.java, Intent().putExtra("cardPath", path)).setup().get()

    private fun ScanCardActivity.field(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun scanFillsTheFieldsAndOpensMakeCardPrefilled() {
        val scan = scan(cardPhoto("MECARD:N:李四;TEL:13900001111;TEL:010-5555;EMAIL:ls@example.com;ORG:示例公司;TITLE:工程师;URL:https://example.com;;"))
        // The progress dialog is up right after setup, before recognition finishes, so it is
        // searched among all shown dialogs.
        assertTrue(ShadowDialog.getShownDialogs().any { TestSupport.texts(it.window!!.decorView).contains("识别中...") })
        TestSupport.waitUntil { scan.field(ViewIds.tv_card_name).isNotEmpty() }
        // Expected values in the same order as the field ids below.
        assertEquals(listOf("李四", "13900001111", "ls@example.com", "示例公司", "010-5555", "工程师", "https://example.com"),
            listOf(ViewIds.tv_card_name, ViewIds.tv_card_mobile, ViewIds.tv_card_email, ViewIds.tv_card_company,
                ViewIds.tv_card_company_mobile, ViewIds.tv_card_position, ViewIds.tv_card_company_website).map { scan.field(it) })

        scan.findViewById<TextView>(R.id.top_bar_right_text).performClick()
        val makeIntent = shadowOf(scan).nextStartedActivity
        assertEquals(MakeCardActivity::class.java.name, makeIntent.component!!.className)
        val make = Robolectric.buildActivity(MakeCardActivity::class.java, makeIntent).setup().get()
        assertEquals("李四", make.findViewById<EditText>(ViewIds.et_card_name).text.toString())
        assertEquals("工程师", make.findViewById<EditText>(ViewIds.et_card_position).text.toString())
    }

    @Test
    fun missingFieldsStayEmptyAndAPhotoWithoutACardFillsNothing() {
        val partial = scan(cardPhoto("MECARD:N:王五;EMAIL:ww@example.com;;"))
        TestSupport.waitUntil { partial.field(ViewIds.tv_card_name).isNotEmpty() }
        // Fields absent from the MECARD stay empty strings.
        assertEquals("ww@example.com", partial.field(ViewIds.tv_card_email))
        assertEquals("", partial.field(ViewIds.tv_card_mobile))
        assertEquals("", partial.field(ViewIds.tv_card_company))

        val plain = scan(cardPhoto("just some text"))
        // No name ever appears here, so the wait is on latestDialogTexts becoming empty instead,
        // after which the name must still be blank.
        TestSupport.waitUntil { TestSupport.latestDialogTexts().isEmpty() }
        assertEquals("", plain.field(ViewIds.tv_card_name))
    }

    @Test
    fun failedRequestsShowTheFailureToast() {
        val photo = cardPhoto("MECARD:N:赵六;;")
        // A refused token (wrong secret), then an unreachable service, then an unreadable file.
        val secret = AppConfig.ocrSecretKey
        // A wrong secret makes the token request fail.
        AppConfig.ocrSecretKey = "wrong"
        scan(photo)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "识别失败！" }
        // Restoring the secret and resetting toasts keeps the next wait from passing on the
        // earlier toast.
        AppConfig.ocrSecretKey = secret
        ShadowToast.reset()
        // With the server stopped the request cannot connect.
        ocr.stop()
        scan(photo)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "识别失败！" }
        ShadowToast.reset()
        // A path with no file behind it also ends in the failure toast.
        scan("/no/such/photo.png")
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "识别失败！" }
    }

    @Test
    fun noPathShowsTheErrorDialogAndCloses() {
        val scan = scan(null)
        assertTrue(TestSupport.latestDialogTexts().contains("扫描名片有误！"))
        // Confirming the error dialog through CardMakingTest's helper finishes the scan screen.
        CardMakingTest.clickDialogAction("确定")
        assertTrue(scan.isFinishing)
    }
}
