/*
 * Shows one of three bundled HTML pages in a WebView, chosen by the "type" int extra that start()
 * puts on the intent. After each page finishes loading, it fills in the page's text by calling
 * JavaScript functions defined in that page. The WebViewClient is set before loadUrl, so
 * onPageFinished also fires for the first load.
 */
package com.pelbetec.business.card.activity

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.config.AppConfig
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.internals.AnkoInternals

class PrivacyActivity : BaseActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // A missing extra gives 0, which shows the privacy policy. Any value other than 0 or 2
        // falls to the user agreement branch.
        var type = intent.getIntExtra("type", 0)
        // evaluateJavascript in onPageFinished needs JavaScript enabled to run the page's
        // functions.
        findViewById<WebView>(ViewIds.webView).getSettings().setJavaScriptEnabled(true)
        findViewById<WebView>(ViewIds.webView).setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view,url)
                // 加载完成后调用 JavaScript 方法
                findViewById<WebView>(ViewIds.webView).evaluateJavascript("setCompany('${getString(R.string.companyname)}')") {}
                findViewById<WebView>(ViewIds.webView).evaluateJavascript("textModify('${getString(R.string.app_name)}')") {}
                findViewById<WebView>(ViewIds.webView).evaluateJavascript("setQQ('support@mail.example')") {}
                // The purchase-notes calls run only for type 2, the case that loads vip.html.
                // setqq is a separate, lowercase function from setQQ above.
                if(type==2){
                    findViewById<WebView>(ViewIds.webView).evaluateJavascript("setVipContent('电子名片制作、名片扫描、一键分享、无广告打扰')") {}
                    findViewById<WebView>(ViewIds.webView).evaluateJavascript("setqq('${AppConfig.customerServiceQq}')") {}
                }
            }
        })
        when(type){
            0->{
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("隐私政策")
                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/privacy_policy.html")
            }
            2->{
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("购买须知")
                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/vip.html")
            }
            else -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("用户协议")
                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/user_agreement.html")
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_privacy

    companion object {
        @JvmStatic
        fun start(context: Context?,type: Int) {
            // A null context is ignored. The type reaches initViews as the "type" extra.
            if (context != null) {
                AnkoInternals.internalStartActivity(context, PrivacyActivity::class.java, arrayOf(
                    "type" to type
                ))
            }
        }
    }
}
