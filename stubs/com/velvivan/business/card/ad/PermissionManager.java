// Stand-in for the velvivan build's ad SDK boundary (the ad network's SDK is not served by any
// Maven registry): the SDK's optional permission prompt, which the stand-in never shows.
package com.velvivan.business.card.ad;

import android.content.Context;

public class PermissionManager {

    private static final PermissionManager INSTANCE = new PermissionManager();

    private PermissionManager() {
    }

    public static PermissionManager get() {
        return INSTANCE;
    }

    /** No-op: there is no ad SDK asking for permissions. */
    public void requestPermissionIfNecessary(Context context) {
    }
}
