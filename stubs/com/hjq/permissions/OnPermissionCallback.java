// Stand-in for XXPermissions (com.hjq.permissions), which no Maven registry serves (JitPack only):
// the result callback of XXPermissions.request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** Some permissions are granted; {@code all} is true when every requested one is. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions are denied; {@code never} is true when the user chose "don't ask again". */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
