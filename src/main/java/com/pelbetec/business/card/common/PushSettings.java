/*
 * Reads and writes one boolean in the private "settings" preferences file through
 * App.getContext(), which is only set once App.onCreate has run.
 */
package com.pelbetec.business.card.common;

import android.content.Context;

import com.pelbetec.business.card.App;

/**
 * The personalised-recommendation switch, kept in SharedPreferences; on until turned off.
 */
public class PushSettings {
    private static final String KEY = "push_enabled";

    public static boolean isEnabled() {
        return App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    public static void setEnabled(boolean enabled) {
        // apply() writes to disk in the background, while later reads in this process already see
        // the new value.
        App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }
}
