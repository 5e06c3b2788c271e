/*
 * Shows a card photo given by the "cardPath" extra and sends it to the business-card OCR endpoint
 * on a worker thread. The parsed words_result fills the text fields and is copied into cardModel.
 * The top-bar button hands cardModel to MakeCardActivity. initViews shows a loading dialog before
 * recognition starts, and the UI-thread callback dismisses it on every outcome. An empty path
 * instead shows an error dialog that closes the screen before any loading or recognition.
 */
package com.pelbetec.business.card.activity

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.ad.AdActivity
import com.pelbetec.business.card.config.AppConfig
import com.pelbetec.business.card.entity.CardModel
import com.pelbetec.business.card.entity.ScanCardModel
import com.pelbetec.business.card.util.ImageUtils
import com.pelbetec.business.card.util.ocr.AccessTokenProvider
import com.pelbetec.business.card.util.ocr.Base64Utils
import com.pelbetec.business.card.util.ocr.HttpUtils
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.google.gson.Gson
import org.jetbrains.anko.internals.AnkoInternals
import java.net.URLEncoder
import kotlin.concurrent.thread

class ScanCardActivity : AdActivity() {
    /**
     * A single instance that the create button passes as it stands. If tapped before showResult
     * runs, it carries none of the recognized values.
     */
    private val cardModel = CardModel()
    /**
     * 使用异步线程任务调用识别图片接口
     *
     * @param imagePath 需要识别的图片路径
     */
    private fun recognizeInBackground(imagePath: String?) {
        // doScan blocks on file reading and the network, so it runs off the main thread. Views and
        // toasts are only touched inside runOnUiThread.
        thread {
            val result = doScan(imagePath)
            runOnUiThread {
                // Dismissed first, so the loading dialog from initViews closes on success and on
                // every failure path.
                dismissLoading()
                // Null covers an unreadable file and any exception in doScan; an empty body is
                // treated the same.
                if (result.isNullOrEmpty()) {
                    Toast.makeText(this@ScanCardActivity, "识别失败！", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // An answer without words_result (an error body) or one that fails to parse shows
                // the same failure toast; the fields keep their previous text.
                try {
                    var obj = Gson().fromJson(result, ScanCardModel::class.java)
                    obj.words_result?.run {
                        showResult(this)

                    } ?: Toast.makeText(this@ScanCardActivity, "识别失败！", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@ScanCardActivity, "识别失败！", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 读取图片并调用名片识别接口，返回接口结果 */
    private fun doScan(filePath: String?): String? {
        return try {
            // A null result here skips the request and returns null, which the caller reports as
            // failure.
            val image = ImageUtils.readFileBytes(filePath)
            if (null != image) {
                // Base64 output can contain '+', '/' and '=', which form encoding would alter, so
                // it is URL-encoded as the value of the "image" form field.
                val param = "image=" + URLEncoder.encode(Base64Utils.encode(image), "UTF-8")
                // 调用联网接口
                val result = HttpUtils.post(AppConfig.ocrHost + "/rest/2.0/ocr/v1/business_card", AccessTokenProvider.getToken(), param)
                Log.d("Q_TAG", "doScan: $result")
                result
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Writes the recognized values into the text fields first, then reads them back into
     * cardModel, so the model holds exactly the displayed strings. A null value becomes "" because
     * TextView shows null as empty text.
     */
    private fun showResult(result: ScanCardModel.WordsResultModel) {
        findViewById<TextView>(ViewIds.tv_card_name).text = result.getContent(result.NAME)
        findViewById<TextView>(ViewIds.tv_card_mobile).text = result.getContent(result.MOBILE)
        findViewById<TextView>(ViewIds.tv_card_email).text = result.getContent(result.EMAIL)
        findViewById<TextView>(ViewIds.tv_card_company).text = result.getCompany()
        findViewById<TextView>(ViewIds.tv_card_company_mobile).text = result.getContent(result.TEL)
        findViewById<TextView>(ViewIds.tv_card_position).text = result.getContent(result.TITLE)
        findViewById<TextView>(ViewIds.tv_card_company_website).text = result.getContent(result.URL)
        cardModel.name = findViewById<TextView>(ViewIds.tv_card_name).text.toString()
        cardModel.mobile = findViewById<TextView>(ViewIds.tv_card_mobile).text.toString()
        cardModel.email = findViewById<TextView>(ViewIds.tv_card_email).text.toString()
        cardModel.company = findViewById<TextView>(ViewIds.tv_card_company).text.toString()
        cardModel.companyMobile = findViewById<TextView>(ViewIds.tv_card_company_mobile).text.toString()
        cardModel.position = findViewById<TextView>(ViewIds.tv_card_position).text.toString()
        cardModel.companyWebsite = findViewById<TextView>(ViewIds.tv_card_company_website).text.toString()
    }

    override fun getLayoutId() = R.layout.activity_scan_card
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("名片识别")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Added before the empty-path check, so the button still shows when the error dialog
        // appears, but with no click listener.
        val createCardButton = findViewById<QMUITopBarLayout>(ViewIds.topBar).addRightTextButton("创建名片", R.id.top_bar_right_text)
        createCardButton.setTextColor(Color.WHITE)
        val cardPath = intent.getStringExtra("cardPath")
        // A missing or empty path stops here. The return skips the image, the create listener,
        // recognition and the banner, and the dialog's action finishes the activity.
        if (cardPath.isNullOrEmpty()){
            com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(this).apply {
                setMessage("扫描名片有误！")
                addAction("确定") { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                show()
            }
            return
        }
        Glide.with(this).load(cardPath).into(findViewById<ImageView>(ViewIds.iv_card))
        createCardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AnkoInternals.internalStartActivity(this@ScanCardActivity,MakeCardActivity::class.java,arrayOf("cardModel" to cardModel))
            }

        })
        // Shown before the thread starts so that dismissLoading in the callback always has a
        // dialog to close.
        showLoading("识别中...")
        recognizeInBackground(cardPath)
        showBanner(findViewById(ViewIds.bannerContainer))
    }
}
