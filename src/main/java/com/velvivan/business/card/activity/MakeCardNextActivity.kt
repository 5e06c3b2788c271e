/*
 * Shows a card built from the CardModel received under "model", lets the user add image and
 * QR-code stickers, and saves the rendered card. initViews loads the model first; if it is
 * missing, a dialog shows and the method returns before anything reads the lateinit field. Image
 * stickers go through the storage permission and then the gallery picker, while QR-code stickers
 * come back from CreateQrCodeActivity as a Bitmap extra. Saving locks the sticker view, renders
 * fl_card to a bitmap on a worker thread, and stores the file path in a CardDb record. Back on the
 * UI thread, it returns that record as "card" and finishes.
 */
package com.velvivan.business.card.activity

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

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult

import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.CardDb
import com.pelbetec.business.card.entity.CardModel
import com.pelbetec.business.card.util.ImageUtils
import com.velvivan.business.card.util.PictureSelectorConfig
import com.pelbetec.business.card.view.sticker.DrawableSticker
import com.pelbetec.business.card.view.sticker.StickerView
import com.luck.picture.lib.PictureSelector
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import com.hjq.permissions.XXPermissions

class MakeCardNextActivity : BaseActivity() {

    /**
     * Set only by loadCardModel, and read by bindCardData.
     */
    private lateinit var cardModel: CardModel

    // 二维码页面返回的图片作为贴纸加入名片
    private val qrCodeLauncher = registerForActivityResult(StartActivityForResult()) {
        // A sticker is added only for RESULT_OK with data; a cancelled QR page leaves the card
        // unchanged. The Bitmap is read from the "qrCodeBitmap" extra.
        if (it.resultCode == RESULT_OK && it.data != null) {
            val qrCodeBitmap = it.data!!.getParcelableExtra<Bitmap>("qrCodeBitmap")
            findViewById<StickerView>(ViewIds.sticker_view).addSticker(
                DrawableSticker(
                    BitmapDrawable(
                        resources,
                        qrCodeBitmap
                    )
                )
            )
        }
    }

    /**
     * Returns false when the launching intent has no "model" extra. In that case cardModel stays
     * uninitialised, so initViews must stop before anything reads it.
     */
    private fun loadCardModel(): Boolean {
        val intentModel = intent.getParcelableExtra<CardModel>("model")
        if (intentModel != null) {
            cardModel = intentModel
            return true
        }
        return false
    }

