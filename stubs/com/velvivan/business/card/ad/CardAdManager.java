// Stand-in for the velvivan build's ad SDK boundary (the ad network's SDK is not served by any
// Maven registry, and ads are not rebuilt): delegates to the placeholder AdManager.
package com.velvivan.business.card.ad;

import android.app.Activity;
import android.widget.FrameLayout;

import com.pelbetec.business.card.ad.AdManager;

public class CardAdManager {

    private static final CardAdManager INSTANCE = new CardAdManager();

    private CardAdManager() {
    }

    public static CardAdManager getInstance() {
        return INSTANCE;
    }

    public CardAdManager bindActivity(Activity activity) {
        AdManager.getInstance().attach(activity);
        return this;
    }

    /** Nothing to preload in the stand-in. */
    public void loadAd() {
    }

    public void showBanner(FrameLayout container) {
        AdManager.getInstance().showBanner(container);
    }

    /** Forgets the bound activity. */
    public void destroy() {
        AdManager.getInstance().attach(null);
    }
}
