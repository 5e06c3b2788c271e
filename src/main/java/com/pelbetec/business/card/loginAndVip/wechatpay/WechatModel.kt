package com.pelbetec.business.card.loginAndVip.wechatpay

/**
 * An order to pay: its number, the price in fen, what is bought, the app's package and the
 * notify URL.
 */
class WechatModel(
    val orderNo: String,
    val price: String,
    val body: String,
    val packageName: String?,
    val notifyUrl: String
)
