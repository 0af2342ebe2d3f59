/*
 * Shows a full-screen overlay window above other apps while a transaction sequence runs, then
 * tears it down. Callers use the static helpers, which start this service with an intent. The
 * "pending" action creates the overlay once, and later pending intents update the header, message
 * text and progress animation; any other action goes to finishAfterDelay. Closing runs through
 * finishAfterDelay, then an optional final message with a continue link, then removeBlocker.
 * removeBlocker fades the overlay out, removes the view and calls stopSequence, which sends
 * "menu_finish" to TransactionSequenceService and stops this service. A CountDownTimer and a
 * TIMER_EXPIRED local broadcast receiver force this closing path when updates stop arriving.
 */
package com.gallemex.sdk.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.api.Hover;
import com.gallemex.sdk.api.HoverParameters;
import com.gallemex.sdk.requests.TransactionRequest;
import com.gallemex.sdk.requests.TransactionSequenceService;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.TimeoutTimer;

public class ScreenBlockerService extends Service {
    /**
     * Set when the overlay is built and cleared at the end of finishAfterDelay's delayed runnable;
     * every use is null-checked.
     */
    ScreenBlockerOverlay animator;

    private WindowManager windowManager;
    /**
     * Null means no overlay is on screen; most UI updates are skipped while it is null, and
     * removeBlocker sets it back to null.
     */
    View blockerView;

    /**
     * One timer slot shared by the pending safety timer and the final-message timer; each new
     * timer cancels the previous one first.
     */
    private CountDownTimer timer;
    /**
     * progress only ever grows, and max is taken from an intent only while it is still 1 or less.
     */
    private int max = 1, progress = 0;
    /**
     * How long, in milliseconds, the final message stays up; 0 skips the final message and removes
     * the overlay at once.
     */
    private int finalMsgLength;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any exception is reported and swallowed, so a bad intent cannot crash the service.
        try {
            // START_STICKY can restart the service with a null intent, which this check ignores.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("pending")) {
                    // Example: showProgress with lastStep 4 sends max 5, which is kept; a later
                    // showWaiting sends max 1, but max stays 5.
                    max = max <= 1 ? intent.getIntExtra("max", 1) : max;

                    if (timer != null) timer.cancel();
                    // Fires only once, after 38.5 s, since ticks do nothing. It is restarted by
                    // every pending intent, so the overlay is removed 38.5 s after the last update
                    // unless closed sooner.
                    timer = new CountDownTimer(38500, 17500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            removeBlocker();
                        }
                    }.start();

                    // no blocker is shown for environment 1
                    if (hasOverlayPermission() && blockerView == null && intent.getIntExtra("env", HoverParameters.PROD_ENV) != HoverParameters.DEBUG_ENV) {
                        // Read only when the overlay is created; later pending intents do not
                        // change it.
                        finalMsgLength = intent.getIntExtra("finalMsgLength", TransactionRequest.DEFAULT_TIMEOUT);
                        ErrorTracker.getInstance(this).trackScreen("ScreenBlocker");
                        // The receiver is registered only together with a new overlay. Both
                        // closing paths unregister it.
                        LocalBroadcastManager.getInstance(this).registerReceiver(timeoutReceiver, new IntentFilter("com.gallemex.sdk.TIMER_EXPIRED"));

                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        // buildIntent adds "style" only when it is non-zero, so style 0 falls back
                        // to R.style.HoverTheme here.
                        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, intent.getIntExtra("style", R.style.HoverTheme));
                        blockerView = View.inflate(themedContext, R.layout.transacting_in_progress, null);
                        if (blockerView != null) {
                            if (blockerView != null) {
                                Drawable icon = ContextCompat.getDrawable(ScreenBlockerService.this, Hover.getBrandLogo(ScreenBlockerService.this));
                                ((ImageView) blockerView.findViewById(R.id.logo)).setImageDrawable(icon);
                            }

                            RelativeLayout mainLayout = blockerView.findViewById(R.id.mainBackground);
                            FrameLayout animationForeground = blockerView.findViewById(R.id.animationBackground);
                            Drawable background = mainLayout.getBackground();
                            int defaultColor = getResources().getColor(R.color.opacity10);
                            // The fade overlay starts from the layout's own colour when that is a
                            // plain colour, else from R.color.opacity10.
                            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : defaultColor;
                            animator = new ScreenBlockerOverlay(backgroundColor, mainLayout, animationForeground);
                            animator.showOverlay();
                        }

