/*
 * Runs push-to-talk end to end against the stub server. Peer, a bare OkHttp WebSocket client,
 * signs in as a second device, subscribes to one channel and records every text and binary message
 * it is sent. Setup fixes the device ID, grants the microphone permission, feeds the recorder a
 * constant byte pattern at a steady pace and copies everything written to any AudioTrack into
 * played. Each test has this device talk by one route (soft button, hardware key, broadcast or
 * overlay), or has the peer talk. It then checks the peer's messages, the played bytes and the
 * status labels.
 */
package com.zalnezo.scanner.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ServerTestBase;
import com.zalnezo.scanner.ToolLauncherActivity;
import com.zalnezo.scanner.tools.PttSettingsActivity;
import com.zalnezo.scanner.tools.PutAwayActivity;
import com.zalnezo.stubs.WarehouseServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/** Push-to-talk between this device (dana) and a second device (sam) through the replacement's hub. */
public class PttTest extends ServerTestBase {

    /** What the microphone hears: a steady pattern, about one 20 ms read at a time. */
    private static final byte MIC = 0x2a;
    /**
     * Collects every byte written to an AudioTrack. Every read and write locks the stream itself,
     * because the listener and the test's checks can run on different threads.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, data, format) -> { synchronized (played) { played.write(data, 0, data.length); } };
    private Peer sam;
    private ActivityController<ToolLauncherActivity> launcherScreen;

    @Before
    public void setUpDevice() {
        Application app = (Application) context;
        // A fixed ANDROID_ID gives this device the ID the peer later reads in its join messages.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dana-tc52");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // The pause paces reads like a live microphone, one buffer per 20 ms. An interrupt
                // ends the read with zero bytes instead of an exception.
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                Arrays.fill(buf, offset, offset + size, MIC);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDownDevice() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        // Closes the peer with the normal-closure code 1000. Tests that never create a peer leave
        // the field null.
        if (sam != null) sam.socket.close(1000, null);
    }

    @Test
    public void signInConnectsSubscribesAndStartsTheService() throws Exception {
        // The peer subscribes first, so it is already on the channel when this device's subscribe
        // arrives and the hub reports the join.
        sam = Peer.join(server.apiUrl(), "warehouse", true, true);
        ToolLauncherActivity launcher = startLauncher();

        // The hub tells sam a device sharing "warehouse" joined: dana's subscribe arrived.
        JSONObject join = sam.take("join");
        assertEquals("dana-tc52", join.getString("deviceId"));
        assertEquals("Dana Reyes", join.getString("userName"));
        assertEquals("L:3 B:1", text(launcher, R.id.launcherPttChannelBadge));

        // Robolectric only records the start request, so the service is built and started by hand
        // from that intent to inspect its foreground notification.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(PttService.class.getName(), started.getComponent().getClassName());
        PttService service = Robolectric.buildService(PttService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertTrue(shadowOf(shown).getContentText().toString().startsWith("PTT Active"));
    }

    @Test
    public void serviceRestartedAloneConnectsFromSavedSignIn() throws Exception {
        sam = Peer.join(server.apiUrl(), "warehouse", true, true);
        signIn();
        // No launcher is opened here: a saved sign-in and the service alone must be enough for the
        // manager to connect and subscribe.
        Robolectric.buildService(PttService.class).create().startCommand(0, 1);

        JSONObject join = sam.take("join");
        assertEquals("dana-tc52", join.getString("deviceId"));
        assertEquals("Dana Reyes", join.getString("userName"));
        assertTrue(PttAudioManager.getInstance(context).isConnected());
    }

    @Test
    public void channelChangesAreSavedSentAndKept() throws Exception {
        // The peer listens on management without broadcasting there. The unchecked listen switch
        // below shows that this device starts without management.
        sam = Peer.join(server.apiUrl(), "management", true, false);
        ToolLauncherActivity launcher = startLauncher();

        launcher.findViewById(R.id.launcherPttBar).performClick();
        // Index 3 of the dialog's channel list is the Management row.
        Row management = row(ShadowDialog.getLatestDialog().findViewById(R.id.channelListContainer), 3);
        assertEquals("Management", management.name.getText().toString());
        assertFalse(management.listen.isChecked());
        // Turning broadcast on for a channel that was not listened to also turns listen on.
        management.broadcast.performClick();
        assertTrue("broadcast implies listen", management.listen.isChecked());
        assertEquals("L:4 B:2", text(launcher, R.id.launcherPttChannelBadge));

        // The hub now routes dana's talk to sam over "management".
        softButton(launcher).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals("management", sam.take("ptt_start").getString("channel"));
        softButton(launcher).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        sam.take("ptt_end");

        // The PTT screen (tool 5) lists the same switches; its strip opens the same dialog.
        PttSettingsActivity screen = Robolectric.buildActivity(PttSettingsActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.pttChannelList);
        // The screen lists five rows in the same order as the dialog, so index 3 is still
        // Management and shows the broadcast change made from the launcher.
        assertEquals(5, list.getChildCount());
        assertTrue(row(list, 3).broadcast.isChecked());
        screen.findViewById(R.id.statusStrip).performClick();
        Row warehouse = row(ShadowDialog.getLatestDialog().findViewById(R.id.channelListContainer), 0);
        // Switching listen off on warehouse also clears its broadcast switch.
        warehouse.listen.performClick();
        assertFalse("no listen, no broadcast", warehouse.broadcast.isChecked());

        // Both changes, made from two different screens, must survive the manager being rebuilt.
        restartApp();
        PttAudioManager restarted = PttAudioManager.getInstance(context);
        assertTrue(restarted.isBroadcasting("management") && restarted.isListening("management"));
        assertFalse(restarted.isListening("warehouse") || restarted.isBroadcasting("warehouse"));
    }

    @Test
    public void settingsScreenFollowsDisconnectAndConnect() {
        startLauncher();
        // The launcher is paused so that the settings screen is the one in front once it is built.
        launcherScreen.pause();
        PttSettingsActivity screen = Robolectric.buildActivity(PttSettingsActivity.class).setup().get();
        View button = screen.findViewById(R.id.pttConnectButton);

        // Each click flips the connection. The label is waited for rather than read at once, and
        // the button then offers the opposite action.
        button.performClick();
        await(() -> "Disconnected".equals(text(screen, R.id.pttConnectionText)));
        assertEquals("Connect", text(screen, R.id.pttConnectButton));
        button.performClick();
        await(() -> "Connected".equals(text(screen, R.id.pttConnectionText)));
        assertEquals("Disconnect", text(screen, R.id.pttConnectButton));
    }

    @Test
    public void holdingTheSoftButtonTalksToAnotherDevice() throws Exception {
        sam = Peer.join(server.apiUrl(), "warehouse", true, false);
        ToolLauncherActivity launcher = startLauncher();
        sam.take("join");
        View fab = softButton(launcher);

        fab.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        JSONObject start = sam.take("ptt_start");
        assertEquals("Dana Reyes", start.getString("userName"));
        assertEquals("warehouse", start.getString("channel"));
        // Waits for at least three binary frames at the peer. The first starts with byte 1 and
        // ends with the microphone pattern, so the recorded bytes travel after a one-byte header.
        await(() -> sam.frames.size() >= 3);
        byte[] frame = sam.frames.get(0);
        assertEquals(1, frame[0]);
        assertEquals(MIC, frame[frame.length - 1]);
        assertEquals("TX", text(launcher, R.id.statusPttLabel));

        fab.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        sam.take("ptt_end");
        // The label is waited for because it only returns to PTT once the end of the talk has been
        // handled.
        await(() -> "PTT".equals(text(launcher, R.id.statusPttLabel)));
        assertEquals("PTT Ready", text(launcher, R.id.launcherPttText));
    }

    @Test
    public void hardwareKeysAndZebraBroadcastsTalk() throws Exception {
        sam = Peer.join(server.apiUrl(), "warehouse", true, false);
        ToolLauncherActivity launcher = startLauncher();
        sam.take("join");

        // The L2 key pressed on the launcher is a talk key: its down event starts the talk and its
        // up event ends it.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
        sam.take("ptt_start");
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2));
        sam.take("ptt_end");

        // On a tool screen the R2 button arrives as Zebra's broadcast (manifest receiver -> PTT_EVENT).
        launcherScreen.pause();
        PutAwayActivity tool = Robolectric.buildActivity(PutAwayActivity.class).setup().get();
        // A key_action of 0 starts the talk and 1 ends it, as the peer's start and end messages
        // show.
        context.sendBroadcast(new Intent(PttBroadcastReceiver.ACTION_PTT_R2).putExtra("key_action", 0));
        sam.take("ptt_start");
        await(() -> "TX".equals(text(tool, R.id.statusPttLabel)));
        context.sendBroadcast(new Intent(PttBroadcastReceiver.ACTION_PTT_R2).putExtra("key_action", 1));
        sam.take("ptt_end");
        await(() -> "PTT".equals(text(tool, R.id.statusPttLabel)));
    }

    @Test
    public void aFailingMicrophoneEndsTheTalk() throws Exception {
        sam = Peer.join(server.apiUrl(), "warehouse", true, false);
        ToolLauncherActivity launcher = startLauncher();
        sam.take("join");
        // From here on every microphone read throws, replacing the source set in setup.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                throw new IllegalStateException("microphone lost");
            }
        });

        softButton(launcher).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // The talk still starts, then ends by itself once recording fails, and the failure's
        // message reaches the user in a toast.
        sam.take("ptt_start");
        sam.take("ptt_end");
        await(() -> "PTT".equals(text(launcher, R.id.statusPttLabel)));
        assertEquals("PTT: Recording error: microphone lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDroppedConnectionReconnectsWithANewSpeakerAndReleasesTheOld() throws Exception {
        startLauncher();
        // The manager's private audioTrack and the stub server's hub are reached by reflection.
        // Closing every hub connection drops this device's socket from the server side.
        PttAudioManager manager = PttAudioManager.getInstance(context);
        Field track = PttAudioManager.class.getDeclaredField("audioTrack");
        track.setAccessible(true);
        AudioTrack first = (AudioTrack) track.get(manager);
        Field hub = WarehouseServer.class.getDeclaredField("hub");
        hub.setAccessible(true);
        Method closeAll = hub.getType().getDeclaredMethod("closeAll");
        closeAll.setAccessible(true);
        closeAll.invoke(hub.get(server));

        // The loss is seen first. The main looper's clock is then moved one second ahead, so
        // delayed work posted there can run before the wait for the reconnect.
        await(() -> !manager.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(manager::isConnected);
        // The reconnect builds a new AudioTrack and releases the old one, which then reports the
        // uninitialized state.
        assertNotSame(first, track.get(manager));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
    }

    @Test
    public void talkIsRefusedWithoutABroadcastChannel() throws Exception {
        sam = Peer.join(server.apiUrl(), "warehouse", true, false);
        ToolLauncherActivity launcher = startLauncher();
        sam.take("join");
        // Warehouse stays listened to but is no longer broadcast, so no channel is left to talk
        // on.
        PttAudioManager.getInstance(context).updateChannel("warehouse", true, false);

        softButton(launcher).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("PTT: No broadcast channel selected", ShadowToast.getTextOfLatestToast());
        assertFalse(PttAudioManager.getInstance(context).isTransmitting());
        assertEquals("PTT", text(launcher, R.id.statusPttLabel));
        // find does not wait, so this only covers messages that arrived before this point.
        assertNull(sam.find("ptt_start"));
    }

    @Test
    public void anotherDevicesTalkIsPlayedAndShown() throws Exception {
        sam = Peer.join(server.apiUrl(), "warehouse", true, true);
        ToolLauncherActivity launcher = startLauncher();
        sam.take("join");

        // The peer's start message alone switches the status label to RX and puts the peer's
        // device name in the launcher text.
        sam.send("ptt_start");
        await(() -> "RX".equals(text(launcher, R.id.statusPttLabel)));
        assertEquals("Receiving: Sam's radio", text(launcher, R.id.launcherPttText));
        // Each frame is a header byte of 1 followed by 640 PCM bytes, 641 in all. Two frames give
        // 2 × 640 = 1280 played bytes, and the first 640 played must equal the payload, so the
        // header is not played.
        byte[] pcm = new byte[640];
        Arrays.fill(pcm, (byte) 7);
        byte[] frame = new byte[641];
        frame[0] = 1;
        System.arraycopy(pcm, 0, frame, 1, 640);
        sam.socket.send(ByteString.of(frame));
        sam.socket.send(ByteString.of(frame));
        await(() -> { synchronized (played) { return played.size() >= 1280; } });
        synchronized (played) { assertArrayEquals(Arrays.copyOf(played.toByteArray(), 640), pcm); }

        sam.send("ptt_end");
        await(() -> "PTT".equals(text(launcher, R.id.statusPttLabel)));
        assertEquals("PTT Ready", text(launcher, R.id.launcherPttText));
    }

    @Test
    public void launcherShowsTalkAgainAfterATool() {
        ToolLauncherActivity launcher = startLauncher();
        // A tool opens and is closed with back while the launcher is paused. The launcher is then
        // resumed, and its talk button must still work.
        launcherScreen.pause();
        Robolectric.buildActivity(PutAwayActivity.class).setup().get().onBackPressed();
        launcherScreen.resume();

        softButton(launcher).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        await(() -> "TX".equals(text(launcher, R.id.statusPttLabel)));
        softButton(launcher).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        await(() -> "PTT".equals(text(launcher, R.id.statusPttLabel)));
    }

    @Test
    public void overlayButtonTalksWhileShown() throws Exception {
        sam = Peer.join(server.apiUrl(), "warehouse", true, false);
        startLauncher();
        sam.take("join");
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        PttFabManager overlay = PttFabManager.getInstance(context);

        overlay.show();
        // The overlay's window appears asynchronously, so the test waits for an ImageView among
        // the window manager's views.
        await(() -> overlayButton(windows) != null);
        View button = overlayButton(windows);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        sam.take("ptt_start");
        // Placed from the bottom-right corner: a drag right and down brings x and y closer to it.
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = placed.x, y = placed.y;
        // The touch went down at (10, 10) and moves to (70, 50), a drag of 60 by 40, which lowers
        // x by 60 and y by 40.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 70, 50, 0));
        assertEquals(x - 60, placed.x);
        assertEquals(y - 40, placed.y);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        sam.take("ptt_end");

        overlay.hide();
        // Removing the window is waited for in the same way.
        await(() -> overlayButton(windows) == null);
    }

    // ─── helpers ───

    /** Signs dana in and opens the launcher as LoginActivity does, then waits for "PTT Ready". */
    private ToolLauncherActivity startLauncher() {
        signIn();
        // The controller is kept so that tests can pause and resume the launcher later.
        launcherScreen = Robolectric.buildActivity(ToolLauncherActivity.class).setup();
        ToolLauncherActivity launcher = launcherScreen.get();
        await(() -> "PTT Ready".equals(text(launcher, R.id.launcherPttText)));
        return launcher;
    }

