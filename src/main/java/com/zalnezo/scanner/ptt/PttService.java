/*
 * Runs a foreground service that keeps the PttAudioManager singleton configured and connected
 * while the app is not in view. onCreate posts an idle notification and promotes the service with
 * it, then takes a partial wake lock, registers an internet network callback and attaches a state
 * listener. onStartCommand loads credentials from SharedPreferences if the manager isn't
 * configured yet, then connects it. The listener reposts the one notification with a
 * state-specific channel, text and color. onDestroy reverses the setup through the wakeLock and
 * networkCallback fields and disconnects the manager.
 */
package com.zalnezo.scanner.ptt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalnezo.scanner.R;

/**
 * Foreground service that keeps the PTT connection alive when the app is in the
 * background or the screen is off. Acquires a WakeLock to prevent CPU sleep,
 * registers a network callback for connectivity-driven reconnect, and uses
 * separate notification channels per state (idle/tx/rx).
 */
public class PttService extends Service {

    private static final String TAG = "PttService";
    /**
     * Shared by startForeground and every updateNotification call, so each state change replaces
     * the foreground notification rather than adding a new one.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String PREFS_NAME = "arrow_scanner_prefs";
    private static final String PREF_API_URL = "api_url";
    private static final String PREF_API_TOKEN = "api_token";
    private static final String PREF_USER_DISPLAY_NAME = "user_display_name";
    /**
     * One channel per state lets each carry its own light color, set in
     * createNotificationChannels.
     */
    private static final String CHANNEL_ID_IDLE = "ptt_idle_v2";
    private static final String CHANNEL_ID_TX = "ptt_tx_v2";
    private static final String CHANNEL_ID_RX = "ptt_rx_v2";

    private PowerManager.WakeLock wakeLock;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
        // Built before startForeground so a service started with startForegroundService is
        // promoted in time.
        Notification notification = buildNotification(CHANNEL_ID_IDLE, "PTT Active \u2014 Connecting...", Color.GREEN);
        startForeground(NOTIFICATION_ID, notification);
        acquireWakeLock();
        registerNetworkCallback();
        // Each listener callback reposts the notification under NOTIFICATION_ID, so its text
        // follows connect, transmit, receive and error events.
        registerPttStateListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PttAudioManager ptt = PttAudioManager.getInstance(this);
        // Preferences are read only when nothing has configured the singleton yet, as on a boot
        // start; a configuration already set by the app is kept.
        if (!ptt.isConfigured()) {
            configureFromPrefs(ptt);
        }
        // Checked again because configureFromPrefs returns without configuring when credentials
        // are missing, and then no connect is attempted.
        if (ptt.isConfigured() && !ptt.isConnected()) {
            ptt.connect();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is harmless since it isn't read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each release helper null-checks its field, so these steps do nothing for parts that were
        // never set up.
        releaseWakeLock();
        unregisterNetworkCallback();
        PttAudioManager ptt = PttAudioManager.getInstance(this);
        ptt.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void configureFromPrefs(PttAudioManager ptt) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String apiUrl = prefs.getString(PREF_API_URL, null);
        String apiToken = prefs.getString(PREF_API_TOKEN, null);
        String displayName = prefs.getString(PREF_USER_DISPLAY_NAME, null);
        // Only URL and token are required; a missing display name is passed on as null.
        if (apiUrl == null || apiToken == null) {
            Log.w(TAG, "No saved credentials — cannot configure PTT from boot");
            return;
        }
        // ANDROID_ID serves as the device id and the model string as the device name.
        String deviceId = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceName = Build.MODEL;
        Log.i(TAG, "Configuring PTT from saved preferences (boot start)");
        ptt.configure(apiUrl, apiToken, deviceId, deviceName, displayName);
    }

