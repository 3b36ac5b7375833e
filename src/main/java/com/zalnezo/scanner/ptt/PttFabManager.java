/*
 * Shows a round, draggable button in a system overlay window that starts voice transmission while
 * it is pressed and stops it on release. show and hide post their window work to the main thread,
 * which is where the view, its layout params and the isShowing flag are set and cleared. The touch
 * listener records the start point on press, moves the window once the finger travels past a
 * threshold, and calls the shared PttAudioManager to start and stop transmitting. setFabState
 * recolors the circle and, for non-idle states, runs an alpha pulse, cancelling any earlier pulse
 * first.
 */
package com.zalnezo.scanner.ptt;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalnezo.scanner.R;

/**
 * Manages a floating action button overlay for PTT (Push-to-Talk) functionality.
 * Uses WindowManager to display the FAB over other apps.
 *
 * States:
 * - IDLE (green): Ready to talk
 * - TRANSMITTING (red): Transmitting voice
 * - RECEIVING (blue): Receiving voice
 */
public class PttFabManager {

    private static final String TAG = "PttFabManager";
    private static final int FAB_SIZE_DP = 56;
    /**
     * If movement on either axis exceeds this many raw pixels, the touch becomes a drag; smaller
     * jitter leaves the button where it is.
     */
    private static final int DRAG_THRESHOLD = 10; // pixels to distinguish drag from tap

    /**
     * Built from the application context, so the overlay outlives any single activity.
     */
    private static PttFabManager instance;
    private final Context appContext;
    /**
     * Bound to the main looper, so window and view changes run on the main thread whichever thread
     * calls show or hide.
     */
    private final Handler mainHandler;

    private WindowManager windowManager;
    private View fabView;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set true only after addView succeeds and false only after removal, both on the main thread;
     * the early checks in show and hide read it from the calling thread.
     */
    private boolean isShowing = false;
    private ObjectAnimator pulseAnimator;

    // Drag tracking
    private float touchStartX, touchStartY;
    /**
     * Window offsets captured at touch-down; each move places the window from these plus the total
     * finger travel, not from the previous move.
     */
    private int dragStartParamX, dragStartParamY;
    private boolean isDragging = false;

    private enum FabState {
        IDLE,          // Green - ready to talk
        TRANSMITTING,  // Red - transmitting voice
        RECEIVING      // Blue - receiving voice
    }

    public static synchronized PttFabManager getInstance(Context context) {
        if (instance == null) {
            instance = new PttFabManager(context.getApplicationContext());
        }
        return instance;
    }

    private PttFabManager(Context context) {
        this.appContext = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Show the PTT FAB overlay on screen.
     */
    public void show() {
        if (isShowing) return;

        mainHandler.post(() -> {
            // A second show() posted before the first ran finds the button already added.
            if (isShowing) return;
            try {
                windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                fabView = createFabView();
                layoutParams = createLayoutParams();

                // addView throws if the app may not draw overlays; the catch logs the error and
                // leaves isShowing false, so a later show tries again.
                windowManager.addView(fabView, layoutParams);
                isShowing = true;
                setFabState(FabState.IDLE);
                Log.d(TAG, "PTT FAB shown");
            } catch (Exception e) {
                Log.e(TAG, "Failed to show PTT FAB", e);
            }
        });
    }

    /**
     * Hide the PTT FAB overlay.
     */
    public void hide() {
        if (!isShowing) return;

        mainHandler.post(() -> {
            try {
                // The pulse is stopped before removal so that the animator no longer drives the
                // detached view.
                stopPulse();
                if (fabView != null && windowManager != null) {
                    windowManager.removeView(fabView);
                }
                // Only the view is cleared; show creates a new view and new layout params each
                // time.
                fabView = null;
                isShowing = false;
                Log.d(TAG, "PTT FAB hidden");
            } catch (Exception e) {
                Log.e(TAG, "Failed to hide PTT FAB", e);
            }
        });
    }

    private View createFabView() {
        ImageView iv = new ImageView(appContext);
        iv.setImageResource(R.drawable.ptt_idle);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // With 12 dp of padding on each side, the icon fits in the central 32 dp of the 56 dp
        // circle.
        iv.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

        // Make it circular with shadow
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#4CAF50")); // Default green
        iv.setBackground(bg);
        iv.setElevation(dpToPx(6));

        // Press-and-hold to talk + drag to reposition
        iv.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    dragStartParamX = layoutParams.x;
                    dragStartParamY = layoutParams.y;
                    isDragging = false;
                    // Start transmitting immediately on press
                    PttAudioManager.getInstance(appContext).startTransmit();
                    setFabState(FabState.TRANSMITTING);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - touchStartX;
                    float dy = event.getRawY() - touchStartY;
                    // For example, a finger that moves 8 px right and 12 px up becomes a drag on
                    // the y axis; isDragging then stays true until the next press, so later small
                    // moves still drag.
                    if (Math.abs(dx) > DRAG_THRESHOLD || Math.abs(dy) > DRAG_THRESHOLD) {
                        isDragging = true;
                    }
                    if (isDragging) {
                        // Because gravity is BOTTOM|END, x and y count inward from the right and
                        // bottom edges, so travel is subtracted: with x at 44 px, dragging 30 px
                        // left gives dx = -30 and x = 74, farther from the right edge.
                        layoutParams.x = dragStartParamX - (int) dx;
                        layoutParams.y = dragStartParamY - (int) dy;
                        windowManager.updateViewLayout(fabView, layoutParams);
                    }
                    return true;

                // CANCEL is handled like a release, so transmission stops when the system takes
                // the gesture away.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Stop transmitting
                    PttAudioManager.getInstance(appContext).stopTransmit();
                    setFabState(FabState.IDLE);
                    return true;
            }
            return false;
        });

        return iv;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        int size = dpToPx(FAB_SIZE_DP);

        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; TYPE_PHONE is used on
        // older releases.
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size,
                size,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );

        // Position at bottom-right corner
        params.gravity = Gravity.BOTTOM | Gravity.END;
        // Places the button 16 dp in from the right edge and 80 dp up from the bottom, measured
        // from the BOTTOM|END corner.
        params.x = dpToPx(16);
        params.y = dpToPx(80);

        return params;
    }

    private void setFabState(FabState state) {
        if (fabView == null) return;

        // The cast holds because createFabView always gives the view a GradientDrawable
        // background.
        GradientDrawable bg = (GradientDrawable) fabView.getBackground();

        // Stop any existing animation
        stopPulse();

        switch (state) {
            case IDLE:
                bg.setColor(Color.parseColor("#4CAF50")); // Green
                break;
            case TRANSMITTING:
                bg.setColor(Color.parseColor("#F44336")); // Red
                startPulse();
                break;
            case RECEIVING:
                bg.setColor(Color.parseColor("#2196F3")); // Blue
                startPulse();
                break;
        }
    }

    private void startPulse() {
        if (fabView == null) return;

        // Fades alpha from 1 to 0.5 over 500 ms and back again, repeating until cancelled.
        pulseAnimator = ObjectAnimator.ofFloat(fabView, "alpha", 1f, 0.5f);
        pulseAnimator.setDuration(500);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        if (fabView != null) {
            // Cancelling leaves alpha at whatever value it had reached, so it is reset to fully
            // opaque.
            fabView.setAlpha(1f);
        }
    }

    private int dpToPx(int dp) {
        float density = appContext.getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel; at density 2.75, 56 dp gives 154 px and 12 dp gives 33 px.
        return Math.round(dp * density);
    }
}
