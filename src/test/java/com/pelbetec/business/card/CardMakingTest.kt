/*
 * Drives card making, QR creation, the saved-card list and the card detail screen on Robolectric
 * with native graphics, so bitmaps are real pixels that can be encoded and compared. imageFile
 * writes small solid-colour PNGs into the cache dir to stand for photos and saved cards. Launches
 * made for a result are read from the shadow activity, and their answers are delivered with
 * receiveResult. CardDb records live in LitePal.
 */
package com.pelbetec.business.card

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.pelbetec.business.card.activity.CardActivity
import com.pelbetec.business.card.activity.CreateQrCodeActivity
import com.pelbetec.business.card.activity.MainActivity
import com.pelbetec.business.card.activity.MakeCardActivity
import com.pelbetec.business.card.activity.MakeCardNextActivity
import com.pelbetec.business.card.activity.MyCardActivity
import com.pelbetec.business.card.activity.PickerMediaActivity
import com.pelbetec.business.card.adapter.CardBackgroundAdapter
import com.pelbetec.business.card.entity.CardDb
import com.pelbetec.business.card.entity.CardModel
import com.pelbetec.business.card.entity.MediaModel
import com.pelbetec.business.card.view.sticker.StickerView
import com.king.zxing.util.CodeUtils
import androidx.recyclerview.widget.RecyclerView
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardMakingTest {

    /**
     * A 40x30 image of one colour; the absolute path it returns serves as both a picked media path
     * and a cardPath.
     */
    private fun imageFile(name: String, color: Int): String {
        val file = File(App.getContext().cacheDir, name)
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    /**
     * The picker answers with a list of one MediaModel under "PickerMediaOptions"; the tests pair
     * it with result code 1000.
     */
    private fun pickerResult(path: String) =
        Intent().putExtra("PickerMediaOptions", arrayListOf(MediaModel(path, 0, "")))

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun makeCardWithStickersAndSaveIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.btnClick(main.findViewById(ViewIds.ib_make_card))
        val makeIntent = shadowOf(main).nextStartedActivity
        val make = Robolectric.buildActivity(MakeCardActivity::class.java, makeIntent).setup().get()
        make.type(ViewIds.et_card_name, "张三")
        make.type(ViewIds.et_card_mobile, "13800000000")
        make.type(ViewIds.et_card_email, "zs@example.com")
        make.type(ViewIds.et_card_position, "经理")
        make.findViewById<View>(ViewIds.btn_next).performClick()
        val nextStart = shadowOf(make).nextStartedActivityForResult
        val model = nextStart.intent.getParcelableExtra<CardModel>("model")!!
        // When no background is chosen, the first built-in background is used.
        assertEquals(R.mipmap.ic_card_bg1, model.bgResources)

        val next = Robolectric.buildActivity(MakeCardNextActivity::class.java, nextStart.intent).setup().get()
        assertEquals("张三", next.findViewById<TextView>(ViewIds.tv_card_name).text.toString())
        assertEquals("经理", next.findViewById<TextView>(ViewIds.tv_card_position).text.toString())
        // The company field was left empty, so its line is hidden on the preview.
        assertEquals(View.GONE, next.findViewById<View>(ViewIds.tv_card_company).visibility)

        // "add picture" goes through the media picker and adds the photo as a sticker.
        next.findViewById<View>(ViewIds.ll_add_picture).performClick()
        val pick = shadowOf(next).nextStartedActivityForResult
        assertEquals(PickerMediaActivity::class.java.name, pick.intent.component!!.className)
        // The picker's answer uses code 1000 rather than RESULT_OK.
        shadowOf(next).receiveResult(pick.intent, 1000, pickerResult(imageFile("photo.png", Color.RED)))
        // "add QR code" opens CreateQrCodeActivity and adds the bitmap it returns.
        next.findViewById<View>(ViewIds.ll_add_qr_code).performClick()
        val qr = shadowOf(next).nextStartedActivityForResult
        assertEquals(CreateQrCodeActivity::class.java.name, qr.intent.component!!.className)
        val qrBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        shadowOf(next).receiveResult(qr.intent, Activity.RESULT_OK, Intent().putExtra("qrCodeBitmap", qrBitmap))
        val stickers = next.findViewById<StickerView>(ViewIds.sticker_view)
        // Waits because addSticker posts itself until the sticker view has a size.
        TestSupport.waitUntil { stickers.stickers.size == 2 }

        next.findViewById<View>(ViewIds.btn_save).performClick()
        TestSupport.waitUntil { next.isFinishing }
        // After saving, the sticker layer is locked, so stickers no longer move.
        assertTrue(stickers.isLocked)
        assertEquals("名片已生成，可以在我的名片里查看！", ShadowToast.getTextOfLatestToast())
        // single() also asserts exactly one record was saved.
        val saved = LitePal.findAll(CardDb::class.java).single()
        assertTrue(File(saved.cardPath).length() > 0)
        val result = shadowOf(next).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(next).resultCode)
        // The caller receives the saved record itself as a serializable extra.
        assertEquals(saved.cardPath, (result.getSerializableExtra("card") as CardDb).cardPath)

        // MakeCardActivity hands the record on to its caller and closes.
        shadowOf(make).receiveResult(nextStart.intent, Activity.RESULT_OK, result)
        assertTrue(make.isFinishing)
        assertEquals(saved.cardPath, (shadowOf(make).resultIntent.getSerializableExtra("card") as CardDb).cardPath)
    }

    @Test
    fun makeCardChecksRequiredFieldsAndBackground() {
        val make = Robolectric.buildActivity(MakeCardActivity::class.java).setup().get()
        val next = make.findViewById<View>(ViewIds.btn_next)
        // Each pass clicks with that field still empty, checks its toast and that nothing opened,
        // then fills the field so the next check is reached. The order is name, mobile, email.
        for ((id, toast) in listOf(ViewIds.et_card_name to "个人姓名不能为空！", ViewIds.et_card_mobile to "手机号码不能为空！",
                ViewIds.et_card_email to "邮箱地址不能为空！")) {
            next.performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(make).nextStartedActivityForResult)
            make.type(id, "x")
        }
        // A picked photo replaces the built-in background; a photo deleted since is refused.
        make.findViewById<View>(ViewIds.tv_pick_bg).performClick()
        val pick = shadowOf(make).nextStartedActivityForResult
        val photo = imageFile("bg.png", Color.BLUE)
        shadowOf(make).receiveResult(pick.intent, 1000, pickerResult(photo))
        val bgAdapter = make.findViewById<RecyclerView>(ViewIds.recycler_card_bg).adapter as CardBackgroundAdapter
        // -1 means no built-in background is selected while a photo is in use.
        assertEquals(-1, bgAdapter.selectedPosition)
        assertEquals(View.VISIBLE, make.findViewById<View>(ViewIds.fl_card_bg).visibility)
        // Deleting the file after picking makes the next step hit the missing-file check.
        File(photo).delete()
        next.performClick()
        assertEquals("背景图片不存在！", ShadowToast.getTextOfLatestToast())
        // Choosing a built-in background again drops the photo.
        make.findViewById<RecyclerView>(ViewIds.recycler_card_bg).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(View.GONE, make.findViewById<View>(ViewIds.fl_card_bg).visibility)
        next.performClick()
        val model = shadowOf(make).nextStartedActivityForResult.intent.getParcelableExtra<CardModel>("model")!!
        assertEquals(R.mipmap.ic_card_bg3, model.bgResources)
        // The photo path is cleared to an empty string, not kept.
        assertEquals("", model.bgPath)
    }

    @Test
    fun createQrCodeCountsPreviewsAndReturnsTheBitmap() {
        val qr = Robolectric.buildActivity(CreateQrCodeActivity::class.java).setup().get()
        val done = qr.findViewById<View>(R.id.top_bar_right_text)
        // Done with no text shows a toast and keeps the screen open.
        done.performClick()
        assertEquals("请输入文本信息！", ShadowToast.getTextOfLatestToast())
        assertFalse(qr.isFinishing)
        qr.type(ViewIds.et_qr_code, "x".repeat(180))
        // 180 typed characters are cut to the 150 limit.
        assertEquals("150/150", qr.findViewById<TextView>(ViewIds.tv_qr_code_length).text.toString())
        qr.type(ViewIds.et_qr_code, "https://example.com")
        assertEquals("19/150", qr.findViewById<TextView>(ViewIds.tv_qr_code_length).text.toString())
        qr.findViewById<View>(ViewIds.ib_create_qr_code).performClick()
        assertNotNull(qr.findViewById<ImageView>(ViewIds.iv_qr_code).drawable)
        // Text edited after the preview: done encodes the current text.
        qr.type(ViewIds.et_qr_code, "https://example.org")
        done.performClick()
        assertTrue(qr.isFinishing)
        // sameAs compares pixels, which shows that done encodes the current text at size 200
        // rather than reusing the preview.
        assertTrue(CodeUtils.createQRCode("https://example.org", 200).sameAs(shadowOf(qr).resultIntent.getParcelableExtra<Bitmap>("qrCodeBitmap")))
    }

    @Test
    fun myCardsListsSavedCardsAndAddsANewOne() {
        val kept = CardDb().apply { cardPath = imageFile("kept.png", Color.GREEN); save() }
        CardDb().apply { cardPath = "/no/such/card.png"; save() }
        val my = Robolectric.buildActivity(MyCardActivity::class.java).setup().get()
        val list = my.findViewById<RecyclerView>(ViewIds.recycler_card)
        // The record whose file is missing is left out of the list.
        assertEquals(1, list.adapter!!.itemCount)
        // That record is also deleted from the database, leaving only the kept one.
        assertEquals(listOf(kept.cardPath), LitePal.findAll(CardDb::class.java).map { it.cardPath })
        assertEquals(View.GONE, my.findViewById<View>(ViewIds.iv_card_empty).visibility)

        my.findViewById<View>(R.id.top_bar_right_image).performClick()
        val make = shadowOf(my).nextStartedActivityForResult
        assertEquals(MakeCardActivity::class.java.name, make.intent.component!!.className)
        val added = CardDb().apply { cardPath = imageFile("new.png", Color.CYAN) }
        // A card returned by MakeCardActivity is added to the list without reloading.
        shadowOf(my).receiveResult(make.intent, Activity.RESULT_OK, Intent().putExtra("card", added))
        assertEquals(2, list.adapter!!.itemCount)

        // Opening a card and deleting it there takes it off the list.
        list.measure(0, 0); list.layout(0, 0, 320, 480)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(my).nextStartedActivityForResult
        assertEquals(CardActivity::class.java.name, detail.intent.component!!.className)
        // RESULT_OK from the detail screen means the card was deleted, so the list drops it.
        shadowOf(my).receiveResult(detail.intent, Activity.RESULT_OK, null)
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun myCardsShowsTheEmptyImageWithoutCards() {
        val my = Robolectric.buildActivity(MyCardActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, my.findViewById<View>(ViewIds.iv_card_empty).visibility)
    }

    @Test
    fun cardDetailSavesToPicturesAndDeletes() {
        val card = CardDb().apply { cardPath = imageFile("detail.png", Color.YELLOW); save() }
        val detail = Robolectric.buildActivity(CardActivity::class.java, Intent().putExtra("card", card)).setup().get()
        detail.findViewById<View>(ViewIds.ib_save).performClick()
        // Any toast is taken as the sign that saving has finished.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // The copy keeps the card file's own name in the public Pictures folder.
        assertTrue(File(pictures, "detail.png").exists())

        detail.findViewById<View>(ViewIds.ib_delete).performClick()
        assertTrue(TestSupport.latestDialogTexts().contains("您确定要删除此名片？"))
        clickDialogAction("确定")
        // Confirming deletes the file and reports RESULT_OK, which is the code the list screen
        // reacts to.
        assertFalse(File(card.cardPath).exists())
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun cardDetailClosesWithoutACardOrItsFile() {
        val none = Robolectric.buildActivity(CardActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
        // A missing card extra and a missing file give different toasts, and both close the
        // screen.
        assertEquals("名片有误！", ShadowToast.getTextOfLatestToast())
        val gone = CardDb().apply { cardPath = "/no/such/file.png" }
        val missing = Robolectric.buildActivity(CardActivity::class.java, Intent().putExtra("card", gone)).setup().get()
        assertTrue(missing.isFinishing)
        assertEquals("名片已被删除！", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /** Clicks the action with this text in the newest dialog. */
        fun clickDialogAction(text: String) {
            // Depth first, the first TextView in child order whose text matches.
            fun find(v: View): View? = when {
                v is TextView && v.text.toString() == text -> v
                v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                else -> null
            }
            var view = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
            // Climbs to the nearest ancestor with a click listener, so text inside a clickable
            // container still works. If none exists, the cast fails at the top of the hierarchy.
            while (!view.hasOnClickListeners()) view = view.parent as View
            view.performClick()
            // Runs posted work, so the click's effects are done before the caller asserts.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }
}
