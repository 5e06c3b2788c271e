/*
 * request hands the permissions to XXPermissions and runs callback.onGranted only when every
 * requested permission was granted. A denial shows a toast instead.
 */
package com.pelbetec.business.card.util;

import android.app.Activity;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * Asks for permissions and runs the callback once all are granted.
 */
public class PermissionUtils {

    public interface PermissionCallback {
        void onGranted();
    }

    public static void request(Activity activity, PermissionCallback callback, String... permissions) {
        XXPermissions.with(activity).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> granted, boolean all) {
                // On a partial grant, all is false, so nothing runs here and the caller gets no
                // call.
                if (all) {
                    callback.onGranted();
                }
            }

            @Override
            public void onDenied(List<String> denied, boolean never) {
                // The never flag is ignored, so a permanent denial looks the same as a one-time
                // one.
                Toast.makeText(activity, "未授予所需权限！", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
