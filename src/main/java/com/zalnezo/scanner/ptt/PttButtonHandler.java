package com.zalnezo.scanner.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Handles Push-to-Talk button events on Zebra devices.
 * The devices have L2 (left) and R2 (right) PTT buttons:
 * press to start, release to stop.
 */
public class PttButtonHandler {

    private static final String TAG = "PttButtonHandler";

    // PTT button keycodes
    public static final int KEYCODE_PTT_LEFT = KeyEvent.KEYCODE_BUTTON_L2;  // 104
    public static final int KEYCODE_PTT_RIGHT = KeyEvent.KEYCODE_BUTTON_R2; // 105

    // Alternative: Intent actions that Zebra devices can broadcast
    public static final String ACTION_PTT_LEFT = "com.symbol.button.L2";
    public static final String ACTION_PTT_RIGHT = "com.symbol.button.R2";

    private final Context context;
    private BroadcastReceiver rkesReceiver;
    private PttEventListener listener;
    private boolean isRegistered = false;
    private boolean isPttHeld = false;
    private PttAudioManager audioManager;

    public interface PttEventListener {
        /**
         * Called when PTT button is pressed (start talking)
         */
        void onPttPressed();

        /**
         * Called when PTT button is released (stop talking)
         */
        void onPttReleased();

        /**
         * Called on long press if needed
         */
        void onPttLongPress();
    }

    public PttButtonHandler(Context context) {
        this.context = context;
    }

    public void setListener(PttEventListener listener) {
        this.listener = listener;
    }

    public void setAudioManager(PttAudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * Register broadcast receiver for Zebra RKES PTT button events.
     */
    public void registerReceiver() {
        if (isRegistered) return;

        rkesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "RKES broadcast received: " + action);

                if (ACTION_PTT_LEFT.equals(action) || ACTION_PTT_RIGHT.equals(action)) {
                    // Get key state from intent extras if available
                    int keyState = intent.getIntExtra(PttBroadcastReceiver.EXTRA_KEY_ACTION, 0);

                    if (keyState == 0 /* KEY_ACTION_DOWN */) {
                        handlePttPress();
                    } else if (keyState == 1 /* KEY_ACTION_UP */) {
                        handlePttRelease();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PTT_LEFT);
        filter.addAction(ACTION_PTT_RIGHT);

        context.registerReceiver(rkesReceiver, filter);
        isRegistered = true;
        Log.d(TAG, "RKES receiver registered");
    }

    /**
     * Unregister broadcast receiver.
     */
    public void unregisterReceiver() {
        if (!isRegistered || rkesReceiver == null) return;

        context.unregisterReceiver(rkesReceiver);
        isRegistered = false;
        Log.d(TAG, "RKES receiver unregistered");
    }

    /**
     * Handle key down events.
     * Returns true if the event was handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KEYCODE_PTT_LEFT || keyCode == KEYCODE_PTT_RIGHT) {
            Log.d(TAG, "PTT key down: " + keyCode + " repeat: " + event.getRepeatCount());

            // Ignore repeat events (key held down)
            if (event.getRepeatCount() == 0) {
                handlePttPress();
            }
            return true;
        }
        return false;
    }

    /**
     * Handle key up events.
     * Returns true if the event was handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KEYCODE_PTT_LEFT || keyCode == KEYCODE_PTT_RIGHT) {
            Log.d(TAG, "PTT key up: " + keyCode);
            handlePttRelease();
            return true;
        }
        return false;
    }

    private void handlePttPress() {
        if (isPttHeld) return; // Prevent duplicate press events

        isPttHeld = true;
        Log.i(TAG, "PTT pressed - starting audio transmission");

        // Start audio transmission
        if (audioManager == null) {
            Log.w(TAG, "PTT: audioManager is null!");
        } else if (!audioManager.isConnected()) {
            Log.w(TAG, "PTT: audioManager not connected!");
        } else {
            Log.i(TAG, "PTT: calling audioManager.startTransmit()");
            audioManager.startTransmit();
        }

        if (listener != null) {
            listener.onPttPressed();
        }
    }

    private void handlePttRelease() {
        if (!isPttHeld) return; // Prevent duplicate release events

        isPttHeld = false;
        Log.i(TAG, "PTT released - stopping audio transmission");

        // Stop audio transmission
        if (audioManager != null && audioManager.isTransmitting()) {
            audioManager.stopTransmit();
        }

        if (listener != null) {
            listener.onPttReleased();
        }
    }

    public boolean isPttHeld() {
        return isPttHeld;
    }

    /**
     * Log adb commands for simulating PTT button events
     */
    public static void logTestInstructions() {
        Log.i(TAG, "=== PTT Button Test Instructions ===");
        Log.i(TAG, "Simulate PTT press: adb shell input keyevent 104");
        Log.i(TAG, "Simulate PTT release: adb shell input keyevent --longpress 104");
        Log.i(TAG, "Simulate PTT via broadcast: adb shell am broadcast -a com.symbol.button.L2 --ei key_action 0");
        Log.i(TAG, "=====================================");
    }
}
