package com.zalnezo.scanner.datawedge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Sets up the DataWedge profile for this app on Zebra devices through the DataWedge intent API.
 * Scans are sent as broadcast intents (handled by DataWedgeReceiver) instead of keystrokes.
 */
public class DataWedgeConfig {

    private static final String TAG = "DataWedgeConfig";

    // DataWedge API
    private static final String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";
    private static final String EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";
    private static final String EXTRA_SCANNER_INPUT_PLUGIN = "com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN";

    // Action of the scan broadcasts DataWedge sends to DataWedgeReceiver
    private static final String ACTION_SCAN = "com.zalnezo.scanner.SCAN";

    /**
     * Creates the profile if it does not exist yet and (re)applies its settings, so it is safe to
     * call every time an activity starts.
     */
    public static void configureDataWedge(Context context) {
        String packageName = context.getPackageName();

        Bundle profile = new Bundle();
        profile.putString("PROFILE_NAME", packageName);
        profile.putString("PROFILE_ENABLED", "true");
        profile.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        Bundle app = new Bundle();
        app.putString("PACKAGE_NAME", packageName);
        app.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        profile.putParcelableArray("APP_LIST", new Bundle[]{app});

        Bundle barcodeParams = new Bundle();
        barcodeParams.putString("scanner_input_enabled", "true");

        Bundle intentParams = new Bundle();
        intentParams.putString("intent_output_enabled", "true");
        intentParams.putString("intent_action", ACTION_SCAN);
        intentParams.putString("intent_delivery", "2"); // 2 = broadcast

        Bundle keystrokeParams = new Bundle();
        keystrokeParams.putString("keystroke_output_enabled", "false");

        ArrayList<Bundle> plugins = new ArrayList<>();
        plugins.add(plugin("BARCODE", barcodeParams));
        plugins.add(plugin("INTENT", intentParams));
        plugins.add(plugin("KEYSTROKE", keystrokeParams));
        profile.putParcelableArrayList("PLUGIN_CONFIG", plugins);

        Intent intent = new Intent(ACTION_DATAWEDGE);
        intent.putExtra(EXTRA_SET_CONFIG, profile);
        context.sendBroadcast(intent);
        Log.d(TAG, "DataWedge profile configured: " + packageName);
    }

    /**
     * Enables or disables the scanner for the active profile.
     */
    public static void setScannerEnabled(Context context, boolean enabled) {
        Intent intent = new Intent(ACTION_DATAWEDGE);
        intent.putExtra(EXTRA_SCANNER_INPUT_PLUGIN, enabled ? "ENABLE_PLUGIN" : "DISABLE_PLUGIN");
        context.sendBroadcast(intent);
        Log.d(TAG, "Scanner " + (enabled ? "enabled" : "disabled"));
    }

    private static Bundle plugin(String name, Bundle params) {
        Bundle plugin = new Bundle();
        plugin.putString("PLUGIN_NAME", name);
        plugin.putString("RESET_CONFIG", "true");
        plugin.putBundle("PARAM_LIST", params);
        return plugin;
    }
}
