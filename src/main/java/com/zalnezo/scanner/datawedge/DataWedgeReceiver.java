package com.zalnezo.scanner.datawedge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcast receiver for handling scan results from DataWedge on Zebra devices.
 * Reads the scanned data from the DataWedge extras and re-broadcasts it locally
 * as com.zalnezo.scanner.BARCODE_SCANNED.
 */
public class DataWedgeReceiver extends BroadcastReceiver {

    private static final String TAG = "DataWedgeReceiver";

    // Extra keys from DataWedge intent
    public static final String EXTRA_DATA_STRING = "com.symbol.datawedge.data_string";
    public static final String EXTRA_LABEL_TYPE = "com.symbol.datawedge.label_type";
    public static final String EXTRA_SOURCE = "com.symbol.datawedge.source";
    public static final String EXTRA_DECODE_DATA = "com.symbol.datawedge.decode_data";

    // Custom action for our local broadcast
    public static final String ACTION_BARCODE_SCANNED = "com.zalnezo.scanner.BARCODE_SCANNED";
    public static final String EXTRA_BARCODE = "barcode";
    public static final String EXTRA_BARCODE_TYPE = "barcode_type";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        Log.d(TAG, "Received intent with action: " + action);

        // Get barcode data from DataWedge intent
        String barcodeData = intent.getStringExtra(EXTRA_DATA_STRING);
        String labelType = intent.getStringExtra(EXTRA_LABEL_TYPE);
        String source = intent.getStringExtra(EXTRA_SOURCE);

        if (barcodeData != null && !barcodeData.isEmpty()) {
            Log.i(TAG, "Scanned barcode: " + barcodeData + " (type: " + labelType + ", source: " + source + ")");

            // Broadcast to local receivers
            Intent localIntent = new Intent(ACTION_BARCODE_SCANNED);
            localIntent.putExtra(EXTRA_BARCODE, barcodeData);
            localIntent.putExtra(EXTRA_BARCODE_TYPE, labelType != null ? labelType : "UNKNOWN");

            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        } else {
            Log.w(TAG, "Received scan with empty barcode data");
        }
    }
}
