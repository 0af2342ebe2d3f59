package com.gallemex.sdk.permissions;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.gallemex.sdk.R;
import com.gallemex.sdk.utils.SdkUtils;

public final class PermissionUtils {

    /**
     * && binds tighter than ||. Below M this is always true. On M and later, except O,
     * Settings.canDrawOverlays decides. On O only the app-ops check decides.
     */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.O
                && Settings.canDrawOverlays(context.getApplicationContext())
                || isAppOpsOverlayAllowed(context);
    }

    private static boolean isAppOpsOverlayAllowed(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = -1;
        if (appOpsManager != null) {
            mode = appOpsManager.checkOpNoThrow("android:system_alert_window", Process.myUid(), SdkUtils.getPackageName(context));
        }
        // On O, MODE_IGNORED also counts as allowed. On any other release this is false whatever
        // the mode. The -1 left when no AppOpsManager exists matches neither mode.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O && (mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED);
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Entries are "package/class", matched case-insensitively against the colon-separated
        // setting.
        String service = SdkUtils.getPackageName(context) + "/com.gallemex.sdk.requests.HoverAccessibilityService";
        if (isAccessibilityEnabled(context)) {
            String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    if (mStringColonSplitter.next().equalsIgnoreCase(service)) return true;
                }
            }
        }
        return false;
    }

    private static boolean isAccessibilityEnabled(Context context) {
        int accessibilityEnabled = 0;
        try {
            // If the setting is missing, the value stays 0, which counts as disabled.
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            context.getString(R.string.hsdk_accessibility_settings_not_found);
        }
        return accessibilityEnabled == 1;
    }
}