    private void registerPttStateListener() {
        PttAudioManager ptt = PttAudioManager.getInstance(this);
        ptt.setServiceStateListener(new PttAudioManager.PttStateListener() {
            @Override public void onConnected() {
                updateNotification(CHANNEL_ID_IDLE, "PTT Connected", Color.GREEN);
            }
            @Override public void onDisconnected(String reason) {
                updateNotification(CHANNEL_ID_IDLE, "PTT Disconnected \u2014 Reconnecting...", Color.YELLOW);
            }
            @Override public void onTransmitStart() {
                updateNotification(CHANNEL_ID_TX, "PTT \u2014 TRANSMITTING", Color.RED);
            }
            @Override public void onTransmitEnd() {
                updateNotification(CHANNEL_ID_IDLE, "PTT Connected", Color.GREEN);
            }
            @Override public void onReceiveStart(String fromDevice, String fromUser, String fromChannel) {
                // Prefers the user name, then the device, else no suffix; for example, fromUser ""
                // and fromDevice "d7" give "PTT — Receiving: d7".
                String who = (fromUser != null && !fromUser.isEmpty()) ? ": " + fromUser
                        : (fromDevice != null ? ": " + fromDevice : "");
                updateNotification(CHANNEL_ID_RX, "PTT \u2014 Receiving" + who, Color.BLUE);
            }
            @Override public void onReceiveEnd() {
                updateNotification(CHANNEL_ID_IDLE, "PTT Connected", Color.GREEN);
            }
            @Override public void onError(String error) {
                updateNotification(CHANNEL_ID_IDLE, "PTT Error: " + error, Color.YELLOW);
            }
            @Override public void onChannelsUpdated() {}
        });
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26; below that, buildNotification sets the LED
        // on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Delete old channels; a channel's importance can't be changed once created.
        nm.deleteNotificationChannel("ptt_idle");
        nm.deleteNotificationChannel("ptt_tx");
        nm.deleteNotificationChannel("ptt_rx");
        nm.deleteNotificationChannel("ptt_channel");
        // Sound is set to null and vibration is turned off on every channel, so the frequent state
        // updates stay silent.
        NotificationChannel idle = new NotificationChannel(CHANNEL_ID_IDLE, "PTT Active", NotificationManager.IMPORTANCE_DEFAULT);
        idle.setDescription("Push-to-Talk active connection");
        idle.enableLights(true); idle.setLightColor(Color.GREEN);
        idle.setSound(null, null); idle.enableVibration(false);
        nm.createNotificationChannel(idle);
        NotificationChannel tx = new NotificationChannel(CHANNEL_ID_TX, "PTT Transmitting", NotificationManager.IMPORTANCE_DEFAULT);
        tx.setDescription("Push-to-Talk transmitting");
        tx.enableLights(true); tx.setLightColor(Color.RED);
        tx.setSound(null, null); tx.enableVibration(false);
        nm.createNotificationChannel(tx);
        NotificationChannel rx = new NotificationChannel(CHANNEL_ID_RX, "PTT Receiving", NotificationManager.IMPORTANCE_DEFAULT);
        rx.setDescription("Push-to-Talk receiving audio");
        rx.enableLights(true); rx.setLightColor(Color.BLUE);
        rx.setSound(null, null); rx.enableVibration(false);
        nm.createNotificationChannel(rx);
    }

    private Notification buildNotification(String channelId, String text, int ledColor) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("Arrow Scanner")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_radio)
                .setOngoing(true);
        // On API 26 and later the light color comes from the channel instead. setLights(color,
        // 1000, 0) means 1000 ms on and 0 ms off, so the LED stays steadily lit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setLights(ledColor, 1000, 0);
        }
        return b.build();
    }

    private void updateNotification(String channelId, String text, int ledColor) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting with the same id replaces the current notification, including the channel it
        // appears under.
        nm.notify(NOTIFICATION_ID, buildNotification(channelId, text, ledColor));
    }

    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArrowScanner:PttWakeLock");
        // Acquired without a timeout, so the CPU stays awake until releaseWakeLock runs in
        // onDestroy.
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Releasing a lock that isn't held throws, hence the isHeld check.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // Only onAvailable is handled, so reconnecting is triggered when a network with internet
        // capability appears; losing a network doesn't reach the manager from here.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                PttAudioManager.getInstance(PttService.this).onNetworkAvailable();
            }
        };
        // The callback holds a reference to this service, so it must be unregistered in onDestroy
        // to stop calls into a destroyed service.
        cm.registerNetworkCallback(request, networkCallback);
    }

    private void unregisterNetworkCallback() {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }
}
