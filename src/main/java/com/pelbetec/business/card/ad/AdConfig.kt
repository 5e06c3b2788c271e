package com.pelbetec.business.card.ad

/**
 * Ad switches. With adDisabled, no banner or interstitial is shown.
 */
object AdConfig {
    @JvmField
    var adDisabled = false
}