                        Display display = windowManager.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        // Whatever the rotation, the window gets the short side as its width and
                        // the long side plus the nav-bar figure as its height. Example: a
                        // 1080x2340 portrait display with nav figure 282 gives a 1080x2622 window.
                        int width = isLandscape(display) ? size.x : size.y;
                        int height = isLandscape(display) ? size.y : size.x;
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                height,
                                width + getNavigationBarHeight(),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
                                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE:
                                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                PixelFormat.OPAQUE);
                        // Shifts the window down by a third of the nav-bar figure, for example 282
                        // / 3 = 94 px.
                        params.y = getNavigationBarHeight() / 3;
                        params.x = 0;
                        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        // Adding a system overlay window needs the permission checked above;
                        // without it this branch is not reached.
                        windowManager.addView(blockerView, params);

                        // Hides the status and navigation bars while the overlay is up;
                        // removeBlocker drops the two hide flags again.
                        blockerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

                        Intent blockerEnabledIntent = new Intent();
                        blockerEnabledIntent.setAction("com.gallemex.sdk.BLOCKER_ENABLED");
                        // Sent as a normal app-wide broadcast, not through LocalBroadcastManager
                        // like the timeout receiver.
                        getApplicationContext().sendBroadcast(blockerEnabledIntent);
                    }

                    // Header and message updates apply on every pending intent, including ones
                    // that did not create the overlay.
                    if (intent.hasExtra("header")) setHeader(intent.getStringExtra("header"));
                    if (intent.hasExtra("user_message")) {
                        final String stringExtra = intent.getStringExtra("user_message");
                        if (stringExtra != null && !stringExtra.isEmpty() && blockerView != null) {
                            // View changes are posted to the main looper so they run on the UI
                            // thread whatever thread called this.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) blockerView.findViewById(R.id.progress_text_1)).setText(stringExtra);
                                }
                            });
                        }
                    }

                    // progressMax is copied so the posted animation uses this call's max. Example:
                    // showProgress sends progress 0, which never passes the check; showWaiting
                    // with 2 sends 3, which animates if higher than before.
                    final int intExtra = intent.getIntExtra("progress", 0), progressMax = max;
                    if (progress < intExtra && blockerView != null) {
                        progress = intExtra;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checked because removeBlocker may null the view before this
                                // runnable runs.
                                if (blockerView != null && intExtra > 0 && animator != null)
                                    animator.animateTo(intExtra, progressMax);
                            }
                        });
                    }

                } else {
                    // Any other action, such as one from sendAction, starts the closing path with
                    // its user_message, if present, as the final header.
                    finishAfterDelay(intent.hasExtra("user_message") ? intent.getStringExtra("user_message") : null);
                }
            }
        } catch (Exception e) {
            ErrorTracker.reportException(ScreenBlockerService.this, e);
        }

        // Asks the system to recreate the service if it is killed; the null-intent check above
        // covers that restart.
        return START_STICKY;
    }

    /**
     * Empty or null text and a missing overlay are ignored; the switcher text is set on the main
     * looper.
     */
    private void setHeader(final String str) {
        if (str == null || str.isEmpty() || blockerView == null) return;
        final TextSwitcher switcher = blockerView.findViewById(R.id.textswitcher);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (blockerView != null && switcher != null) switcher.setText(str);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Triggered by the com.gallemex.sdk.TIMER_EXPIRED local broadcast; it closes with the
     * unknown-issue message as the final header.
     */
    private final BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            finishAfterDelay(getString(R.string.hsdk_unknown_issue));
        }
    };

    /**
     * Stops both safety triggers first, so a second close cannot start from them while the exit
     * animation plays.
     */
    private void finishAfterDelay(final String message) {
        int postDelay = 250;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(timeoutReceiver);
        } catch (Exception e) {
            ErrorTracker.reportException(ScreenBlockerService.this, e);
        }
        if (timer != null) timer.cancel();

        // startAnimation's return value is treated as seconds. Example: 2 gives a delay of 250 +
        // 2000 = 2250 ms before the final step.
        int animationSeconds = animator != null ? animator.startAnimation(this) : 0;
        postDelay += animationSeconds * 1000;
        // new Handler() binds to the calling thread's looper, here the thread that runs
        // onStartCommand or the receiver.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animator != null) animator.release();

                if (blockerView != null) {
                    // With a final message, the text switches to the continue link, which, like
                    // the timer below, removes the overlay.
                    if (finalMsgLength != 0) {
                        setHeader(message);

                        blockerView.findViewById(R.id.progress_text_1).setVisibility(View.GONE);
                        TextView continueTxt = blockerView.findViewById(R.id.continue_text);
                        continueTxt.setVisibility(View.VISIBLE);
                        continueTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                removeBlocker();
                            }
                        });

                        int finalMsgTimeout = finalMsgLength;
                        if (timer != null) timer.cancel();
                        // Runs for 10% longer than finalMsgLength. Example: 10000 ms gives 11000
                        // ms, with ignored ticks every 5000 ms.
                        timer = new CountDownTimer((int) (finalMsgTimeout * 1.1), finalMsgTimeout / 2) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                removeBlocker();
                            }
                        }.start();
                    } else {
                        removeBlocker();
                    }

                } else {
                    // With no overlay there is nothing to fade, so the sequence is stopped
                    // directly.
                    stopSequence();
                }
                // Cleared so a later close does not replay or release the same animator.
                animator = null;
            }
        }, postDelay);
    }

    /**
     * Called from both timers, the continue link and finishAfterDelay; it cancels the timer and
     * unregisters the receiver before anything else.
     */
    final void removeBlocker() {
        if (timer != null) timer.cancel();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(timeoutReceiver);
        } catch (Exception e) {
            ErrorTracker.reportException(ScreenBlockerService.this, e);
        }
        // Without the permission, window manager or an attached view there is nothing to remove,
        // so only the sequence is stopped.
        if (!hasOverlayPermission() || windowManager == null || blockerView == null || !ViewCompat.isAttachedToWindow(blockerView)) {
            stopSequence();
            return;
        }

        ErrorTracker.getInstance(this).trackScreen(getString(R.string.hsdk_analytics_bye_bye_blocker));

        View continueText = blockerView.findViewById(R.id.continue_text);
        if (continueText != null && continueText.getVisibility() == View.VISIBLE) {
            // Fades are 500 ms and stay at zero alpha after ending, so nothing flashes back before
            // removal.
            Animation fade = new AlphaAnimation(1, 0);
            fade.setDuration(500);
            fade.setFillAfter(true);
            continueText.startAnimation(fade);
        }
        if (blockerView != null && blockerView.getVisibility() == View.VISIBLE) {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(500);
            fadeOut.setFillAfter(true);
            blockerView.startAnimation(fadeOut);
        }
        blockerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Handler handler = new Handler(Looper.getMainLooper());
        // The 500 ms delay matches the fade length, so the view is removed just as it becomes
        // invisible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (windowManager != null && blockerView != null) windowManager.removeView(blockerView);
                windowManager = null;
                blockerView = null;
                stopSequence();
            }
        }, 500);
    }

    /**
     * Tells TransactionSequenceService to finish through its "menu_finish" action, then stops this
     * service.
     */
    private void stopSequence() {
        Intent i = new Intent(this, TransactionSequenceService.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setAction("menu_finish");
        startService(i);
        stopSelf();
    }

    /**
     * Only 90 and 270 degree rotations count as landscape.
     */
    private static boolean isLandscape(Display display) {
        int rotation = display.getRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    private int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // Twice the system nav-bar height plus 30 px. Example: 126 px gives 282; without the
            // resource a fixed 250 is used.
            return getResources().getDimensionPixelSize(resourceId)*2+30;
        }else{
            return 250;
        }
    }

    private boolean hasOverlayPermission() {
        // Below Android M no runtime overlay permission exists, so the check always passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this));
    }

    public static void showProgress(int lastStep, int env, int style, String header, String userMessage, Context c) {
        // Progress 0 never starts an animation; total is lastStep + 1, and the timeout timer is
        // armed for 3000 ms.
        startBlocker(0, lastStep + 1, env, style, header, userMessage, 3000, c);
    }

    public static void showError(TransactionRequest req, String userMessage, Context c) {
        // Without verbose mode the message is dropped, so only the overlay and its header change.
        if (!req.isVerbose()) userMessage = null;
        startBlocker(0, 1, req.getEnv(), 0, null, userMessage, 10000, c);
    }

    public static void showWaiting(int progress, TransactionRequest req, String userMessage, Context c) {
        if (!req.isVerbose()) userMessage = null;
        // Adds 1 so a progress of 0 still becomes a positive step that can animate; it uses a
        // 35000 ms timeout.
        startBlocker(progress + 1, 1, req.getEnv(), 0, null, userMessage, 35000, c);
    }

    /**
     * Starts or updates the service and arms TimeoutTimer with timeoutMillis and the unknown-issue
     * message on every call.
     */
    private static void startBlocker(int progress, int total, int env, int style, String header, String userMessage, int timeoutMillis, Context c) {
        c.startService(buildIntent(progress, total, env, style, header, userMessage, c));
        TimeoutTimer.getInstance().startTimer(timeoutMillis, c.getString(R.string.hsdk_unknown_issue), c);
    }

    /**
     * Builds the "pending" intent; optional extras are added only when set, so onStartCommand's
     * defaults apply otherwise.
     */
    private static Intent buildIntent(int progress, int max, int env, int style, String header, String userMessage, Context c) {
        Intent i = new Intent(c.getApplicationContext(), ScreenBlockerService.class);
        i.setAction("pending");
        i.putExtra("progress", progress);
        i.putExtra("max", max);
        i.putExtra("env", env);
        if (style != 0) i.putExtra("style", style);
        if (header != null) i.putExtra("header", header);
        if (userMessage != null) i.putExtra("user_message", userMessage);
        // Passed on every call but only read when the overlay is first created.
        i.putExtra("finalMsgLength", TransactionRequest.getMaxTimeout());
        return i;
    }

    /**
     * Any action other than "pending" makes onStartCommand close the overlay, with why shown as
     * the final header.
     */
    public static void sendAction(Context c, String action, String why) {
        Intent i = new Intent(c.getApplicationContext(), ScreenBlockerService.class);
        i.setAction(action);
        i.putExtra("user_message", why);
        c.startService(i);
    }
}
