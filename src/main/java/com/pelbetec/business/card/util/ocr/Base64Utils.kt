package com.pelbetec.business.card.util.ocr

import android.util.Base64

/** Base64 编码工具 */
object Base64Utils {

    /** Standard alphabet with padding and no line breaks, so the text can be URL-encoded into a form body as is. */
    @JvmStatic
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
