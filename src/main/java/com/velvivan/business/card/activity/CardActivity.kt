package com.velvivan.business.card.activity

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.pelbetec.business.card.R
import com.velvivan.business.card.ViewIds
import com.velvivan.business.card.base.BaseActivity
import com.velvivan.business.card.entity.CardDb
import com.velvivan.business.card.util.CardBitmapUtils
import com.velvivan.business.card.util.CardFileHelper
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.b
import java.io.File

class CardActivity : BaseActivity() {

    private lateinit var cardDb: CardDb

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).s("名片详情")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).m().setOnClickListener { finish() }

        // The "card" extra must be a CardDb. If it is absent, an error dialog is shown and the
        // screen finishes.
        val card = intent.getSerializableExtra("card")
        if (card == null) {
            b.a(this)
                    .A("名片有误！")
                    .c("确定"
                    ) { dialog, index ->
                        dialog.dismiss()
                        finish()
                    }
                    .u()
            // Returning early leaves cardDb unset. Nothing below runs, so the lateinit is never
            // read.
            return
        }
        // A Serializable of any other type throws ClassCastException here.
        cardDb = card as CardDb
        val cardPath = cardDb.getCardPath()
        // A record whose image file no longer exists ends the screen instead of loading nothing.
        if (!File(cardPath).exists()) {
            b.a(this)
                    .A("名片已被删除！")
                    .t(false)
                    .c("确定"
                    ) { dialog, index ->
                        dialog.dismiss()
                        finish()
                    }
                    .u()
            return
        }

        val requestManager = Glide.with(this)
        requestManager.load(cardDb.getCardPath()).into(findViewById<ImageView>(ViewIds.ivCard))

        // Listeners are registered only after both checks pass, so cardDb is always set when they
        // fire.
        findViewById<QMUIAlphaImageButton>(ViewIds.btnExport).setOnClickListener { CardFileHelper.exportCard(this@CardActivity, cardDb.getCardPath()) }
        findViewById<QMUIAlphaImageButton>(ViewIds.btnDelete).setOnClickListener {
            b.a(this@CardActivity)
                    .A("您确定要删除此名片？")
                    .c("取消", CancelClickListener)
                    .c("确定"
                    ) { dialog, index ->
                        dialog.dismiss()
                        CardBitmapUtils.deleteCard(this@CardActivity, cardDb.getCardPath())
                        // RESULT_OK is set only after confirmed deletion. Cancelling leaves the
                        // default result.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    .u()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_card
}
