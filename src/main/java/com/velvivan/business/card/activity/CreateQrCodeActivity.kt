/*
 * Lets the user type text, preview it as a QR code, and return the generated bitmap to the caller.
 * qrCodeBitmap is the shared state: tryGenerateQrCode fills it, every text edit clears it, and
 * setResultAndFinish sends it back as the "qrCodeBitmap" extra with RESULT_OK. Done reuses the
 * stored bitmap only when no edit happened since the last generate. Otherwise it encodes without a
 * preview and finishes only if encoding succeeded.
 */
package com.velvivan.business.card.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class CreateQrCodeActivity : BaseActivity() {

    /**
     * Holds the bitmap last encoded from the current text, or null when nothing has been generated
     * since the last edit.
     */
    private var qrCodeBitmap: Bitmap? = null

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("创建二维码")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        val button = findViewById<QMUITopBarLayout>(ViewIds.topBar).addRightTextButton(
                "完成",
                R.id.top_bar_right_text)
        button.setTextColor(Color.WHITE)
        // With empty text or a failed encode, tryGenerateQrCode shows a toast and returns false,
        // so the screen stays open.
        button.setOnClickListener {
            if (null != qrCodeBitmap) {
                setResultAndFinish()
            } else if (tryGenerateQrCode(false)) {
                setResultAndFinish()
            }
        }

        val edtText = findViewById<EditText>(ViewIds.etQrCode)
        edtText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                qrCodeBitmap = null // an edit drops the preview, so Done encodes the current text
                val tvNum = findViewById<TextView>(ViewIds.tvQrCodeLength)
                // The counter only displays the current length against the fixed 150; the field's
                // maxLength in the layout holds longer input to it.
                tvNum.text = findViewById<EditText>(ViewIds.etQrCode).length().toString() + "/150"

            }
        })
        findViewById<QMUIAlphaImageButton>(ViewIds.btnGenerate).setOnClickListener { tryGenerateQrCode(true) }
    }

    override fun getLayoutId(): Int = R.layout.activity_create_qr_code

    /**
     * Encodes the field's text into qrCodeBitmap and returns true only when a bitmap was produced.
     * Empty text and a null encode result each show a toast and return false, and a null result
     * leaves qrCodeBitmap null.
     */
    private fun tryGenerateQrCode(showPreview: Boolean): Boolean {
        var result = false
        val edtText = findViewById<EditText>(ViewIds.etQrCode)
        val textStr = edtText.text.toString()
        if (!TextUtils.isEmpty(textStr)) {
            // Encodes at size 200 and replaces any earlier bitmap.
            qrCodeBitmap = com.king.zxing.util.CodeUtils.createQRCode(textStr, 200)
            if (null != qrCodeBitmap) {
                // Done passes false, so finishing doesn't update the preview; the Generate button
                // passes true.
                if (showPreview) { // 预览
                    findViewById<ImageView>(ViewIds.ivQrCode).setImageBitmap(qrCodeBitmap)
                }
                result = true
            } else {
                Toast.makeText(this, "创建失败！", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, "请输入文本信息！", Toast.LENGTH_LONG).show()
        }
        return result
    }

    private fun setResultAndFinish() {
        val data = Intent()
        // The bitmap travels as a Parcelable extra. It is non-null here because both callers check
        // it first.
        data.putExtra("qrCodeBitmap", qrCodeBitmap)
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
