/*
 * Sells three membership tiers, takes payment for the chosen one through WeChat Pay and then
 * records the purchase on the server. initViews selects the first tier and calls loadVipPrices,
 * whose answer fills vipList and the price views; a failed or incomplete answer opens a dialog
 * that offers exit or retry. Taps go through viewClick, which keeps curVipType and the selected
 * layout in step and, on the buy button, reads that tier's price from vipList and starts payment.
 * A successful payment callback moves to the UI thread and submits the order to api/updateVip,
 * retrying against a shared counter. Success and exhausted retries both end in onVipOpened, which
 * saves the user and closes the screen with RESULT_OK.
 */
package com.pelbetec.business.card.loginAndVip.ui

import android.annotation.SuppressLint
import android.graphics.Paint
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.pelbetec.business.card.App
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.activity.PrivacyActivity
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.config.AppConfig
import com.pelbetec.business.card.util.UserManager
import com.pelbetec.business.card.util.VipTypeFormatter
import com.pelbetec.business.card.util.PriceUtils
import com.pelbetec.business.card.loginAndVip.model.ApiModel
import com.pelbetec.business.card.loginAndVip.model.User
import com.pelbetec.business.card.loginAndVip.model.VipConfigModel
import com.pelbetec.business.card.loginAndVip.model.VipGoodsModel
import com.pelbetec.business.card.loginAndVip.wechatpay.OnRequestListener
import com.pelbetec.business.card.loginAndVip.wechatpay.WechatModel
import com.pelbetec.business.card.loginAndVip.wechatpay.WechatPayTools
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.ObservableLife
import com.rxjava.rxlife.RxLife

import io.reactivex.rxjava3.functions.Consumer

import rxhttp.wrapper.param.RxHttp

/**
 * Implements Consumer<Throwable> itself so the activity can be passed as the error handler of the
 * price request; see accept at the bottom.
 */
class VipActivity : BaseActivity(), Consumer<Throwable> {
    /**
     * Tiers from the last successful price answer, read by findCurrentVipPrice and
     * updatePriceViews; it stays empty until prices load, so until then the buy button only
     * reports a load failure.
     */
    private val vipList = ArrayList<VipGoodsModel>()

    /**
     * Label of the selected tier, compared against productName and against the three labels in the
     * when blocks; it is first set in initViews, and reading it before that throws.
     */
    private lateinit var curVipType: String

