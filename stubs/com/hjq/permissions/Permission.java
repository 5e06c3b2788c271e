// Stand-in for XXPermissions (com.hjq.permissions), which no Maven registry serves (JitPack only):
// the permission names the app uses.
package com.hjq.permissions;

import android.Manifest;

public final class Permission {

    private Permission() {
    }

    /** All-files access: a special permission granted on a Settings screen (API 30+). */
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    public static final class Group {

        private Group() {
        }

        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
