package com.pelbetec.business.card.util.ocr

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 调用 OCR 接口的网络请求工具 */
object HttpUtils {
    private const val TIMEOUT_MS = 15000

    /**
     * POSTs params (already URL-encoded form text) to "$requestUrl?access_token=$accessToken" and
     * returns the response body as UTF-8 text.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun post(requestUrl: String, accessToken: String, params: String): String =
        postForm("$requestUrl?access_token=$accessToken", params)

    /**
     * POSTs a form body to url. A non-2xx answer still returns its body (the services put their
     * error JSON there); only an answer without any body throws.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun postForm(url: String, params: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(params.toByteArray(Charsets.UTF_8)) }

            val code = connection.responseCode
            val stream = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?: throw IOException("HTTP $code from $url")
            return stream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}
