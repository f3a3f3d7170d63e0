/*
 * Thin helpers over the AndroidX permission checks; a permission counts as held only when
 * checkSelfPermission returns PERMISSION_GRANTED.
 */
package com.galvanix.livekit.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionX {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first missing permission; called with no permissions, it returns true.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first granted permission; called with no permissions, it returns false.
     */
    public static boolean hasAnyPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (hasPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's answer arrives later in the activity's onRequestPermissionsResult with this
     * requestCode.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
