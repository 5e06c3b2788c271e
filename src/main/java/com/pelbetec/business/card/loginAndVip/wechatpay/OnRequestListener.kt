package com.pelbetec.business.card.loginAndVip.wechatpay

/**
 * The payment's answer: errCode 0 is paid, anything else is not, with errMsg telling why.
 */
interface OnRequestListener {
    fun onCallback(errCode: Int, errMsg: String?)
}
