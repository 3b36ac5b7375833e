/*
 * Runs one process-wide push-to-talk client that holds a WebSocket to a server, sends microphone
 * PCM out as binary frames, plays frames received from others, and exchanges JSON control
 * messages. configure must be called before connect. connect opens the socket and an audio track,
 * and the socket's onOpen sends the saved channel subscriptions and starts the ping and status
 * timers. startTransmit sends ptt_start and runs a record loop on a single worker thread until
 * stopTransmit clears the transmitting flag and sends ptt_end. Per-channel listen and broadcast
 * flags live in a synchronized map that is persisted to SharedPreferences and synced to the
 * server, and every listener callback is posted to the main thread.
 */
package com.zalnezo.scanner.ptt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PttAudioManager — audio-only PTT client.
 * Connects to the PTT server via WebSocket and streams 16 kHz PCM audio
 * as binary messages with a one-byte type prefix.
 *
 * Features:
 * - Multi-channel support (listen and broadcast per channel)
 * - JWT authentication
 * - Persistent channel preferences
 */
public class PttAudioManager {
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Multiplies the platform minimum buffer size for both the recorder and the player, giving
     * headroom above the smallest size the device accepts.
     */
    private static final int BUFFER_SIZE_FACTOR = 2;
    private static final int CHANNEL_CONFIG_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_CONFIG_OUT = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Period of the application-level JSON ping, which is separate from the 15 second protocol
     * ping that OkHttp sends on its own per httpClient.
     */
    private static final long PING_INTERVAL_MS = 30000;
    private static final String PREFS_NAME = "ptt_channel_prefs";
    /**
     * Backoff starts here and doubles per scheduled attempt: 1000, 2000, 4000, 8000, 16000, then
     * 30000 ms once the cap below is reached.
     */
    private static final long RECONNECT_INITIAL_DELAY_MS = 1000;
    private static final long RECONNECT_MAX_DELAY_MS = 30000;
    /**
     * 16000 samples per second of 16-bit mono audio is 32000 bytes per second in both directions.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final long STATUS_UPDATE_INTERVAL_MS = 60000;
    private static final String TAG = "PttAudioManager";
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private String authToken;
    /**
     * Maps a channel id to a two-element array where index 0 is listen and index 1 is broadcast.
     * updateChannel removes entries with both flags false, so a missing key means neither. The
     * synchronized wrapper guards single calls, while sendSubscribe locks the map itself to
     * iterate it from the socket thread.
     */
    private final Map<String, boolean[]> channelSubscriptions = Collections.synchronizedMap(new HashMap<>());
    private final Context context;
    private String deviceId;
    private String deviceName;
    /**
     * Runs recordAndStreamAudio. Talk sessions queue here one after another.
     */
    private final ExecutorService executor;
    /**
     * Every listener notification and every reconnect timer goes through this main-thread handler.
     * onNetworkAvailable clears all of its pending posts at once.
     */
    private final Handler mainHandler;
    // Periodic keepalive — keeps connection alive and sends real metrics
    private ScheduledExecutorService pingScheduler;
    /**
     * Kept so stopPingKeepalive can cancel the ping task. statusTask serves the same purpose for
     * the status task.
     */
    private ScheduledFuture<?> pingTask;
    /**
     * Computed once in the constructor from the platform minimum times BUFFER_SIZE_FACTOR. The
     * same holds for recordBufferSize.
     */
    private int playBufferSize;
    private final SharedPreferences prefs;
    private int recordBufferSize;
    private String serverUrl;

    private ScheduledFuture<?> statusTask;
    private PttStateListener stateListener;
    private String userId; // userId claim from the JWT payload
    private String userName;
    private WebSocket webSocket;
    /**
     * Delay for the next automatic reconnect. onOpen and onNetworkAvailable reset it to the
     * initial value, and scheduleReconnect doubles it after each scheduling.
     */
    private long reconnectDelay = RECONNECT_INITIAL_DELAY_MS;
    /**
     * Set by disconnect and cleared by connect. While it is set, scheduleReconnect and any
     * reconnect runnable already queued do nothing.
     */
    private final AtomicBoolean intentionalDisconnect = new AtomicBoolean(false);

