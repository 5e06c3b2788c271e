package com.pelbetec.business.card.util.ocr

import com.google.gson.JsonParser
import com.pelbetec.business.card.config.AppConfig
import java.io.IOException
import java.net.URLEncoder

/**
 * 获取 OCR 接口的 access_token（OAuth client_credentials 方式）。
 * Each call asks the token endpoint for a fresh token; nothing is cached.
 */
object AccessTokenProvider {

    /** Throws IOException when the endpoint can't be reached and IllegalStateException when it answers without a token. */
    @JvmStatic
    @Throws(IOException::class)
    fun getToken(): String {
        val params = "grant_type=client_credentials" +
                "&client_id=" + URLEncoder.encode(AppConfig.ocrApiKey, "UTF-8") +
                "&client_secret=" + URLEncoder.encode(AppConfig.ocrSecretKey, "UTF-8")
        val result = HttpUtils.postForm("${AppConfig.ocrHost}/oauth/2.0/token", params)
        // An error answer ({"error": ..}) or a body that isn't a JSON object has no token.
        val json = try {
            JsonParser.parseString(result).asJsonObject
        } catch (e: Exception) {
            throw IllegalStateException("token response is not JSON: $result", e)
        }
        val token = json.get("access_token")
        if (token == null || !token.isJsonPrimitive || token.asString.isEmpty()) {
            throw IllegalStateException("no access_token in response: $result")
        }
        return token.asString
    }
}