    /**
     * Asks PackageManager for this app's own package info and returns its packageName, or null if
     * the lookup throws; the result goes into every WechatModel.
     */
    private fun getAppPackageName(): String? {
        try {
            return App.getContext().packageManager.getPackageInfo(
                App.getContext().packageName, 0
            ).packageName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Linear search for the item whose productName equals curVipType; returns its productPrice, or
     * null when nothing matches, e.g. before prices load or when the server names a tier
     * differently.
     */
    private fun findCurrentVipPrice(): String? {
        var ret: String? = null
        for (item in vipList) {
            if (curVipType == item.productName) {
                ret = item.productPrice
                break
            }
        }
        return ret
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_vip
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        // Color 0 hides the top bar's bottom separator; the added back button closes the screen.
        findViewById<QMUITopBarLayout>(ViewIds.topBar).updateBottomSeparatorColor(0)
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftImageButton(
            R.mipmap.login_back, R.id.top_bar_left_image
        ).setOnClickListener { finish() }
        // Starts with the first tier selected, matching layout 1 being marked selected just below;
        // this label must stay in step with the ones checked in updatePriceViews and viewClick.
        curVipType = "永久会员"
        findViewById<LinearLayout>(ViewIds.vipLayout1).isSelected = true
        // Strikes through the three original-price views so they read as crossed-out prices.
        findViewById<TextView>(ViewIds.originalPrice1).paintFlags = findViewById<TextView>(ViewIds.originalPrice1).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        findViewById<TextView>(ViewIds.originalPrice2).paintFlags = findViewById<TextView>(ViewIds.originalPrice2).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        findViewById<TextView>(ViewIds.originalPrice3).paintFlags = findViewById<TextView>(ViewIds.originalPrice3).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        // Prices load last, after the selection exists, because updatePriceViews uses curVipType
        // to set the buy button text.
        loadVipPrices()
    }

    private fun createOrderNo(): String {
        // Math.random() is in [0,1), so this gives a four-digit number from 1000 to 9999; e.g. 0.5
        // gives (4.5+1)*1000 = 5500.
        val rand = ((Math.random() * 9 + 1) * 1000).toInt()
        val currentTime = System.currentTimeMillis()
        // The result has the form <millis>_5500_<channel>.
        return currentTime.toString() + "_" + rand + "_" + getString(R.string.channel)
    }

    private fun loadVipPrices() {
        // Dismissed in the code-200 branch below or in accept on a request error.
        showLoading("请稍后...")
        (RxHttp.postForm("api/queryVipPriceByKey").add("key", "YOUR_WECHAT_APP_ID")
            .asClass(VipConfigModel::class.java).to(RxLife.asOnMain(this)) as ObservableLife<VipConfigModel>).subscribe(Consumer<VipConfigModel> {
                // The request posts a key and parses the body as VipConfigModel; RxLife.asOnMain
                // delivers it on the main thread bound to this activity's lifecycle, and errors go
                // to this activity's accept. Only code 200 is handled here.
                if (it.code == 200) {
                    if (it.obj.isNotEmpty()) {
                        vipList.clear() // a retry replaces the tiers of an earlier answer
                        vipList.addAll(it.obj)
                        // All three membership tiers are expected
                        if (vipList.size == 3) {
                            updatePriceViews()
                        } else {
                            // Any count other than three, e.g. two tiers, also ends here with the
                            // exit/retry dialog, even though vipList already holds them.
                            showLoadFailedDialog()
                        }
                    } else {
                        showLoadFailedDialog()
                    }
                    dismissLoading()
                }
            }, this)
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: exit finishes the activity, while
     * retry dismisses the dialog and calls loadVipPrices again, which clears vipList before
     * refilling it.
     */
    private fun showLoadFailedDialog() {
        val builder = com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(this@VipActivity)
        builder.setTitle("提示")
        builder.setMessage("会员数据加载失败")
        builder.setCancelable(false)
        builder.addAction("退出", object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
            override fun onClick(dialog: com.qmuiteam.qmui.widget.dialog.QMUIDialog, index: Int) {
                dialog.dismiss()
                finish()
            }
        })
        builder.addAction(0, "重试", 0, object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
            override fun onClick(dialog: com.qmuiteam.qmui.widget.dialog.QMUIDialog, index: Int) {
                dialog.dismiss()
                loadVipPrices()
            }
        })
        builder.create(R.style.QMUI_Dialog).show()
    }

    @SuppressLint("SetTextI18n")
    private fun updatePriceViews() {
        // Fills each tier's views by matching productName against three fixed labels; an item with
        // any other name is skipped, and its views keep their layout text.
        for (item in vipList) {
            when (item.productName) {
                "永久会员" -> {
                    findViewById<TextView>(ViewIds.name1).text = item.productName
                    findViewById<TextView>(ViewIds.price1).text = "\u00a5" + item.productPrice
                    findViewById<TextView>(ViewIds.originalPrice1).text = "\u00a5" + item.productOriginalPrice
                }

                "年度会员" -> {
                    findViewById<TextView>(ViewIds.name2).text = item.productName
                    findViewById<TextView>(ViewIds.price2).text = "\u00a5" + item.productPrice
                    findViewById<TextView>(ViewIds.originalPrice2).text = "\u00a5" + item.productOriginalPrice
                    findViewById<TextView>(ViewIds.priceDesc2).text = PriceUtils.calcDailyPrice(
                        item.productPrice.toDouble(), 365.toDouble(), 2
                    ) + "/天"
                }

                "月度会员" -> {
                    findViewById<TextView>(ViewIds.name3).text = item.productName
                    findViewById<TextView>(ViewIds.price3).text = "\u00a5" + item.productPrice
                    findViewById<TextView>(ViewIds.originalPrice3).text = "\u00a5" + item.productOriginalPrice
                    findViewById<TextView>(ViewIds.priceDesc3).text = PriceUtils.calcDailyPrice(
                        item.productPrice.toDouble(), 30.toDouble(), 2
                    ) + "/天"
                }
            }
        }

        // Copies the selected tier's displayed price into the buy button, so this must run after
        // the price views above are filled; an unknown curVipType leaves the button unchanged.
        when (curVipType) {
            "永久会员" -> findViewById<TextView>(ViewIds.openVip).text = findViewById<TextView>(ViewIds.price1).text.toString() + "  开通VIP"
            "年度会员" -> findViewById<TextView>(ViewIds.openVip).text = findViewById<TextView>(ViewIds.price2).text.toString() + "  开通VIP"
            "月度会员" -> findViewById<TextView>(ViewIds.openVip).text = findViewById<TextView>(ViewIds.price3).text.toString() + "  开通VIP"
            else -> {

            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun viewClick(view: View) {
        // Matches the clicked view by identity against views looked up by id; each tier branch
        // updates curVipType, the buy-button text, and the selected flags and backgrounds of all
        // three layouts together.
        if (view === findViewById<View>(ViewIds.vipLayout1)) {
            curVipType = "永久会员"
            findViewById<TextView>(ViewIds.openVip).text = findViewById<TextView>(ViewIds.price1).text.toString() + "  开通VIP"
            findViewById<LinearLayout>(ViewIds.vipLayout1).isSelected = true
            findViewById<LinearLayout>(ViewIds.vipLayout2).isSelected = false
            findViewById<LinearLayout>(ViewIds.vipLayout3).isSelected = false
            // Slot 1 uses its own checked background, check1, while slots 2 and 3 share check.
            findViewById<LinearLayout>(ViewIds.vipLayout1).setBackgroundResource(R.mipmap.login_vip_price_check1)
            findViewById<LinearLayout>(ViewIds.vipLayout2).setBackgroundResource(R.mipmap.login_vip_price_normal)
            findViewById<LinearLayout>(ViewIds.vipLayout3).setBackgroundResource(R.mipmap.login_vip_price_normal)

        } else if (view === findViewById<View>(ViewIds.vipLayout2)) {
            curVipType = "年度会员"
            findViewById<TextView>(ViewIds.openVip).text = findViewById<TextView>(ViewIds.price2).text.toString() + "  开通VIP"
            findViewById<LinearLayout>(ViewIds.vipLayout1).isSelected = false
            findViewById<LinearLayout>(ViewIds.vipLayout2).isSelected = true
            findViewById<LinearLayout>(ViewIds.vipLayout3).isSelected = false
            findViewById<LinearLayout>(ViewIds.vipLayout1).setBackgroundResource(R.mipmap.login_vip_price_normal)
            findViewById<LinearLayout>(ViewIds.vipLayout2).setBackgroundResource(R.mipmap.login_vip_price_check)
            findViewById<LinearLayout>(ViewIds.vipLayout3).setBackgroundResource(R.mipmap.login_vip_price_normal)

        } else if (view === findViewById<View>(ViewIds.vipLayout3)) {
            curVipType = "月度会员"
            findViewById<TextView>(ViewIds.openVip).text = findViewById<TextView>(ViewIds.price3).text.toString() + "  开通VIP"
            findViewById<LinearLayout>(ViewIds.vipLayout1).isSelected = false
            findViewById<LinearLayout>(ViewIds.vipLayout2).isSelected = false
            findViewById<LinearLayout>(ViewIds.vipLayout3).isSelected = true
            findViewById<LinearLayout>(ViewIds.vipLayout1).setBackgroundResource(R.mipmap.login_vip_price_normal)
            findViewById<LinearLayout>(ViewIds.vipLayout2).setBackgroundResource(R.mipmap.login_vip_price_normal)
            findViewById<LinearLayout>(ViewIds.vipLayout3).setBackgroundResource(R.mipmap.login_vip_price_check)

        } else if (view === findViewById<View>(ViewIds.openVip)) {
            // A user who is already a VIP gets a message, and the method stops before any payment.
            if (UserManager.getInstance().isVip) {
                showErrorToast(
                    findViewById<QMUITopBarLayout>(ViewIds.topBar),
                    "您已经是会员了"
                )
                return
            }
            // The price comes from vipList, not from the view text, so a tier missing from the
            // server answer yields null here.
            val price = findCurrentVipPrice()
            if (price == null || price.isEmpty()) {
                showSuccessToast(
                    findViewById<QMUITopBarLayout>(ViewIds.topBar),
                    "会员数据加载失败"
                )
            } else {
                // Multiplies the price by 100 before payment, e.g. "68" becomes 6800; the price
                // string must be a whole number for toInt.
                startWechatPay(price.toInt() * 100)
            }

        } else if (view === findViewById<View>(ViewIds.privacy)) {
            PrivacyActivity.start(this, 2)
        }
    }

    private fun startWechatPay(price: Int) {
        val orderNo = createOrderNo()
        if (TextUtils.isEmpty(orderNo)) {
            finish()
            Toast.makeText(this@VipActivity, "请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Builds the order from the selected tier: the amount as a string, a description made of
        // the on-screen tier name plus the app name, the package name and a fixed URL; an unknown
        // curVipType leaves it null.
        val wechatModel: WechatModel?
        when (curVipType) {
            "永久会员" -> {
                wechatModel = WechatModel(
                    orderNo,
                    price.toString(),
                    findViewById<TextView>(ViewIds.name1).text.toString() + '-' + getString(R.string.app_name),
                    getAppPackageName(),
                    "https://www.baidu.com/"
                )
            }

            "年度会员" -> {
                wechatModel = WechatModel(
                    orderNo,
                    price.toString(),
                    findViewById<TextView>(ViewIds.name2).text.toString() + '-' + getString(R.string.app_name),
                    getAppPackageName(),
                    "https://www.baidu.com/"
                )
            }

            "月度会员" -> {
                wechatModel = WechatModel(
                    orderNo,
                    price.toString(),
                    findViewById<TextView>(ViewIds.name3).text.toString() + '-' + getString(R.string.app_name),
                    getAppPackageName(),
                    "https://www.baidu.com/"
                )
            }

            else -> {
                wechatModel = null
            }
        }

        // No model means no matching tier, so the screen closes with a message instead of paying.
        if (wechatModel == null) {
            finish()
            Toast.makeText(this@VipActivity, "会员信息获取失败", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading("正在支付，请稍后...")
        // Resets the shared retry budget for each new payment, so retries used by an earlier order
        // do not reduce this one's.
        retryCount = 3
        // Hands the order to WechatPayTools with the app id, merchant id and key; the outcome
        // arrives later through a WechatPayCallback that carries this orderNo.
        WechatPayTools.wechatPayUnifyOrder(
            this@VipActivity,
            "YOUR_WECHAT_APP_ID",
            "YOUR_MCH_ID",
            "YOUR_API_KEY",
            wechatModel,
            WechatPayCallback(orderNo)
        )
    }

    // Remaining attempts for reporting a paid order to the server
    private var retryCount: Int = 3

    /**
     * Receives the payment result and reposts it with runOnUiThread, because handling it touches
     * views and the loading dialog.
     */
    private inner class WechatPayCallback(val orderNo: String) : OnRequestListener {
        override fun onCallback(errCode: Int, errMsg: String?) {
            runOnUiThread(WechatPayResultTask(errCode, errMsg, orderNo))
        }

        inner class WechatPayResultTask(
            val errCode: Int, val errMsg: String?, val orderNo: String
        ) : Runnable {
            override fun run() {
                // errCode 0 counts as paid and moves on to recording the order, with loading left
                // up for the submission listeners to dismiss; any other code closes loading and
                // shows errMsg.
                if (errCode == 0) {
                    submitVipUpdate(orderNo)
                } else {
                    dismissLoading()
                    showSuccessToast(findViewById<QMUITopBarLayout>(ViewIds.topBar), errMsg)
                }
            }
        }
    }

    /**
     * Posts the user's credentials, the tier code from VipTypeFormatter and the order number to
     * api/updateVip; the retry tasks call it again with the same orderNo, so every resubmission
     * reports the same order.
     */
    private fun submitVipUpdate(orderNo: String) {
        (RxHttp.postForm("api/updateVip").add("appid", "YOUR_APP_ID")
            .add("username", UserManager.getInstance().curUser.username)
            .add("psw", UserManager.getInstance().curUser.password)
            .add("vipType", VipTypeFormatter.toVipTypeCode(curVipType)).add("orderNo", orderNo)
            .asClass(ApiModel::class.java).to(RxLife.asOnMain(this)) as ObservableLife<ApiModel>)
            .subscribe(
                VipUpdateSuccessListener(orderNo),
                VipUpdateFailureListener(orderNo),
            )
    }

    /**
     * Code 200 means the order was recorded; otherwise the listener retries 1 s later while
     * retryCount > 0. With a budget of 3, a server that keeps failing sees four submissions in all
     * before the purchase is saved locally.
     */
    private inner class VipUpdateSuccessListener(val orderNo: String) : Consumer<ApiModel> {
        override fun accept(apiModel: ApiModel) {
            dismissLoading()
            if (apiModel.code == 200) {
                val u = apiModel.obj
                // The saved user takes the locally held password in place of whatever the response
                // object carries.
                u.password = UserManager.getInstance().curUser.password
                onVipOpened(u)
            } else {
                if (retryCount > 0) {
                    // Retries through the top bar's handler after 1000 ms; the counter is shared
                    // with VipUpdateFailureListener, so rejected answers and request errors draw
                    // on one budget.
                    retryCount--
                    findViewById<QMUITopBarLayout>(ViewIds.topBar).postDelayed(
                        VipUpdateRetryTask(),
                        1000
                    )
                } else {
                    // Retries exhausted: mark the user as VIP locally and flag the failed sync
                    dismissLoading()
                    val u = UserManager.getInstance().curUser
                    u.setIsVip(1)
                    u.vipType = VipTypeFormatter.toVipTypeCode(curVipType)
                    // The order number is stored on the user next to the type, so the locally
                    // saved record names the paid order.
                    u.orderNo = orderNo
                    u.setOpenVipFaild(true)
                    onVipOpened(u)
                }
            }
        }

        /**
         * Resubmits the same orderNo captured by the outer listener.
         */
        inner class VipUpdateRetryTask : Runnable {
            override fun run() {
                submitVipUpdate(orderNo)
            }
        }
    }

    private inner class VipUpdateFailureListener(val orderNo: String) : Consumer<Throwable> {
        /**
         * Thrown request errors follow the same rule as rejected answers: a 1 s delayed retry
         * while retryCount > 0, then the local fallback.
         */
        override fun accept(throwable: Throwable) {
            dismissLoading()
            if (retryCount > 0) {
                retryCount--
                findViewById<QMUITopBarLayout>(ViewIds.topBar).postDelayed(
                    VipUpdateFailureRetryTask(),
                    1000
                )
            } else {
                // Retries exhausted: mark the user as VIP locally and flag the failed sync
                dismissLoading()
                val u = UserManager.getInstance().curUser
                u.setIsVip(1)
                u.vipType = VipTypeFormatter.toVipTypeCode(curVipType)
                u.orderNo = orderNo
                u.setOpenVipFaild(true)
                onVipOpened(u)
            }
        }

        inner class VipUpdateFailureRetryTask : Runnable {
            override fun run() {
                submitVipUpdate(orderNo)
            }
        }
    }

    /**
     * Shared end of both the server-confirmed and the local fallback paths: saves the user through
     * UserManager, clears AppConfig.needRefresh, and returns RESULT_OK to the caller before
     * finishing.
     */
    private fun onVipOpened(u: User) {
        Toast.makeText(this@VipActivity, "会员开通成功", Toast.LENGTH_SHORT).show()
        UserManager.getInstance().save(u)
        AppConfig.needRefresh = false
        setResult(RESULT_OK)
        finish()
    }

    // Error handler for loading the VIP prices
    override fun accept(throwable: Throwable) {
        // A network or parse error closes loading and opens the same exit/retry dialog as an empty
        // or incomplete answer.
        dismissLoading()
        showLoadFailedDialog()
    }
}
