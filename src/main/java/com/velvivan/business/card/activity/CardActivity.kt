/*
 * Shows one saved card image passed in the intent extra "card", after checking that the extra is
 * present and that its file still exists on disk. If either check fails, a dialog appears whose
 * action finishes the activity. Once the card has loaded, the screen offers export through
 * ImageUtils.saveImage and a confirmed delete through MediaPicker.deleteFile, which reports
 * RESULT_OK to the caller. The button handlers are only installed after both checks pass, so
 * cardDb is always initialized when they run.
 */
package com.velvivan.business.card.activity

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.CardDb
import com.pelbetec.business.card.util.ImageUtils
import com.pelbetec.business.card.util.MediaPicker
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import java.io.File

class CardActivity : BaseActivity() {

    private lateinit var cardDb: CardDb

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("名片详情")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        val card = intent.getSerializableExtra("card")
        // A missing extra returns early, leaving cardDb uninitialized and the buttons without
        // listeners.
        if (card == null) {
            QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("名片有误！")
                    .addAction("确定"
                    ) { dialog, index ->
                        dialog.dismiss()
                        finish()
                    }
                    .show()
            return
        }
        // The cast assumes the extra is a CardDb; any other Serializable throws ClassCastException
        // here.
        cardDb = card as CardDb
        val cardPath = cardDb.getCardPath()
        // A stored path can outlive its file. This dialog is not cancelable, so its action, which
        // also finishes the activity, is the only way out.
        if (!File(cardPath).exists()) {
            QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("名片已被删除！")
                    .setCancelable(false)
                    .addAction("确定"
                    ) { dialog, index ->
                        dialog.dismiss()
                        finish()
                    }
                    .show()
            return
        }

        Glide.with(this).load(cardDb.getCardPath()).into(findViewById<ImageView>(ViewIds.ivCard))

        findViewById<QMUIAlphaImageButton>(ViewIds.btnExport).setOnClickListener { ImageUtils.saveImage(this@CardActivity, cardDb.getCardPath()) }
        findViewById<QMUIAlphaImageButton>(ViewIds.btnDelete).setOnClickListener {
            QMUIDialog.MessageDialogBuilder(this@CardActivity)
                    .setMessage("您确定要删除此名片？")
                    .addAction("取消", CancelClickListener)
                    .addAction("确定"
                    ) { dialog, index ->
                        dialog.dismiss()
                        MediaPicker.deleteFile(this@CardActivity, cardDb.getCardPath())
                        // RESULT_OK is set only after a delete; back and export leave the result
                        // unset.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    .show()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_card
}