    /**
     * Becomes true only in onOpen and false on close, failure or disconnect. Outgoing JSON and
     * audio are dropped while it is false.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * Loop condition of the record loop. While it is true, incoming audio is not played.
     */
    private final AtomicBoolean isTransmitting = new AtomicBoolean(false);
    private final AtomicBoolean isReceiving = new AtomicBoolean(false);
    /**
     * A read timeout of 0 disables it, so a quiet socket with no traffic between talks is not
     * closed by the client.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build();

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static PttAudioManager instance;

    /**
     * Second listener slot, notified next to stateListener for every state event, so that a
     * long-lived component and a screen can both listen.
     */
    private PttStateListener serviceStateListener;

    /**
     * Receives only the task:* server messages, with each call posted to the main thread.
     */
    private TaskEventListener taskEventListener;

    /** Available channels with metadata */
    private final List<ChannelInfo> availableChannels = new ArrayList<>();

    /** Channel info */
    public static class ChannelInfo {
        public String id;
        public String name;
        public String description;
        public int memberCount;

        /**
         * memberCount starts at 0.
         */
        public ChannelInfo(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.memberCount = 0;
        }
    }

    /** Task event listener for receiving task events from the server */
    public interface TaskEventListener {
        /**
         * task is null when the message has no "task" object, because handleTextMessage reads it
         * with optJSONObject.
         */
        void onTaskAssigned(JSONObject task);

        /**
         * taskId is an empty string when the message lacks it, because optString defaults to "".
         */
        void onTaskCancelled(String taskId);

        void onTaskUrgent(JSONObject task);

        /**
         * tasks is null when the message has no "tasks" array.
         */
        void onTasksReprioritized(JSONArray tasks);
    }

    /** Listener interface for PTT events */
    public interface PttStateListener {
        /** Called when channels are updated */
        void onChannelsUpdated();

        /** Called when connected to PTT server */
        void onConnected();

        /** Called when disconnected from PTT server */
        void onDisconnected(String reason);

        /** Called when an error occurs */
        void onError(String error);

        /** Called when someone else stops transmitting */
        void onReceiveEnd();

        /** Called when someone else starts transmitting */
        void onReceiveStart(String from, String fromUser, String channel);

        /** Called when we stop transmitting */
        void onTransmitEnd();

        /** Called when we start transmitting */
        void onTransmitStart();
    }

