package com.gallemex.sdk.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.gallemex.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The four permissions a USSD session needs (phone state, SMS, drawing over other apps and the
 * accessibility service): checks and the settings screens that grant the last two.
 */
public abstract class PermissionBase {

    protected Context context;

    public boolean hasPhonePerm() {
        return granted(Manifest.permission.READ_PHONE_STATE) && granted(Manifest.permission.CALL_PHONE);
    }

    public boolean hasSmsPerm() {
        return granted(Manifest.permission.RECEIVE_SMS) && granted(Manifest.permission.READ_SMS);
    }

    public boolean hasOverlayPerm() {
        return PermissionUtils.hasOverlayPermission(context);
    }

    public boolean hasAccessPerm() {
        return PermissionUtils.isAccessibilityServiceEnabled(context);
    }

    public boolean hasAllPerms() {
        return missing().isEmpty();
    }

    public boolean missingOnlyOne() {
        return missing().size() == 1;
    }

    public void requestOverlayPerm() {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the accessibility settings with the overlay that tells which entry to turn on. */
    public void requestAccessPerm() {
        context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        context.startService(new Intent(context, OnboardOverlayService.class).setAction("start"));
    }

    public String getPermissionFailureMsg() {
        return context.getString(R.string.hsdk_return_missing_perms_err, String.join(", ", missing()));
    }

    private List<String> missing() {
        List<String> missing = new ArrayList<>();
        if (!hasPhonePerm()) missing.add(context.getString(R.string.hsdk_perm_name_phone));
        if (!hasSmsPerm()) missing.add("SMS");
        if (!hasOverlayPerm()) missing.add("overlay");
        if (!hasAccessPerm()) missing.add("accessibility");
        return missing;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
