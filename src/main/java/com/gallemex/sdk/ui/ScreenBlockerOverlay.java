/*
 * Draws a bar that grows upward from the bottom of a parent layout as a progress indicator, filled
 * with a shade of the given color that is 20% darker. showOverlay sets the color and waits for a
 * layout pass; onGlobalLayout then reads the parent's real size and animates the bar to 15% of the
 * height. animateTo and startAnimation later set new targets, and every step runs on one
 * main-thread Handler whose pending steps are cleared before each post. After release the bar
 * fills the parent and scheduleAnimation does nothing.
 */
package com.gallemex.sdk.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public final class ScreenBlockerOverlay implements ViewTreeObserver.OnGlobalLayoutListener {

    private RelativeLayout parent;
    private FrameLayout overlay;
    private Handler handler;

    private int width = 50; // default width, will rescale onGlobalLayout
    private int height = 1000; // default height, will rescale onGlobalLayout
    private int progress = 0;
    /**
     * Field initializers run in order, so this uses the default height of 1000 and gives 83.
     */
    private int stepSize = height/12; // default step size, will rescale onGlobalLayout
    private int color;

    public ScreenBlockerOverlay(int color, RelativeLayout parent, FrameLayout overlay) {
        this.color = color;
        this.parent = parent;
        this.overlay = overlay;
        handler = new Handler(Looper.getMainLooper());
    }

    void showOverlay() {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        double darkFactor = 0.2;
        // Each channel loses 20% and is truncated, e.g. 200 becomes 160; alpha is kept as is.
        red = (int) Math.max(red - red * darkFactor, 0);
        green = (int) Math.max(green - green * darkFactor, 0);
        blue = (int) Math.max(blue - blue * darkFactor, 0);
        int darkerColor = Color.argb(alpha, red, green, blue);
        overlay.setBackgroundColor(darkerColor);
        // The parent has no size until it is laid out, so sizing waits for this callback.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void scheduleAnimation(final int target, final ScreenBlockerService service) {
        if (handler == null)
            return;
        // Clearing pending steps keeps a single chain running, so a new target replaces the old
        // one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                double halfHeight = height / 2.0;
                double distance = Math.abs(halfHeight - progress);
                // 3/2 factor to warp the progress curve, adjusted by how far from the half-way mark it is:
                // slower within a quarter of the height of the half-way mark, faster beyond it
                double increment = halfHeight / 2.0 > distance
                        ? 1.5 * stepSize - (distance / halfHeight * stepSize)
                        : 1.5 * stepSize + (distance / halfHeight * stepSize);
                int oldProgress = progress;
                // Dividing by 50 and rounding up gives at least 1 px per 20 ms tick; with height
                // 1000, stepSize 83 and progress 0, the increment is 124.5 + 83 = 207.5, so the
                // bar grows 5 px.
                progress += (int) Math.ceil(increment / 50.0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, progress);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                overlay.setLayoutParams(layoutParams);
                // The chain stops at the target (it may overshoot by one tick) or when a tick adds
                // nothing.
                if (progress < target && progress > oldProgress)
                    scheduleAnimation(target, service);
            }
        }, 20);
    }

    void animateTo(int newLines, int total) {
        if ((newLines > 0 && stepSize == height/12 && total > 1)) { // if stepSize hasn't been updated (currently default), and it now has useful info
            // With height 1000 and total 5, stepSize becomes 170.
            stepSize = (int)Math.round(height * 0.85 / (double) total);
        } else if (total == 0) {
            stepSize = height;
        }
        // The target is the newLines share of 85% of the height; 2 of 5 lines on a 1000 px parent
        // gives about 340.
        total = (int) Math.ceil(newLines * 0.85 / (double) total * height);
        scheduleAnimation(total, null);
    }

    int startAnimation(ScreenBlockerService service) {
        int lines = 2;
        // With height 1000 and progress 150, the 850 px left exceeds half, so 4 lines with
        // stepSize 212 are used.
        if (height - progress > height / 2)
            lines = 4;
        stepSize = (height - progress) / lines;
        scheduleAnimation(height, service);
        return lines;
    }

    void release() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        overlay.setLayoutParams(layoutParams);
        handler.removeCallbacksAndMessages(null);
        // A null handler makes later scheduleAnimation calls return at once.
        handler = null;
    }

    @Override
    public void onGlobalLayout() {
        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        width = parent.getWidth();
        height = Math.round(parent.getHeight());
        stepSize = height / 12;
        // 15% of the height, e.g. 150 px on a 1000 px parent.
        int defaultLoading = (int) Math.ceil(height * .15);
        scheduleAnimation(defaultLoading, null);
    }
}
