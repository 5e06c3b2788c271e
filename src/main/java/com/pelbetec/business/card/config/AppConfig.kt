package com.pelbetec.business.card.config

/**
 * The app's settings. The hosts can be pointed elsewhere with system properties (the start
 * command and the tests point them at the local stand-in servers).
 */
object AppConfig {
    /** Customer-service QQ shown on the about page and the purchase notice. */
    var customerServiceQq = "800800800"

    /** Set when the VIP state may have changed on the server. */
    var needRefresh = false

    /** Base URL of the account/VIP API. */
    var apiBaseUrl: String = System.getProperty("card.api.url", "http://localhost:8080/")

    /** Host of the business-card OCR service and its OAuth client credentials. */
    var ocrHost: String = System.getProperty("card.ocr.host", "https://aip.baidubce.com")
    var ocrApiKey: String = System.getProperty("card.ocr.key", "YOUR_API_KEY")
    var ocrSecretKey: String = System.getProperty("card.ocr.secret", "YOUR_SECRET_KEY")
}
