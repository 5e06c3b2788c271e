/*
 * Runs the second step. It shows the card built in the first step, lets the user add stickers (a
 * picked photo or a QR code bitmap from CreateQrCodeActivity), and saves the finished card as an
 * image. initViews must load the "model" extra before anything reads cardModel, which is lateinit;
 * without the extra the activity shows a toast and finishes. Saving goes from a permission request
 * to a post on the main queue, then to generateCard. That method renders fl_card to a bitmap on a
 * background thread, stores the file path in a CardDb record and returns the record as the "card"
 * result extra.
 */
package com.pelbetec.business.card.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.CardDb
import com.pelbetec.business.card.entity.CardModel
import com.pelbetec.business.card.entity.PickerMediaParameter
import com.pelbetec.business.card.util.ImageUtils
import com.pelbetec.business.card.util.PermissionUtils
import com.pelbetec.business.card.view.PickerMediaContract
import com.pelbetec.business.card.view.sticker.DrawableSticker
import com.pelbetec.business.card.view.sticker.StickerView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import kotlin.concurrent.thread

/**
 * 制作名片第二步，可以添加图片和二维码；
 * 处理背景显示，模型数据展示
 */
class MakeCardNextActivity : BaseActivity() {

    /**
     * Assigned only in loadModelFromIntent; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cardModel: CardModel

    override fun getLayoutId(): Int {
        return R.layout.activity_make_card_next
    }

    /**
     * 选择图片
     */
    private class PickMediaClickListener(
        private val launcher: ActivityResultLauncher<PickerMediaParameter>
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            launcher.launch(PickerMediaParameter().picture())
        }
    }

    /**
     * 加载传递过来的模型
     */
    private fun loadModelFromIntent(): Boolean {
        // The key "model" must match the extra that MakeCardActivity puts.
        val intentCardModel = intent.getParcelableExtra<CardModel>("model")
        if (intentCardModel != null) {
            cardModel = intentCardModel
            return true
        }
        return false
    }

    /**
     * Used for optional fields, so an empty value leaves no blank line; View.GONE also removes the
     * space the view would take.
     */
    private fun setTextOrHide(textView: TextView, value: String) {
        if (!TextUtils.isEmpty(value)) {
            textView.text = value
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    private fun bindCardViews() {
        // 显示背景
        if (cardModel.bgResources != 0) {
            findViewById<FrameLayout>(ViewIds.fl_card).setBackgroundResource(cardModel.bgResources)
        } else {
            findViewById<FrameLayout>(ViewIds.fl_card).background =
                BitmapDrawable(resources, BitmapFactory.decodeFile(cardModel.bgPath))
        }

        // 显示模型数据
        findViewById<TextView>(ViewIds.tv_card_name).text = cardModel.name

        setTextOrHide(findViewById(ViewIds.tv_card_position), cardModel.position)

        // Name, mobile and email are set without the empty check because the first step rejects
        // them when empty.
        findViewById<TextView>(ViewIds.tv_card_mobile).text = cardModel.mobile
        findViewById<TextView>(ViewIds.tv_card_email).text = cardModel.email

        setTextOrHide(findViewById(ViewIds.tv_card_company), cardModel.company)
        setTextOrHide(findViewById(ViewIds.tv_card_company_mobile), cardModel.companyMobile)
        setTextOrHide(findViewById(ViewIds.tv_card_company_website), cardModel.companyWebsite)
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("名片制作")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // Returning here skips the rest of setup, all of which reads cardModel.
        if (!loadModelFromIntent()) {
            Toast.makeText(this, "名片制作有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        bindCardViews()

        //选择静态图片
        val getContent = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                // Only the first picked item becomes a sticker, decoded from its file path.
                val media = result.resultData[0]
                //添加为贴纸
                findViewById<StickerView>(ViewIds.sticker_view).addSticker(
                    DrawableSticker(
                        BitmapDrawable(resources, BitmapFactory.decodeFile(media.path))
                    )
                )
            }
        }
        //选择图片
        findViewById<LinearLayout>(ViewIds.ll_add_picture).setOnClickListener(
            PickMediaClickListener(
                getContent
            )
        )

        //生成二维码
        findViewById<LinearLayout>(ViewIds.ll_add_qr_code).setOnClickListener {
            addQrCodeSticker()
        }

        //保存
        findViewById<QMUIAlphaImageButton>(ViewIds.btn_save).setOnClickListener {
            //保存图片，需要权限
            PermissionUtils.request(this, object : PermissionUtils.PermissionCallback {
                // Only the granted case is handled, so a denied request leaves the screen as it
                // is.
                override fun onGranted() {
                    continueAfterPermission()
                }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }

        showBanner(findViewById<FrameLayout>(ViewIds.fl_container))
    }

    /**
     * 添加二维码
     */
    private fun addQrCodeSticker() {
        // The result is expected to carry a Bitmap under "qrCodeBitmap". It is wrapped as a
        // sticker on the same StickerView that holds the picked photos.
        val intent = Intent(this, CreateQrCodeActivity::class.java)
        val startActivityForResult =
            activityResultRegistry.register("qrCode", ActivityResultContracts.StartActivityForResult()) { result ->
                if (result?.resultCode == RESULT_OK && result.data != null) {
                    val qrCodeBitmap = result.data!!.getParcelableExtra<Bitmap>("qrCodeBitmap")
                    findViewById<StickerView>(ViewIds.sticker_view).addSticker(
                        DrawableSticker(
                            BitmapDrawable(resources, qrCodeBitmap)
                        )
                    )
                }
            }

        startActivityForResult.launch(intent)
    }

    //保存图片，涉及线程并发
    private fun continueAfterPermission() {
        // Posting to the top bar queues generateCard on the main thread after the current callback
        // returns.
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).post {
            generateCard()
        }
    }

    /**
     * 生成名片
     */
    private fun generateCard() {
        // Set before capture starts and not reset here, because the activity finishes once saving
        // is done.
        findViewById<StickerView>(ViewIds.sticker_view).isLocked = true

        showLoading("名片生成中...")
        thread {
            //保存结果
            val bitmap = ImageUtils.viewToBitmap(findViewById<FrameLayout>(ViewIds.fl_card))

            val cardDb = CardDb()
            // The path returned by saveBitmap is stored on the record, and save() persists it,
            // both off the main thread.
            cardDb.cardPath = ImageUtils.saveBitmap(this@MakeCardNextActivity, bitmap)
            cardDb.save()

            // 在主线程展示
            runOnUiThread {
                // Back on the main thread, the saved CardDb is returned as the "card" extra, which
                // MakeCardActivity passes on to its own caller.
                dismissLoading()
                Toast.makeText(
                    this@MakeCardNextActivity,
                    "名片已生成，可以在我的名片里查看！",
                    Toast.LENGTH_SHORT
                ).show()
                val result = Intent()
                result.putExtra("card", cardDb)
                setResult(RESULT_OK, result)
                finish()
            }
        }
    }
}
