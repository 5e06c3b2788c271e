/*
 * Shows one saved card passed in the intent as a serializable CardDb under the key "card", after
 * checking that its image file still exists. Glide loads the image. Save calls showAd from
 * AdActivity. Delete asks for confirmation, removes the file through MediaPicker, and returns
 * RESULT_OK to the caller. loadData posts ImageUtils.saveImage onto the top bar, so it runs later
 * on the UI thread and reads the cardDb set in initViews.
 */
package com.pelbetec.business.card.activity

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.ad.AdActivity
import com.pelbetec.business.card.entity.CardDb
import com.pelbetec.business.card.util.ImageUtils
import com.pelbetec.business.card.util.MediaPicker
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import java.io.File

class CardActivity : AdActivity() {
    
    /**
     * Assigned only after both checks in initViews pass. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cardDb: CardDb
    
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("名片详情")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
        
        // A missing extra shows an error toast and finishes. The return skips the rest of setup,
        // so no image load or listeners are attached.
        val card = intent.getSerializableExtra("card") ?: run {
            Toast.makeText(this, "名片有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        cardDb = card as CardDb
        
        // A record whose file is already gone is rejected the same way, instead of loading a
        // missing path.
        if (!File(cardDb.cardPath).exists()) {
            Toast.makeText(this, "名片已被删除！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        Glide.with(this)
            .load(cardDb.cardPath)
            .into(findViewById<ImageView>(ViewIds.iv_card))
        
        findViewById<QMUIAlphaImageButton>(ViewIds.ib_save).setOnClickListener {
            showAd()
        }
        
        findViewById<QMUIAlphaImageButton>(ViewIds.ib_delete).setOnClickListener {
            val builder = QMUIDialog.MessageDialogBuilder(this)
            builder.setMessage("您确定要删除此名片？")
            builder.addAction("取消", CancelDialogListener)
            // The dialog is dismissed first, then the file is deleted. setResult is called before
            // finish so the result reaches the caller.
            builder.addAction("确定") { dialog: QMUIDialog, index: Int ->
                dialog.dismiss()
                MediaPicker.deleteFile(this, cardDb.cardPath)
                setResult(Activity.RESULT_OK)
                finish()
            }
            builder.show()
        }
        
        showBanner(findViewById<FrameLayout>(ViewIds.banner_container))
    }
    
    override fun loadData() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).post {
            ImageUtils.saveImage(this, cardDb.cardPath)
        }
    }
    
    override fun getLayoutId(): Int {
        return R.layout.activity_card
    }
}
