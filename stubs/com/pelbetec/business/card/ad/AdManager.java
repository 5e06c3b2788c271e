// Stand-in for the app's ad SDK boundary (the ad network's SDK is not served by any Maven
// registry, and ads are not rebuilt): a banner is a plain grey "广告" placeholder view and an
// interstitial "closes" at once.
package com.pelbetec.business.card.ad;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AdManager {

    /** Tag and content description of the placeholder banner view. */
    private static final String PLACEHOLDER_TAG = "ad_banner_placeholder";

    private static final AdManager INSTANCE = new AdManager();

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private WeakReference<FrameLayout> lastContainer = new WeakReference<>(null);

    private AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /** Remembers the activity the ads belong to (null forgets it). */
    public AdManager attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
        return this;
    }

    /** Shows (VISIBLE) or hides (GONE) the container of the last banner shown. */
    public void setBannerVisible(boolean visible) {
        FrameLayout container = lastContainer.get();
        if (container != null) container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Replaces the container's children with the placeholder banner and makes it VISIBLE. */
    public void showBanner(FrameLayout container) {
        if (container == null) return;
        TextView banner = new TextView(container.getContext());
        banner.setText("广告");
        banner.setTag(PLACEHOLDER_TAG);
        banner.setContentDescription(PLACEHOLDER_TAG);
        banner.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
        banner.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        banner.setGravity(Gravity.CENTER);
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                container.getResources().getDisplayMetrics()));
        container.removeAllViews();
        container.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        container.setVisibility(View.VISIBLE);
        lastContainer = new WeakReference<>(container);
    }

    /** Nothing to preload in the stand-in. */
    public void loadInterstitial(Activity activity) {
    }

    /** The stand-in interstitial closes at once: onClosed runs immediately, on the calling thread. */
    public void showInterstitial(Activity activity, Runnable onClosed) {
        if (onClosed != null) onClosed.run();
    }
}
