package com.gallemex.sdk.permissions;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Walks the user through the permissions a session needs, one PermissionDialog step at a time,
 * and returns RESULT_OK once all are granted (RESULT_CANCELED when the user backs out).
 */
public class PermissionActivity extends AppCompatActivity {

    private static final int REQUEST_RUNTIME = 4;

    public int toolbarColor = Color.parseColor("#1565C0");
    public int toolbarTextColor = Color.WHITE;

    private PermissionHelper helper;
    private boolean overviewShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new PermissionHelper(this);
        setResult(RESULT_CANCELED);
    }

    /** Runs again whenever the user comes back from a settings screen. */
    @Override
    protected void onResume() {
        super.onResume();
        if (helper.hasAllPerms()) {
            setResult(RESULT_OK);
            finish();
        } else if (!overviewShown) {
            overviewShown = true;
            new PermissionDialog(this, 0).createDialog(this);
        }
    }

    /**
     * Back from a settings step, which hid this screen: offer the next step while one is missing.
     * The runtime permissions' answer only pauses the screen, so it does not come here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!helper.hasAllPerms()) continueOn(null);
    }

    /** The next step: the runtime permissions, then drawing over apps, then accessibility. */
    public void continueOn(View v) {
        if (!helper.hasPhonePerm() || !helper.hasSmsPerm()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                    Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, REQUEST_RUNTIME);
        } else if (!helper.hasOverlayPerm()) {
            new PermissionDialog(this, 1).createDialog(this);
        } else if (!helper.hasAccessPerm()) {
            new PermissionDialog(this, 2).createDialog(this);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (helper.hasPhonePerm() && helper.hasSmsPerm()) continueOn(null);
        else finish();
    }
}