    /** A new process: the manager is dropped and built again from saved preferences. */
    private void restartApp() throws Exception {
        // The singleton is released first so its connection and audio objects are freed. It is
        // then nulled so the next getInstance builds a fresh one.
        java.lang.reflect.Field field = PttAudioManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        ((PttAudioManager) field.get(null)).release();
        field.set(null, null);
    }

    /** The one window of its own that is a bare button rather than a screen or dialog. */
    private static View overlayButton(WindowManager windows) {
        // Returns the first ImageView among the tracked windows, or null once none is left.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (v instanceof ImageView) return v;
        }
        return null;
    }

    private static View softButton(Activity activity) {
        // The talk button is taken as the last child of the content view, whatever was added on
        // top of the layout last.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static MotionEvent touch(int action) {
        // A touch at (10, 10) with no meta state. The overlay test measures its drag from this
        // point.
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }

    private static final class Row {
        TextView name;
        Switch listen, broadcast;
    }

    private static Row row(ViewGroup list, int index) {
        // Reads the name and the two switches from the row at the given index of the list.
        View v = list.getChildAt(index);
        Row r = new Row();
        r.name = v.findViewById(R.id.channelName);
        r.listen = v.findViewById(R.id.listenSwitch);
        r.broadcast = v.findViewById(R.id.broadcastSwitch);
        return r;
    }

    /** The second device: a plain WebSocket client of the replacement, signed in as sam. */
    private static final class Peer extends WebSocketListener {
        final List<JSONObject> texts = new CopyOnWriteArrayList<>();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        WebSocket socket;

        static Peer join(String apiUrl, String channel, boolean listen, boolean broadcast) throws Exception {
            // Logs in over HTTP to get a token, then opens the WebSocket at the ws: form of the
            // same URL with that token in the query. It subscribes to one channel with the given
            // listen and broadcast flags, and returns only after the hub answers with a subscribed
            // message.
            OkHttpClient http = new OkHttpClient();
            String login = "{\"email\":\"sam\",\"password\":\"talk5678\"}";
            try (Response r = http.newCall(new Request.Builder().url(apiUrl + "/auth/login")
                    .post(RequestBody.create(login, MediaType.get("application/json"))).build()).execute()) {
                String token = new JSONObject(r.body().string()).getString("token");
                Peer peer = new Peer();
                peer.socket = http.newWebSocket(new Request.Builder()
                        .url(apiUrl.replace("http://", "ws://") + "/ptt/ws?token=" + token).build(), peer);
                JSONObject sub = new JSONObject().put("type", "subscribe").put("deviceId", "sam-radio")
                        .put("deviceName", "Sam's radio").put("userName", "Sam Okafor")
                        .put("channels", new JSONArray().put(new JSONObject().put("id", channel)
                                .put("listen", listen).put("broadcast", broadcast)));
                peer.socket.send(sub.toString());
                peer.take("subscribed");
                return peer;
            }
        }

        void send(String type) throws Exception {
            // Sends a text message of the given type, tagged with the peer's device ID.
            socket.send(new JSONObject().put("type", type).put("deviceId", "sam-radio").toString());
        }

        JSONObject find(String type) {
            // Returns the first recorded message of that type, without waiting or removing it, or
            // null.
            for (JSONObject m : texts) if (type.equals(m.optString("type"))) return m;
            return null;
        }

        /** Waits (running the app's main looper) for the first message of this type and consumes it. */
        JSONObject take(String type) {
            await(() -> find(type) != null);
            JSONObject m = find(type);
            // Removing the message means a second take of the same type waits for a new one.
            texts.remove(m);
            return m;
        }

        @Override public void onMessage(WebSocket ws, String text) {
            // Each text message is parsed and kept as JSON, in arrival order.
            try { texts.add(new JSONObject(text)); } catch (Exception e) { throw new AssertionError(e); }
        }

        @Override public void onMessage(WebSocket ws, ByteString bytes) {
            // Binary messages are kept as raw byte arrays, in arrival order.
            frames.add(bytes.toByteArray());
        }
    }
}
