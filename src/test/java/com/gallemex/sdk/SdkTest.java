package com.gallemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.belvodor.phwando.AppTest;
import com.gallemex.sdk.api.Hover;
import com.gallemex.sdk.permissions.PermissionActivity;
import com.gallemex.sdk.utils.ApiClient;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.atomic.AtomicReference;

import unnamed.PinCrypto;

public class SdkTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void turnOnAccessibilityService() {
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/x.Y:" + app().getPackageName() + "/com.gallemex.sdk.requests.HoverAccessibilityService");
    }

    @Test
    public void hasAllPermsNeedsPhoneSmsOverlayAndTheAccessibilityService() {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        ShadowSettings.setCanDrawOverlays(true);
        assertFalse(Hover.hasAllPerms(app()));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/com.gallemex.sdk.requests.HoverAccessibilityService");
        assertFalse(Hover.isAccessibilityEnabled(app())); // listed but accessibility itself off
        turnOnAccessibilityService();
        assertTrue(Hover.hasAllPerms(app()));
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(Hover.hasAllPerms(app()));
    }

    @Test
    public void permissionActivityAsksStepByStepAndReturnsOkOnceAllAreGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        AlertDialog overview = (AlertDialog) ShadowDialog.getLatestDialog();
        overview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));

        grant(asked);
        activity.onRequestPermissionsResult(4, asked, new int[]{0, 0, 0, 0});
        // next step: drawing over other apps (once), which opens the system's settings
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        AlertDialog overlay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, overlay.findViewById(R.id.step_no_two).getVisibility());
        overlay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().stop().restart().resume();
        // then the accessibility service
        AlertDialog access = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, access.findViewById(R.id.step_no_two).getVisibility());
        access.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        turnOnAccessibilityService();
        controller.pause().stop().restart().resume();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theTypedPinLeavesEncryptedAndDecryptsWithTheAppsKey() {
        String first = PinCrypto.encryptPin("1234", app());
        String second = PinCrypto.encryptPin("1234", app());
        assertNotEquals(first, second);
        assertFalse(first.contains("1234"));
        assertEquals("1234", PinCrypto.decrypt(second, app()));
    }

    @Test
    public void apiClientDownloadsTheActionsOfTheAskedNetworks() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(ApiClient.getActions(app(), app().getString(R.string.hsdk_actions_endpoint) + "?hni_list[]=65001&"));
            } catch (Exception e) {
                result.set(e);
            }
        });
        worker.start();
        waitFor(() -> result.get() != null);
        JSONArray actions = (JSONArray) result.get();
        assertEquals(1, actions.length());
        assertEquals("mpamba-send", actions.getJSONObject(0).getString("id"));
    }
}
