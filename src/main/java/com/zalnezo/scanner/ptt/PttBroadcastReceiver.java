package com.zalnezo.scanner.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcast receiver for handling PTT button events from Zebra devices.
 * Handles com.symbol.button.L2 and com.symbol.button.R2 intents
 * which fire when the PTT buttons are pressed.
 */
public class PttBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PttBroadcastReceiver";

    // Intent actions for PTT buttons
    public static final String ACTION_PTT_L2 = "com.symbol.button.L2";
    public static final String ACTION_PTT_R2 = "com.symbol.button.R2";

    // Custom action for our local broadcast
    public static final String ACTION_PTT_EVENT = "com.zalnezo.scanner.PTT_EVENT";
    public static final String EXTRA_PTT_BUTTON = "ptt_button";
    public static final String EXTRA_KEY_ACTION = "key_action";

    // Button identifiers
    public static final String BUTTON_LEFT = "L2";
    public static final String BUTTON_RIGHT = "R2";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        Log.d(TAG, "Received PTT broadcast: " + action);

        String buttonId = null;
        if (ACTION_PTT_L2.equals(action)) {
            buttonId = BUTTON_LEFT;
        } else if (ACTION_PTT_R2.equals(action)) {
            buttonId = BUTTON_RIGHT;
        }

        if (buttonId != null) {
            int keyAction = intent.getIntExtra(EXTRA_KEY_ACTION, -1);
            Log.i(TAG, "PTT button " + buttonId + " event, key_action=" + keyAction);

            // Broadcast locally so in-app components can handle it
            Intent localIntent = new Intent(ACTION_PTT_EVENT);
            localIntent.putExtra(EXTRA_PTT_BUTTON, buttonId);
            localIntent.putExtra(EXTRA_KEY_ACTION, keyAction);
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        }
    }
}
