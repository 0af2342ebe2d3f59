package com.gallemex.sdk.permissions;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gallemex.sdk.R;
import com.gallemex.sdk.utils.SdkUtils;

/**
 * Shows a full-width overlay at the bottom of the screen naming the app. It closes after 35
 * seconds, when tapped, or when any action other than "start" arrives.
 */
public class OnboardOverlayService extends Service {

    private WindowManager windowManager;

    private View overlayView;

    private CountDownTimer timer;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if(intent.getAction().equals("start")) {
                // Cancel the earlier timer so a repeated "start" restarts the 35-second countdown
                // instead of leaving two dismissals pending.
                if(timer != null) timer.cancel();
                // The interval equals the total time, so onTick does nothing and only onFinish
                // matters.
                timer = new CountDownTimer(35000, 35000) {
                    public void onTick(long ms) {}
                    public void onFinish() { dismissOverlay(); }
                }.start();
                // The null check stops a repeated "start" from adding a second view. In that case
                // only the timer is reset.
                if(canDrawOverlay() && overlayView == null) {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    overlayView = View.inflate(this, R.layout.onboarding_access_overlay, null);
                    overlayView.setBackgroundColor(getResources().getColor(R.color.hsdk_transparent_neutral));
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY. Earlier
                    // releases use TYPE_PHONE.
                    int layoutFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE;
                    // Not focusable, so key input goes to the screen underneath rather than to the
                    // overlay.
                    int LAYOUT_FLAG = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    int width = metrics.widthPixels;
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT, layoutFlag, LAYOUT_FLAG, PixelFormat.TRANSPARENT);
                    params.gravity = Gravity.BOTTOM;
                    params.x = 0;
                    // With BOTTOM gravity, y lifts the view 32 px above the bottom edge.
                    params.y = 32;
                    windowManager.addView(overlayView, params);
                    ((TextView) overlayView.findViewById(R.id.explain)).setText(getString(R.string.hsdk_access_find, SdkUtils.getAppName(this)));
                    ((TextView) overlayView.findViewById(R.id.app_name)).setText(SdkUtils.getAppName(this));
                    overlayView.setOnClickListener(view -> dismissOverlay());
                    Animation transparency = new AlphaAnimation(0f, 1f);
                    transparency.setDuration(5000);
                    transparency.setFillAfter(true);
                    overlayView.startAnimation(transparency);
                }
            } else dismissOverlay();
        }
        // Sticky restarts can deliver a null intent, which the checks above ignore.
        return Service.START_STICKY;
    }

    void dismissOverlay() {
        // removeView runs only while the view is attached. The reset and stopSelf always run, so
        // repeated calls are harmless.
        if(canDrawOverlay() && windowManager != null && overlayView != null && ViewCompat.isAttachedToWindow(overlayView)) {
            Animation transparency = new AlphaAnimation(1f, 0f);
            transparency.setDuration(5000);
            transparency.setFillAfter(true);
            overlayView.startAnimation(transparency);
            windowManager.removeView(overlayView);
        }
        windowManager = null;
        overlayView = null;
        stopSelf();
    }

    /**
     * Before Android M, overlay permission comes with the install.
     */
    private boolean canDrawOverlay() {
        boolean canDrawOver = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) canDrawOver = true;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))
            canDrawOver = true;
        return canDrawOver;
    }
}
