/*
 * Displays a scanned card image, sends it to an OCR business-card endpoint on a background thread
 * and shows the recognized fields. initViews reads the "cardPath" extra; if it is null or empty, a
 * dialog closes the screen and no request is made. Otherwise the image is loaded with Glide, a
 * loading indicator is shown, and recognizeCard starts a thread that calls doScan and then returns
 * to the UI thread to hide the indicator and parse the JSON. fillCardFields writes the parsed
 * values into the TextViews and then copies that text into cardModel, which the create button
 * passes to MakeCardActivity.
 */
package com.velvivan.business.card.activity

import android.graphics.Color
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.config.AppConfig
import com.pelbetec.business.card.entity.CardModel
import com.pelbetec.business.card.entity.ScanCardModel
import com.pelbetec.business.card.util.ImageUtils
import com.pelbetec.business.card.util.ocr.AccessTokenProvider
import com.pelbetec.business.card.util.ocr.Base64Utils
import com.pelbetec.business.card.util.ocr.HttpUtils
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import org.jetbrains.anko.startActivity
import java.net.URLEncoder

class ScanCardActivity : BaseActivity() {

    /**
     * Shared by fillCardFields and the create button; a tap before recognition has filled it
     * passes the model unfilled.
     */
    private val cardModel: CardModel = CardModel()

    override fun getLayoutId(): Int {
        return R.layout.activity_scan_card
    }

    override fun initViews() {
        val topBar = findViewById<QMUITopBarLayout>(ViewIds.topBar)
        topBar.setTitle("名片识别")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        val btnCreateCard = topBar.addRightTextButton("创建名片", R.id.top_bar_right_text)
        btnCreateCard.setTextColor(Color.WHITE)

        val cardPath = intent.getStringExtra("cardPath")
        if (cardPath.isNullOrEmpty()) {
            val builder = QMUIDialog.MessageDialogBuilder(this)
            builder.setMessage("扫描名片有误！")
            builder.addAction("确定") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            builder.show()
            // Returning here skips the image load, the button listener and recognition, so the
            // create button is left with no click action.
            return
        }
        Glide.with(this).load(cardPath).into(findViewById<ImageView>(ViewIds.ivCardImage))

        //按钮点击
        btnCreateCard.setOnClickListener {
            startActivity<MakeCardActivity>("cardModel" to cardModel)
        }

        //扫描名片识别，并等待结果
        showLoading("识别中...")
        recognizeCard(cardPath)
    }

    /**
     * 名片识别
     */
    private fun recognizeCard(cardPath: String) {
        // Keeps the blocking HTTP request off the main thread; views are touched only inside
        // runOnUiThread, because Android views may be changed only from the UI thread.
        Thread {
            val result = doScan(cardPath)
            runOnUiThread {
                dismissLoading()
                // Null covers any exception caught in doScan, and empty covers an empty response
                // body.
                if (result.isNullOrEmpty()) {
                    Toast.makeText(this@ScanCardActivity, "识别失败！", Toast.LENGTH_LONG).show()
                } else {
                    //解析数据
                    try {
                        // A parse error or a null words_result (an error body) shows the failure
                        // toast and leaves every field unchanged.
                        val cardData = Gson().fromJson(result, ScanCardModel::class.java)
                        cardData.words_result?.let { fillCardFields(it) }
                            ?: Toast.makeText(this@ScanCardActivity, "识别失败！", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this@ScanCardActivity, "识别失败！", Toast.LENGTH_LONG).show()
                    }
                }
            }

        }.start()
    }


    private fun doScan(cardPath: String): String? {
        try {
            // If readFileBytes returns null, the !! throws and the catch below turns it into a
            // null result; the Base64 text is URL-encoded because characters such as + / = would
            // otherwise be misread in a form-encoded body.
            val imgStr = Base64Utils.encode(ImageUtils.readFileBytes(cardPath)!!)
            val params = "image=" + URLEncoder.encode(imgStr, "UTF-8")
            val result = HttpUtils.post(
                AppConfig.ocrHost + "/rest/2.0/ocr/v1/business_card",
                AccessTokenProvider.getToken(), params
            )
            // Logs the raw response body under the tag Q_TAG.
            Log.d("Q_TAG", "doScan: $result")
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Null is the failure signal that recognizeCard checks for.
        return null
    }

    /**
     * 填充解析结果到控件中
     */

    private fun fillCardFields(result: ScanCardModel.WordsResultModel) {
        val tvCardName = findViewById<TextView>(ViewIds.tvCardName)
        val tvCardMobile = findViewById<TextView>(ViewIds.tvCardMobile)
        val tvCardEmail = findViewById<TextView>(ViewIds.tvCardEmail)
        val tvCardCompany = findViewById<TextView>(ViewIds.tvCardCompany)
        val tvCardCompanyMobile = findViewById<TextView>(ViewIds.tvCardCompanyMobile)
        val tvCardPosition = findViewById<TextView>(ViewIds.tvCardPosition)
        val tvCardCompanyWebsite = findViewById<TextView>(ViewIds.tvCardCompanyWebsite)
        tvCardName.text = result.getContent(result.NAME)
        tvCardMobile.text = result.getContent(result.MOBILE)
        tvCardEmail.text = result.getContent(result.EMAIL)
        // Company comes from getCompany rather than getContent with a key.
        tvCardCompany.text = result.getCompany()
        tvCardCompanyMobile.text = result.getContent(result.TEL)
        tvCardPosition.text = result.getContent(result.TITLE)
        tvCardCompanyWebsite.text = result.getContent(result.URL)

        //从控件中填充cardModel
        cardModel.name = tvCardName.text.toString()
        cardModel.mobile = tvCardMobile.text.toString()
        cardModel.email = tvCardEmail.text.toString()
        cardModel.company = tvCardCompany.text.toString()
        cardModel.companyMobile = tvCardCompanyMobile.text.toString()
        cardModel.position = tvCardPosition.text.toString()
        cardModel.companyWebsite = tvCardCompanyWebsite.text.toString()
    }
}