    /**
     * 图片贴纸按钮点击
     */
    private fun requestStoragePermission() {
        // Same permission flow as the background picker on the previous page: the gallery opens
        // only when all permissions are granted.
        val permissions = XXPermissions.with(this)
        permissions.permission(com.hjq.permissions.Permission.Group.STORAGE)
        permissions.request(object : com.hjq.permissions.OnPermissionCallback {
            override fun onDenied(deniedList: MutableList<String>?, denyForever: Boolean) {
                Toast.makeText(context, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
            }

            override fun onGranted(grantList: MutableList<String>?, allGranted: Boolean) {
                if (allGranted) {
                    openImagePicker()
                } else {
                    Toast.makeText(context, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * 存储权限获取后，打开图片选择器
     */
    private fun openImagePicker() {
        val selectionModel = PictureSelector.create(this).openGallery(com.luck.picture.lib.config.PictureMimeType.ofImage())
        selectionModel.maxSelectNum(1)
        selectionModel.imageEngine(PictureSelectorConfig.imageEngine())
        selectionModel.forResult(object : com.luck.picture.lib.listener.OnResultCallbackListener<com.luck.picture.lib.entity.LocalMedia> {
            override fun onResult(result: List<com.luck.picture.lib.entity.LocalMedia>) {
                // Decodes the chosen file, using realPath with path as the fallback, and adds it
                // as a new drawable sticker.
                findViewById<StickerView>(ViewIds.sticker_view).addSticker(
                    DrawableSticker(
                        BitmapDrawable(
                            resources,
                            BitmapFactory.decodeFile(result[0].let { if (it.realPath.isNullOrEmpty()) it.path else it.realPath })
                        )
                    )
                )
            }

            override fun onCancel() {}
        })
    }

    /**
     * 二维码按钮点击
     */
    private fun onQrCodeClick() {
        val intent = Intent(this, CreateQrCodeActivity::class.java)
        qrCodeLauncher.launch(intent)
    }

    private fun saveCardImage() {
        // The sticker view is locked before the capture starts and stays locked, because the page
        // finishes once saving completes.
        findViewById<StickerView>(ViewIds.sticker_view).setLocked(true)
        showLoading("名片生成中...")
        // Rendering, file writing and the database save run off the main thread; the loading
        // dialog and result are handled in runOnUiThread.
        Thread(Runnable {
            val cardBitmap = ImageUtils.viewToBitmap(findViewById<FrameLayout>(ViewIds.fl_card))

            //保存到数据库
            val newCard = CardDb()
            // The value returned by saveBitmap is stored as the card path, and save() then
            // persists the record.
            newCard.setCardPath(ImageUtils.saveBitmap(this, cardBitmap))
            newCard.save()

            runOnUiThread {
                dismissLoading()

                Toast.makeText(this, "名片已生成，可以在我的名片里查看！", Toast.LENGTH_LONG).show()

                //将生成的名片返回
                setResult(RESULT_OK, Intent().apply {
                    // MakeCardActivity forwards this Intent unchanged to its own caller.
                    putExtra("card", newCard)
                })
                finish()
            }
        }).start()
    }

    /**
     * Empty optional text hides the row instead of showing a blank line; for example, an empty
     * company hides tv_card_company, and "Sales" shows it.
     */
    private fun setOptionalText(textView: TextView, text: String) {
        if (!TextUtils.isEmpty(text)) {
            textView.text = text
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * 绑定名片资料到UI上
     */
    private fun bindCardData() {
        with(cardModel) {
            // A non-zero resource id wins; otherwise the file at bgPath, which MakeCardActivity
            // checked exists, is decoded as the background.
            if (bgResources != 0) {
                findViewById<FrameLayout>(ViewIds.fl_card).setBackgroundResource(bgResources)
            } else {
                findViewById<FrameLayout>(ViewIds.fl_card).background = BitmapDrawable(
                    resources,
                    BitmapFactory.decodeFile(bgPath)
                )
            }
            // Name, mobile and email are set directly because validation on the previous page
            // required them.
            findViewById<TextView>(ViewIds.tv_card_name).text = name
            setOptionalText(findViewById(ViewIds.tv_card_position), position)
            findViewById<TextView>(ViewIds.tv_card_mobile).text = mobile
            findViewById<TextView>(ViewIds.tv_card_email).text = email
            setOptionalText(findViewById(ViewIds.tv_card_company), company)
            setOptionalText(findViewById(ViewIds.tv_card_company_mobile), companyMobile)
            setOptionalText(findViewById(ViewIds.tv_card_company_website), companyWebsite)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_make_card_next
    }

    override fun initViews() {
        (findViewById<QMUITopBarLayout>(ViewIds.topbar)).apply {
            setTitle("名片制作")
            addLeftBackImageButton().setOnClickListener { finish() }
        }

        if (!loadCardModel()) {
            com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(this).apply {
                setMessage("名片制作有误！")
                addAction("确定") { dialog, index ->
                    dialog.dismiss()
                    finish()
                }
            }.show()
            // Returning here skips bindCardData and the button wiring, both of which depend on
            // cardModel.
            return
        }

        bindCardData()

        findViewById<LinearLayout>(ViewIds.ll_add_image).setOnClickListener {
            requestStoragePermission()
        }

        findViewById<LinearLayout>(ViewIds.ll_add_qr_code).setOnClickListener {
            onQrCodeClick()
        }

        findViewById<QMUIAlphaImageButton>(ViewIds.btn_save_card).setOnClickListener {
            saveCardImage()
        }

    }

}
