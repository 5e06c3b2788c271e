// Stand-in for XXPermissions (com.hjq.permissions), which no Maven registry serves (JitPack only):
// checks permissions, asks for the runtime ones through the AndroidX Activity Result API, and
// opens the Settings screen for special ones (MANAGE_EXTERNAL_STORAGE).
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class XXPermissions {

    /** Request code of the Settings screen opened by {@link #startPermissionActivity}. */
    public static final int REQUEST_CODE = 1025;

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        return permission(permissions == null ? Collections.<String>emptyList() : Arrays.asList(permissions));
    }

    public XXPermissions permission(String[]... groups) {
        if (groups != null) {
            for (String[] group : groups) permission(group);
        }
        return this;
    }

    public XXPermissions permission(List<String> permissions) {
        if (permissions != null) {
            for (String p : permissions) {
                if (p != null && !this.permissions.contains(p)) this.permissions.add(p);
            }
        }
        return this;
    }

    /**
     * Calls back at once when everything is granted. Otherwise asks (when the context is a
     * ComponentActivity) for the runtime permissions not yet granted and reports the outcome;
     * a special permission that is not granted cannot be asked for and is reported as denied.
     */
    public void request(OnPermissionCallback callback) {
        final List<String> all = new ArrayList<>(permissions);
        List<String> toAsk = new ArrayList<>();
        boolean anyDenied = false;
        for (String p : all) {
            if (isGranted(context, p)) continue;
            anyDenied = true;
            if (isSpecial(p)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // before API 30 all-files access means the two storage runtime permissions
                    for (String s : Permission.Group.STORAGE) if (!toAsk.contains(s)) toAsk.add(s);
                }
            } else {
                toAsk.add(p);
            }
        }
        if (!anyDenied) {
            callback.onGranted(all, true);
            return;
        }
        if (toAsk.isEmpty() || !(context instanceof ComponentActivity)) {
            deliver(all, Collections.<String, Boolean>emptyMap(), callback);
            return;
        }
        ComponentActivity activity = (ComponentActivity) context;
        final Object[] holder = new Object[1];
        ActivityResultLauncher<String[]> launcher = activity.getActivityResultRegistry().register(
                "XXPermissions#" + COUNTER.getAndIncrement(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    @SuppressWarnings("unchecked")
                    ActivityResultLauncher<String[]> self = (ActivityResultLauncher<String[]>) holder[0];
                    if (self != null) self.unregister();
                    deliver(all, result, callback);
                });
        holder[0] = launcher;
        launcher.launch(toAsk.toArray(new String[0]));
    }

    private void deliver(List<String> all, Map<String, Boolean> result, OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String p : all) {
            boolean ok = isGranted(context, p)
                    || (!isSpecial(p) && result != null && Boolean.TRUE.equals(result.get(p)));
            (ok ? granted : denied).add(p);
        }
        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) callback.onDenied(denied, false);
    }

    private static boolean isSpecial(String permission) {
        return Permission.MANAGE_EXTERNAL_STORAGE.equals(permission);
    }

    /** True when every given permission is granted to the app. */
    public static boolean isGranted(Context context, String... permissions) {
        if (permissions == null) return true;
        for (String p : permissions) {
            if (!isGranted(context, p)) return false;
        }
        return true;
    }

    private static boolean isGranted(Context context, String permission) {
        if (isSpecial(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Same answer as Environment.isExternalStorageManager() (which asks about the primary
                // volume), but does not need the volume list, which some runtimes leave empty.
                try {
                    return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
                } catch (RuntimeException e) {
                    return false;
                }
            }
            return checkSelf(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && checkSelf(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return checkSelf(context, permission);
    }

    private static boolean checkSelf(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the Settings screen where the user can grant the given permissions: the all-files
     * access screen for MANAGE_EXTERNAL_STORAGE on API 30+, else the app's details screen. The
     * activity gets onActivityResult with {@link #REQUEST_CODE} when the user comes back.
     */
    public static void startPermissionActivity(Activity activity, String... permissions) {
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        boolean allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permissions != null
                && Arrays.asList(permissions).contains(Permission.MANAGE_EXTERNAL_STORAGE);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        Intent intent = allFiles
                ? new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
                : details;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (intent == details) throw e;
            activity.startActivityForResult(details, REQUEST_CODE);
        }
    }
}
