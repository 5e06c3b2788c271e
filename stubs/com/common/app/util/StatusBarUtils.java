// Stand-in for the app's shared StatusBarUtils (com.common.app.util, an in-house module that is
// not published anywhere): styles the status bar through QMUI's QMUIStatusBarHelper.
package com.common.app.util;

import android.app.Activity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /** Makes the status bar translucent so the content draws beneath it. */
    public static void setTransparent(Activity activity) {
        QMUIStatusBarHelper.translucent(activity);
    }

    /** Keeps a solid status bar and switches its icons to the dark (light-mode) style. */
    public static void setSolidColor(Activity activity) {
        QMUIStatusBarHelper.setStatusBarLightMode(activity);
    }
}
