// Stand-in for the WeChat Pay tools (WechatPayTools over the WeChat OpenSDK, which is not rebuilt
// here and whose payment flow cannot run in this build): every order answers UNPAID, unless a
// test has armed payNextOrder, which makes exactly the next order answer PAID.
package com.pelbetec.business.card.loginAndVip.wechatpay

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean

object WechatPayTools {

    /** Error code and message of an order that was not paid. */
    private const val UNPAID_CODE = -2
    private const val UNPAID_MSG = "支付未完成，未扣款"

    private val payNext = AtomicBoolean(false)

    /**
     * Test hook: when true, the next wechatPayUnifyOrder call answers paid (0, null) and resets
     * this flag. Nothing else makes an order paid.
     */
    @JvmStatic
    var payNextOrder: Boolean
        get() = payNext.get()
        set(value) = payNext.set(value)

    /** Answers the listener synchronously: (0, null) when paid, (-2, "支付未完成，未扣款") otherwise. */
    @JvmStatic
    fun wechatPayUnifyOrder(
        activity: Activity,
        appId: String,
        mchId: String,
        apiKey: String,
        model: WechatModel,
        listener: OnRequestListener
    ) {
        if (payNext.getAndSet(false)) {
            listener.onCallback(0, null)
        } else {
            listener.onCallback(UNPAID_CODE, UNPAID_MSG)
        }
    }
}
