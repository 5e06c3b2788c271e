package com.pelbetec.business.card.ad

import com.pelbetec.business.card.base.BaseActivity

/**
 * A screen with the banner (showBanner, from BaseActivity) and an interstitial: showAd shows the
 * interstitial and runs loadData once it closes.
 */
abstract class AdActivity : BaseActivity() {

    /** Runs after the interstitial closes, or at once when ads are disabled. */
    open fun loadData() {
    }

    fun loadAds() {
        if (!AdConfig.adDisabled) AdManager.getInstance().attach(this).loadInterstitial(this)
    }

    fun showAd() {
        if (AdConfig.adDisabled) {
            loadData()
        } else {
            AdManager.getInstance().attach(this).showInterstitial(this) { loadData() }
        }
    }
}
