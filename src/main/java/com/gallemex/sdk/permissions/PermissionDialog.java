package com.gallemex.sdk.permissions;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.gallemex.sdk.R;
import com.gallemex.sdk.utils.SdkUtils;

/**
 * Builds one of three layouts depending on dialogType. The positive button either continues the
 * activity or requests the matching permission.
 */
public class PermissionDialog extends AlertDialog {
    private Context context;
    // 0 = overview, 1 = overlay, 2 = accessibility
    private int dialogType;

    /**
     * setup becomes dialogType: 1 is overlay, 2 is accessibility, and any other value gives the
     * overview.
     */
    public PermissionDialog(Context c, int setup) {
        this(c);
        context = c;
        dialogType = setup;
    }

    /**
     * Not cancelable and has no cancel listener.
     */
    private PermissionDialog(Context context) { super(context, false, null); }

    public AlertDialog createDialog(final PermissionActivity permissionActivity) {
        LayoutInflater inflater = permissionActivity.getLayoutInflater();
        View dialogView = inflater.inflate(dialogType == 1 ? R.layout.permission_overlay
                : dialogType == 2 ? R.layout.permission_accessibility
                : R.layout.permission_overview, null);
        if (dialogType == 0) {
            Toolbar myToolbar = dialogView.findViewById(R.id.integration_toolbar);
            if (permissionActivity != null) permissionActivity.setSupportActionBar(myToolbar);
            myToolbar.setBackgroundColor(permissionActivity.toolbarColor);
            myToolbar.setTitleTextColor(permissionActivity.toolbarTextColor);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            PermissionHelper helper = new PermissionHelper(permissionActivity);
            ((TextView) dialogView.findViewById(R.id.app_name_header)).setText(context.getString(R.string.hsdk_want_perms, SdkUtils.getAppName(context)));
            // Rows for permissions already granted are hidden, so the overview lists only the
            // missing ones.
            if(helper.hasPhonePerm()) dialogView.findViewById(R.id.overview_phone).setVisibility(View.GONE);
            if(helper.hasSmsPerm()) dialogView.findViewById(R.id.overview_sms).setVisibility(View.GONE);
            if(helper.hasOverlayPerm()) dialogView.findViewById(R.id.overview_over).setVisibility(View.GONE);
            if(helper.hasAccessPerm()) dialogView.findViewById(R.id.overview_access).setVisibility(View.GONE);
            // If only one permission is missing, or all are granted, the activity continues right
            // away. The dialog is still built and shown below.
            if(helper.missingOnlyOne() || (helper.hasAllPerms() && permissionActivity != null))
                permissionActivity.continueOn(null);
        } else {
            Drawable drawable = context.getResources().getDrawable(dialogType == 1 ? R.drawable.hsdk_ic_overlay : R.drawable.hsdk_ic_accessibility);
            // setTint exists only from Lollipop. Older releases keep the drawable's own colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                drawable.setTint(context.getResources().getColor(R.color.hsdk_android_settings_color_v25));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawable.setTint(context.getResources().getColor(R.color.hsdk_android_settings_color_v21));
            ((ImageView) dialogView.findViewById(R.id.icon)).setImageDrawable(drawable);
            String headline = context.getString(dialogType == 1 ? R.string.hsdk_overlay_msg : R.string.hsdk_access_msg, SdkUtils.getAppName(getContext()));
            String appName = SdkUtils.getAppName(getContext());
            ((TextView) dialogView.findViewById(R.id.description)).setText(Html.fromHtml(headline));
            // The overlay flow has one step, so the second step and its help text are hidden. The
            // accessibility flow shows the app name the user must find.
            if (dialogType == 1) {
                dialogView.findViewById(R.id.step_no_two).setVisibility(View.GONE);
                dialogView.findViewById(R.id.help_text_two).setVisibility(View.GONE);
            } else {
                ((TextView) dialogView.findViewById(R.id.app_name)).setText(appName);
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.HoverSystemMatchDialogTheme)).setView(dialogView)
                .setPositiveButton(dialogType == 0 ? R.string.hsdk_continue : R.string.hsdk_access_btn, (dialog, which) -> {
                    if(dialogType == 0 && permissionActivity != null) permissionActivity.continueOn(null);
                    else if(dialogType == 1) new PermissionHelper(context).requestOverlayPerm();
                    else new PermissionHelper(context).requestAccessPerm();
                    this.dismiss();
                })
                .create();
        // Touches outside the dialog never close it.
        alertDialog.setCanceledOnTouchOutside(false);
        // Back is acted on only at key release. It finishes the whole activity, and returning true
        // consumes the event.
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && permissionActivity != null) {
                permissionActivity.finish();
                return true;
            }
            return false;
        });

        alertDialog.show();
        return alertDialog;
    }
}