    /** Get battery level as 0-100 percentage (-1 if unknown) */
    private int getBatteryLevel() {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED intent returns the
        // last battery intent without registering anything. For example, level 45 on scale 50
        // gives round(4500/50) = 90. Callers omit the field when the result is -1.
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    return Math.round((level * 100.0f) / scale);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read battery level", e);
        }
        return -1;
    }

    /** Get device volume as 0-100 percentage (-1 if unknown) */
    private int getVolumeLevel() {
        try {
            // The result is scaled to the voice-call stream's own maximum, so volume 5 of max 7
            // gives round(71.4) = 71. An unreadable value or a max of 0 gives -1.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int vol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            if (max > 0) {
                return Math.round((vol * 100.0f) / max);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read volume level", e);
        }
        return -1;
    }

    /** Check if listening to a channel */
    public boolean isListening(String channelId) {
        // A channel with no entry counts as neither listening nor broadcasting.
        boolean[] sub = channelSubscriptions.get(channelId);
        return sub != null && sub[0];
    }

    /** Check if broadcasting to a channel */
    public boolean isBroadcasting(String channelId) {
        boolean[] sub = channelSubscriptions.get(channelId);
        return sub != null && sub[1];
    }

    /** Set service-level state listener */
    public void setServiceStateListener(PttStateListener listener) {
        this.serviceStateListener = listener;
    }

    /** Set task event listener */
    public void setTaskEventListener(TaskEventListener listener) {
        this.taskEventListener = listener;
    }

    /** Configure the audio manager with server details and JWT token */
    public void configure(
            String serverUrl, String token, String deviceId, String deviceName) {
        // Passes a null userName, which makes subscribe and ptt_start leave that field out.
        configure(serverUrl, token, deviceId, deviceName, null);
    }

    /**
     * Private so that getInstance is the only way in. The context it receives is the application
     * context.
     */
    private PttAudioManager(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        // One thread: a quick second press waits for the previous record loop instead of running
        // a second recorder beside it.
        executor = Executors.newSingleThreadExecutor();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Calculate buffer sizes
        recordBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG_IN, AUDIO_FORMAT) * BUFFER_SIZE_FACTOR;

        // As an example, a platform minimum of 1280 bytes would give a 2560-byte buffer here, and
        // the same arithmetic applies to recordBufferSize.
        playBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG_OUT, AUDIO_FORMAT) * BUFFER_SIZE_FACTOR;

        // Default channels
        availableChannels.add(
                new ChannelInfo("warehouse", "Warehouse", "General warehouse communication"));
        availableChannels.add(
                new ChannelInfo("receiving", "Receiving", "Receiving dock communication"));
        availableChannels.add(
                new ChannelInfo("shipping", "Shipping", "Shipping and fulfillment"));
        availableChannels.add(
                new ChannelInfo("management", "Management", "Managers and supervisors"));
        // Management and emergency are offered but are not among the default subscriptions set in
        // loadChannelPreferences.
        availableChannels.add(new ChannelInfo("emergency", "Emergency", "Emergency broadcasts"));

        // Load saved preferences
        loadChannelPreferences();
    }

    /**
     * Only stores values and opens nothing. connect builds its URL from serverUrl and authToken,
     * so new values take effect on the next connect. userId becomes null when the token cannot be
     * parsed.
     */
    public void configure(
            String serverUrl,
            String token,
            String deviceId,
            String deviceName,
            String userName) {
        this.serverUrl = serverUrl;
        this.authToken = token;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.userName = userName;
        // Extract userId from JWT payload
        this.userId = extractUserIdFromJwt(token);
    }

    /** Get singleton instance */
    public static synchronized PttAudioManager getInstance(Context context) {
        // The synchronized method makes concurrent first calls create only one instance, and the
        // application context keeps no screen alive.
        if (instance == null) {
            instance = new PttAudioManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Parse the JWT payload (base64url) and extract the userId claim.
     * Returns null if the token is not a valid JWT or the claim is missing.
     */
    private String extractUserIdFromJwt(String token) {
        try {
            // Only the middle dot-separated part of the token is read, so fewer than two parts
            // gives null. A null token throws NullPointerException here, which the catch turns
            // into a null result.
            String[] parts = token.split("\\.");
            if (parts.length >= 2) {
                // Base64url decode the payload (part 1)
                byte[] decoded =
                        Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING);
                // Decodes the payload bytes with the platform default charset.
                String payload = new String(decoded);
                JSONObject json = new JSONObject(payload);
                // Passing null as the fallback makes a missing claim return null rather than an
                // empty string.
                return json.optString("userId", null);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not extract userId from JWT", e);
        }
        return null;
    }

    /** Set state listener */
    public void setStateListener(PttStateListener listener) {
        this.stateListener = listener;
    }

    /** Get state listener */
    public PttStateListener getStateListener() {
        return stateListener;
    }

    /** Clears the state listener if it is still this one, as its screen is destroyed. */
    public void clearStateListener(PttStateListener listener) {
        // The reference comparison stops a screen being destroyed after a newer one registered
        // from clearing the newer listener.
        if (stateListener == listener) stateListener = null;
    }

    /** Get available channels */
    public List<ChannelInfo> getAvailableChannels() {
        // Returns the live list, not a copy.
        return availableChannels;
    }

    /** Get channel subscriptions */
    public Map<String, boolean[]> getChannelSubscriptions() {
        // Returns the live map, so a caller that edits the arrays changes state without saving it
        // or telling the server.
        return channelSubscriptions;
    }

    /** Update channel subscription */
    public void updateChannel(String channelId, boolean listen, boolean broadcast) {
        // Turning both flags off deletes the entry. The preference is saved before the server
        // sync, so the choice also persists while offline.
        if (listen || broadcast) {
            channelSubscriptions.put(channelId, new boolean[] {listen, broadcast});
        } else {
            channelSubscriptions.remove(channelId);
        }
        saveChannelPreferences();

        // Sync with server if connected
        if (isConnected.get() && webSocket != null) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "channel_update");
                msg.put("channel", channelId);
                msg.put("listen", listen);
                msg.put("broadcast", broadcast);
                webSocket.send(msg.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Error sending channel update", e);
            }
        }
    }

    /** Get broadcast channels string for display */
    public String getBroadcastChannelNames() {
        // Channel ids missing from availableChannels are skipped, so a custom id added through
        // connect(String) never shows up. With only warehouse broadcasting the result is
        // "Warehouse", with none it is "None", and names follow the map's iteration order.
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, boolean[]> entry : channelSubscriptions.entrySet()) {
            if (entry.getValue()[1]) {
                for (ChannelInfo ch : availableChannels) {
                    if (ch.id.equals(entry.getKey())) {
                        names.add(ch.name);
                        break;
                    }
                }
            }
        }
        return names.isEmpty() ? "None" : String.join(", ", names);
    }

    /** Get listen channels string for display */
    public String getListenChannelNames() {
        // Uses the same lookup as getBroadcastChannelNames, but on the listen flag at index 0.
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, boolean[]> entry : channelSubscriptions.entrySet()) {
            if (entry.getValue()[0]) {
                for (ChannelInfo ch : availableChannels) {
                    if (ch.id.equals(entry.getKey())) {
                        names.add(ch.name);
                        break;
                    }
                }
            }
        }
        return names.isEmpty() ? "None" : String.join(", ", names);
    }

    /**
     * The stored form is like {"warehouse":{"listen":true,"broadcast":false}}. On a JSON error,
     * entries parsed before the error stay in the map, and a missing flag reads as false.
     */
    private void loadChannelPreferences() {
        channelSubscriptions.clear();
        String saved = prefs.getString("subscriptions", null);
        if (saved != null) {
            try {
                JSONObject obj = new JSONObject(saved);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject sub = obj.getJSONObject(key);
                    boolean listen = sub.optBoolean("listen", false);
                    boolean broadcast = sub.optBoolean("broadcast", false);
                    channelSubscriptions.put(key, new boolean[] {listen, broadcast});
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error loading channel prefs", e);
            }
        }

        // Default subscriptions if none saved
        if (channelSubscriptions.isEmpty()) {
            // A saved "{}" also loads as empty, so after a user turns every channel off these
            // three defaults return at the next construction.
            channelSubscriptions.put("warehouse", new boolean[] {true, true});
            channelSubscriptions.put("receiving", new boolean[] {true, false});
            channelSubscriptions.put("shipping", new boolean[] {true, false});
        }
    }

    /**
     * Rewrites the whole map each time. apply stores the value in memory at once and writes it to
     * disk in the background.
     */
    private void saveChannelPreferences() {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, boolean[]> entry : channelSubscriptions.entrySet()) {
                JSONObject sub = new JSONObject();
                sub.put("listen", entry.getValue()[0]);
                sub.put("broadcast", entry.getValue()[1]);
                obj.put(entry.getKey(), sub);
            }
            prefs.edit().putString("subscriptions", obj.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Error saving channel prefs", e);
        }
    }

    /** Connect to PTT server (auto-subscribes to saved channel preferences) */
    public void connect() {
        // Becomes a no-op only after onOpen has set the flag.
        if (isConnected.get()) {
            Log.w(TAG, "Already connected");
            return;
        }

        // isConfigured applies the same test.
        if (serverUrl == null || authToken == null) {
            Log.w(TAG, "Not configured, cannot connect");
            return;
        }

        // Clearing the flag turns automatic reconnects back on after an earlier disconnect.
        intentionalDisconnect.set(false);

        String wsUrl =
                serverUrl.replace("https://", "wss://").replace("http://", "ws://") + "/ptt/ws?token=" + authToken;

        Request request = new Request.Builder().url(wsUrl).build();
        // newWebSocket returns at once, and the listener methods below run later on OkHttp's
        // threads.
        webSocket =
                httpClient.newWebSocket(
                        request,
                        new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {
                                Log.i(TAG, "WebSocket connected");
                                // Must be set before sendSubscribe, because sendJsonMessage drops
                                // anything sent while isConnected is false. Resetting the backoff
                                // here makes the next outage start again from 1000 ms.
                                isConnected.set(true);
                                reconnectDelay = RECONNECT_INITIAL_DELAY_MS;
                                sendSubscribe();
                                // Starts the 30 s ping and 60 s status timers. They are stopped
                                // again in onClosed and onFailure.
                                startPingKeepalive();
                                mainHandler.post(
                                        () -> {
                                            if (stateListener != null) stateListener.onConnected();
                                            if (serviceStateListener != null)
                                                serviceStateListener.onConnected();
                                        });
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, String text) {
                                // Text frames carry JSON control messages.
                                handleTextMessage(text);
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, ByteString bytes) {
                                // Binary frames carry type-prefixed audio.
                                handleBinaryMessage(bytes);
                            }

                            @Override
                            public void onClosing(WebSocket webSocket, int code, String reason) {
                                // Answering the server's close with 1000 completes the close
                                // handshake, which then leads to onClosed.
                                webSocket.close(1000, null);
                            }

                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {
                                Log.i(TAG, "WebSocket closed: " + reason);
                                // The state is cleared before listeners hear of the close, and the
                                // reconnect that follows does nothing when disconnect started the
                                // close.
                                isConnected.set(false);
                                stopPingKeepalive();
                                mainHandler.post(
                                        () -> {
                                            if (stateListener != null)
                                                stateListener.onDisconnected(reason);
                                            if (serviceStateListener != null)
                                                serviceStateListener.onDisconnected(reason);
                                        });
                                // Schedule automatic reconnect
                                scheduleReconnect();
                            }

                            @Override
                            public void onFailure(
                                    WebSocket webSocket, Throwable t, Response response) {
                                // Falls back to the exception's class name for exceptions that
                                // carry no message.
                                String errorMsg =
                                        t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                                Log.e(TAG, "WebSocket error: " + errorMsg, t);
                                // Clears the same state as onClosed, because OkHttp reports a
                                // failed socket only here and not in onClosed.
                                isConnected.set(false);
                                stopPingKeepalive();
                                mainHandler.post(
                                        () -> {
                                            if (stateListener != null)
                                                stateListener.onError("Connection failed: " + errorMsg);
                                            if (serviceStateListener != null)
                                                serviceStateListener.onError(
                                                        "Connection failed: " + errorMsg);
                                        });
                                // Schedule reconnect on failure too
                                scheduleReconnect();
                            }
                        });

        // Runs right after the socket starts, before it opens, and on every reconnect, so each
        // connection gets a fresh playback track.
        initAudioPlayback();
    }

    /** Connect to a specific channel */
    public void connect(String channel) {
        // Listen and broadcast on this channel unless it already has a subscription
        if (!channelSubscriptions.containsKey(channel)) {
            // A new channel gets both listen and broadcast, while an existing entry keeps its
            // flags unchanged.
            channelSubscriptions.put(channel, new boolean[] {true, true});
            saveChannelPreferences();
        }
        connect();
    }

    /** Disconnect from PTT server */
    public void disconnect() {
        // Set first so that the onClosed caused by the close below does not schedule a reconnect.
        // Transmission stops before the close so that ptt_end can still go out.
        intentionalDisconnect.set(true);
        if (isTransmitting.get()) {
            stopTransmit();
        }
        if (webSocket != null) {
            webSocket.close(1000, "User disconnect");
            webSocket = null;
        }
        // Releases the recorder and the playback track.
        releaseAudio();
        isConnected.set(false);
    }

    /** Check if configured */
    public boolean isConfigured() {
        // Has the same requirement that connect and scheduleReconnect check.
        return serverUrl != null && authToken != null;
    }

    /** Schedule a reconnect attempt with exponential backoff */
    private void scheduleReconnect() {
        // The delay is read before it is doubled. The first failure waits 1000 ms, the next 2000
        // ms, and from the sixth on each waits 30000 ms.
        if (intentionalDisconnect.get()) return;
        if (serverUrl == null || authToken == null) return;

        long delay = reconnectDelay;
        Log.i(TAG, "Scheduling reconnect in " + delay + "ms");

        mainHandler.postDelayed(
                () -> {
                    // Rechecked when the timer fires, since a disconnect or a successful open may
                    // have happened during the delay.
                    if (!intentionalDisconnect.get() && !isConnected.get()) {
                        Log.i(TAG, "Auto-reconnecting...");
                        // Drops the reference to the old socket before connect replaces it.
                        webSocket = null; // ensure clean state
                        connect();
                    }
                },
                delay);

        // Increase delay for next attempt (exponential backoff)
        reconnectDelay = Math.min(reconnectDelay * 2, RECONNECT_MAX_DELAY_MS);
    }

    /** Force immediate reconnect when network becomes available */
    public void onNetworkAvailable() {
        // Skips an intentional disconnect or a live connection. Otherwise it retries at once
        // instead of waiting out the current backoff.
        if (intentionalDisconnect.get()) return;
        if (isConnected.get()) return; // already connected

        Log.i(TAG, "Network available \u2014 reconnecting immediately");
        reconnectDelay = RECONNECT_INITIAL_DELAY_MS; // reset backoff
        // A null token removes every pending runnable on mainHandler, which includes queued
        // listener notifications and not only reconnect attempts.
        mainHandler.removeCallbacksAndMessages(null); // cancel pending retries
        mainHandler.post(
                () -> {
                    if (!isConnected.get() && !intentionalDisconnect.get()) {
                        webSocket = null;
                        connect();
                    }
                });
    }

    /** Start transmitting to all broadcast channels */
    public void startTransmit() {
        // The checks run in order: connection, repeat press, microphone permission, then a
        // broadcast channel. Each failure except a repeat press is reported through onError.
        Log.i(TAG, "startTransmit() called, connected=" + isConnected.get());
        if (!isConnected.get()) {
            notifyError("Not connected to PTT server");
            return;
        }
        if (isTransmitting.get()) return;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            notifyError("Microphone permission not granted");
            return;
        }

        // Require at least one channel with broadcast enabled
        boolean hasBroadcast = false;
        for (boolean[] sub : channelSubscriptions.values()) {
            if (sub[1]) {
                hasBroadcast = true;
                break;
            }
        }
        if (!hasBroadcast) {
            notifyError("No broadcast channel selected");
            return;
        }

        // ptt_start is sent over the same socket before any audio frame, so the server sees it
        // first. The flag must be true before the executor task starts, because the loop exits as
        // soon as it is false.
        sendPttStart();
        isTransmitting.set(true);

        mainHandler.post(
                () -> {
                    if (stateListener != null) stateListener.onTransmitStart();
                    if (serviceStateListener != null) serviceStateListener.onTransmitStart();
                });

        // The single-thread executor queues this behind a record loop that is still finishing.
        executor.execute(this::recordAndStreamAudio);
    }

    /** Stop transmitting */
    public void stopTransmit() {
        // Clearing the flag ends the record loop after its current blocking read, and the worker,
        // not this method, stops and releases the recorder.
        if (!isTransmitting.get()) return;

        isTransmitting.set(false);
        sendPttEnd();

        mainHandler.post(
                () -> {
                    if (stateListener != null) stateListener.onTransmitEnd();
                    if (serviceStateListener != null) serviceStateListener.onTransmitEnd();
                });
    }

    /** Check if currently transmitting */
    public boolean isTransmitting() {
        return isTransmitting.get();
    }

    /** Check if connected to server */
    public boolean isConnected() {
        return isConnected.get();
    }

    /**
     * Runs on the executor thread and owns audioRecord for the duration of one talk.
     */
    private void recordAndStreamAudio() {
        try {
            audioRecord =
                    new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            SAMPLE_RATE,
                            CHANNEL_CONFIG_IN,
                            AUDIO_FORMAT,
                            recordBufferSize);

            // Checking the state catches a recorder that was constructed without error but cannot
            // be used.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                notifyError("Failed to initialize microphone");
                audioRecord.release();
                audioRecord = null;
                // Ends the talk (ptt_end, onTransmitEnd) so a later startTransmit is not ignored as
                // already transmitting.
                stopTransmit();
                return;
            }

            audioRecord.startRecording();
            // The read size is a quarter of the record buffer. With a 2560-byte buffer that is 640
            // bytes, which is 320 samples or 20 ms at 32000 bytes per second.
            byte[] buffer = new byte[recordBufferSize / 4];

            // Frames read while the socket is down are discarded, and negative error codes from
            // read are skipped without ending the loop.
            while (isTransmitting.get()) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0 && isConnected.get()) {
                    sendAudioData(buffer, read);
                }
            }

            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        } catch (Exception e) {
            Log.e(TAG, "Error recording audio", e);
            notifyError("Recording error: " + e.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            stopTransmit();
        }
    }

    /**
     * Plays on the voice-call stream in streaming mode, so chunks can be written as they arrive.
     */
    private void initAudioPlayback() {
        // A reconnect replaces the track of the previous connection.
        if (audioTrack != null) audioTrack.release();
        audioTrack =
                new AudioTrack(
                        AudioManager.STREAM_VOICE_CALL,
                        SAMPLE_RATE,
                        CHANNEL_CONFIG_OUT,
                        AUDIO_FORMAT,
                        playBufferSize,
                        AudioTrack.MODE_STREAM);

        // An uninitialized track is kept anyway, and playAudioData then ignores writes to it.
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.play();
        }
    }

    /**
     * Called on the socket thread, so a blocking write holds up the processing of later messages
     * until the track accepts the data.
     */
    private void playAudioData(byte[] audioData) {
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.write(audioData, 0, audioData.length);
        }
    }

    /**
     * Each reference is cleared even if stop or release throws.
     */
    private void releaseAudio() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
            }
            audioRecord = null;
        }

        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
            }
            audioTrack = null;
        }
    }

    /** Send subscribe message with all saved channel preferences + metrics */
    private void sendSubscribe() {
        // Carries identity, current metrics and the full channel list in one message. userName and
        // userId are left out when null, and metrics are left out when they read -1.
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "subscribe");
            msg.put("deviceId", deviceId);
            msg.put("deviceName", deviceName);
            if (userName != null) {
                msg.put("userName", userName);
            }
            if (userId != null) {
                msg.put("userId", userId);
            }

            // Include device metrics
            int battery = getBatteryLevel();
            int volume = getVolumeLevel();
            if (battery >= 0) msg.put("batteryLevel", battery);
            if (volume >= 0) msg.put("volumeLevel", volume);

            // Send all channel subscriptions at once
            JSONArray channels = new JSONArray();
            // Sent from the socket thread while the main thread may change channels.
            synchronized (channelSubscriptions) {
                for (Map.Entry<String, boolean[]> entry : channelSubscriptions.entrySet()) {
                    JSONObject ch = new JSONObject();
                    ch.put("id", entry.getKey());
                    ch.put("listen", entry.getValue()[0]);
                    ch.put("broadcast", entry.getValue()[1]);
                    channels.put(ch);
                }
            }
            msg.put("channels", channels);

            sendJsonMessage(msg);
            // The count is read after sending, outside the lock.
            Log.i(TAG, "Sent subscribe for " + channelSubscriptions.size() + " channels");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating subscribe message", e);
        }
    }

    /** Send a lightweight status update (battery/volume only) - no audio */
    private void sendStatusUpdate() {
        // Carries only deviceId and the metrics, with unknown metrics left out.
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "status_update");
            msg.put("deviceId", deviceId);

            int battery = getBatteryLevel();
            int volume = getVolumeLevel();
            if (battery >= 0) msg.put("batteryLevel", battery);
            if (volume >= 0) msg.put("volumeLevel", volume);

            sendJsonMessage(msg);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating status update", e);
        }
    }

    /**
     * Names no channel, only the sender's identity.
     */
    private void sendPttStart() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "ptt_start");
            msg.put("deviceId", deviceId);
            msg.put("deviceName", deviceName);
            if (userName != null) {
                msg.put("userName", userName);
            }
            sendJsonMessage(msg);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating PTT start message", e);
        }
    }

    /**
     * Carries only deviceId.
     */
    private void sendPttEnd() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "ptt_end");
            msg.put("deviceId", deviceId);
            sendJsonMessage(msg);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating PTT end message", e);
        }
    }

    /**
     * Frame layout is one type byte (1 means audio) followed by the PCM, so a 640-byte read
     * becomes a 641-byte message. The copy is needed because the record loop reuses its buffer for
     * the next read.
     */
    private void sendAudioData(byte[] data, int length) {
        if (webSocket != null && isConnected.get()) {
            // Create binary message with type prefix (1 = audio data)
            byte[] message = new byte[length + 1];
            message[0] = 1; // Audio type
            System.arraycopy(data, 0, message, 1, length);
            webSocket.send(ByteString.of(message));
        }
    }

    /**
     * Messages sent while disconnected are dropped, not queued.
     */
    private void sendJsonMessage(JSONObject msg) {
        if (webSocket != null && isConnected.get()) {
            webSocket.send(msg.toString());
        }
    }

    /**
     * Runs on the socket thread, and listener calls are posted to the main thread. A message
     * without "type" reads as "" and falls to the default branch, while malformed JSON is only
     * logged.
     */
    private void handleTextMessage(String text) {
        try {
            JSONObject msg = new JSONObject(text);
            String type = msg.optString("type");

            switch (type) {
                case "subscribed":
                    Log.i(TAG, "Subscribed to channels");
                    mainHandler.post(
                            () -> {
                                if (stateListener != null) stateListener.onChannelsUpdated();
                                if (serviceStateListener != null)
                                    serviceStateListener.onChannelsUpdated();
                            });
                    break;

                // channel_updated and join trigger the same listener refresh as subscribed.
                case "channel_updated":
                    Log.i(TAG, "Channel updated: " + msg.optString("channel"));
                    mainHandler.post(
                            () -> {
                                if (stateListener != null) stateListener.onChannelsUpdated();
                                if (serviceStateListener != null)
                                    serviceStateListener.onChannelsUpdated();
                            });
                    break;

                case "join":
                    mainHandler.post(
                            () -> {
                                if (stateListener != null) stateListener.onChannelsUpdated();
                                if (serviceStateListener != null)
                                    serviceStateListener.onChannelsUpdated();
                            });
                    break;

                // Missing fields fall back to "Unknown" for the device and "" for the user and
                // channel.
                case "ptt_start":
                    String fromDevice = msg.optString("deviceName", "Unknown");
                    String fromUser = msg.optString("userName", "");
                    String fromChannel = msg.optString("channel", "");
                    isReceiving.set(true);
                    mainHandler.post(
                            () -> {
                                if (stateListener != null)
                                    stateListener.onReceiveStart(
                                            fromDevice, fromUser, fromChannel);
                                if (serviceStateListener != null)
                                    serviceStateListener.onReceiveStart(
                                            fromDevice, fromUser, fromChannel);
                            });
                    break;

                case "ptt_end":
                    isReceiving.set(false);
                    mainHandler.post(
                            () -> {
                                if (stateListener != null) stateListener.onReceiveEnd();
                                if (serviceStateListener != null)
                                    serviceStateListener.onReceiveEnd();
                            });
                    break;

                // Listed explicitly so these messages are not logged as unknown.
                case "member_joined":
                case "member_left":
                    // Membership changes are ignored
                    break;

                // The whole message is captured, and its "task" field is read later on the main
                // thread.
                case "task:assigned":
                    mainHandler.post(
                            () -> {
                                if (taskEventListener != null)
                                    taskEventListener.onTaskAssigned(msg.optJSONObject("task"));
                            });
                    break;

                case "task:urgent":
                    mainHandler.post(
                            () -> {
                                if (taskEventListener != null)
                                    taskEventListener.onTaskUrgent(msg.optJSONObject("task"));
                            });
                    break;

                case "task:reprioritized":
                    mainHandler.post(
                            () -> {
                                if (taskEventListener != null)
                                    taskEventListener.onTasksReprioritized(msg.optJSONArray("tasks"));
                            });
                    break;

                case "task:cancelled":
                    mainHandler.post(
                            () -> {
                                if (taskEventListener != null)
                                    taskEventListener.onTaskCancelled(msg.optString("taskId"));
                            });
                    break;

                default:
                    Log.d(TAG, "Unknown message type: " + type);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing message", e);
        }
    }

    /**
     * Only frames longer than one byte with type byte 1 are played. A 641-byte frame yields 640
     * bytes of PCM, and frames are dropped while this device is transmitting, so incoming speech
     * is not played over its own talk.
     */
    private void handleBinaryMessage(ByteString bytes) {
        byte[] data = bytes.toByteArray();
        if (data.length > 1 && data[0] == 1) { // Audio data
            byte[] audioData = new byte[data.length - 1];
            System.arraycopy(data, 1, audioData, 0, audioData.length);
            if (!isTransmitting.get()) {
                playAudioData(audioData);
            }
        }
    }

    /**
     * Posts the error to both state listeners on the main thread.
     */
    private void notifyError(String error) {
        mainHandler.post(
                () -> {
                    if (stateListener != null) stateListener.onError(error);
                    if (serviceStateListener != null) serviceStateListener.onError(error);
                });
    }

    /**
     * Stops any previous scheduler first, so a reconnect does not leave two sets of timers
     * running. Both tasks share one thread, and at 60 s both the ping and the first status update
     * fire.
     */
    private void startPingKeepalive() {
        stopPingKeepalive();
        pingScheduler = Executors.newSingleThreadScheduledExecutor();

        // Ping every 30s
        pingTask =
                pingScheduler.scheduleAtFixedRate(
                        () -> {
                            if (isConnected.get() && webSocket != null) {
                                try {
                                    JSONObject ping = new JSONObject();
                                    ping.put("type", "ping");
                                    webSocket.send(ping.toString());
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error creating ping", e);
                                }
                            }
                        },
                        PING_INTERVAL_MS,
                        PING_INTERVAL_MS,
                        TimeUnit.MILLISECONDS);

        // Send full status update every 60s with real metrics
        statusTask =
                pingScheduler.scheduleAtFixedRate(
                        () -> {
                            if (isConnected.get() && webSocket != null) {
                                sendStatusUpdate();
                            }
                        },
                        STATUS_UPDATE_INTERVAL_MS,
                        STATUS_UPDATE_INTERVAL_MS,
                        TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a run already in progress finish, and shutdown ends the scheduler's
     * thread. Called from onClosed, onFailure and startPingKeepalive.
     */
    private void stopPingKeepalive() {
        if (pingTask != null) {
            pingTask.cancel(false);
            pingTask = null;
        }
        if (statusTask != null) {
            statusTask.cancel(false);
            statusTask = null;
        }
        if (pingScheduler != null) {
            pingScheduler.shutdown();
            pingScheduler = null;
        }
    }

    /** Clean up resources */
    public void release() {
        // getInstance keeps returning this same instance, and its shut executor accepts no later
        // record task, so release is final for the instance.
        disconnect();
        executor.shutdown();
    }
}
