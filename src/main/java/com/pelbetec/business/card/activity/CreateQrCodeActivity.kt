/*
 * Lets the user type text, encode it with CodeUtils into a QR bitmap of size 200, preview it, and
 * return it to the caller. qrCodeBitmap is the shared state. The create button fills and shows it,
 * any text edit clears it, and the done button reuses it when set or encodes without preview when
 * it is not. The bitmap goes back as the extra "qrCodeBitmap" with RESULT_OK.
 */
package com.pelbetec.business.card.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.ad.AdActivity
import com.king.zxing.util.CodeUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class CreateQrCodeActivity : AdActivity() {
    
    /**
     * Null means no bitmap matches the current text. Non-null is the last encoding of that text,
     * kept so that done does not encode again.
     */
    private var qrCodeBitmap: Bitmap? = null
    
    @SuppressLint("SetTextI18n")
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("创建二维码")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
        // Done reuses the previewed bitmap when there is one. Otherwise it encodes and finishes
        // only if that succeeded, so empty text keeps the screen open with a toast.
        val submitTv = findViewById<QMUITopBarLayout>(ViewIds.top_bar).addRightTextButton("完成", R.id.top_bar_right_text)
        submitTv.setTextColor(Color.WHITE)
        submitTv.setOnClickListener {
            if (qrCodeBitmap != null) {
                finishWithBitmap()
            } else {
                if (createQrCode(false)) {
                    finishWithBitmap()
                }
            }
        }
        
        findViewById<EditText>(ViewIds.et_qr_code).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            
            override fun afterTextChanged(s: Editable?) {
                // An edit drops the previewed bitmap, so done encodes the current text.
                qrCodeBitmap = null
                // The counter shows the current length over 150, for example 12 characters gives
                // "12/150". This line only displays the count.
                findViewById<TextView>(ViewIds.tv_qr_code_length).text = findViewById<EditText>(ViewIds.et_qr_code).length().toString() + "/150"
            }
        })
        
        findViewById<QMUIAlphaImageButton>(ViewIds.ib_create_qr_code).setOnClickListener { createQrCode(true) }
        
        showBanner(findViewById<FrameLayout>(ViewIds.banner_container))
    }
    
    override fun getLayoutId() = R.layout.activity_create_qr_code
    
    /**
     * Reached only after qrCodeBitmap is non-null: either it was already set, or createQrCode has
     * just returned true.
     */
    private fun finishWithBitmap() {
        val data = Intent()
        data.putExtra("qrCodeBitmap", qrCodeBitmap)
        setResult(Activity.RESULT_OK, data)
        finish()
    }
    
    /**
     * Returns true only when the text is non-empty and CodeUtils returned a bitmap. With showImage
     * true the bitmap is also put in the preview; with false it is only kept for the result. Empty
     * text leaves qrCodeBitmap unchanged, while a failed encode leaves it null.
     */
    private fun createQrCode(showImage: Boolean): Boolean {
        val content = findViewById<EditText>(ViewIds.et_qr_code).text.toString()
        if (TextUtils.isEmpty(content)) {
            val toast = Toast.makeText(this@CreateQrCodeActivity, "请输入文本信息！", Toast.LENGTH_SHORT)
            toast.show()
            return false
        }
        qrCodeBitmap = CodeUtils.createQRCode(content, 200)
        if (qrCodeBitmap != null) {
            if (showImage) (findViewById<ImageView>(ViewIds.iv_qr_code)).setImageBitmap(qrCodeBitmap)
            return true
        } else {
            Toast.makeText(this@CreateQrCodeActivity, "创建失败！", Toast.LENGTH_SHORT).show()
            return false
        }
    }
}
