/*
 * Provides the shared base for scanning screens: a subclass sets its layout, calls initBase, and
 * receives decoded barcodes through onBarcodeScanned. initBase gets the API client, print manager,
 * vibrator and push-to-talk audio manager, wires the key handler and task manager to that manager,
 * configures the scanner profile, binds the optional header and status-strip views and connects
 * push-to-talk. Push-to-talk input arrives through activity key events, a local broadcast relayed
 * by the service, or an on-screen button on devices judged to lack a side key, and audio state
 * comes back through one listener into updatePttDot. The scan, push-to-talk and task-count
 * receivers are registered only between onResume and onPause, and the audio manager's state
 * listener is saved on pause and restored on resume. Intent extras let a screen run a task and
 * report it finished.
 */
package com.zalnezo.scanner.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ToolLauncherActivity;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.datawedge.DataWedgeConfig;
import com.zalnezo.scanner.print.ZebraPrintManager;
import com.zalnezo.scanner.ptt.PttAudioManager;
import com.zalnezo.scanner.ptt.PttButtonHandler;
import com.zalnezo.scanner.ptt.PttService;
import com.zalnezo.scanner.tasks.TaskManager;
import com.zalnezo.scanner.tasks.TaskQueueActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Base activity for all scanner tool activities.
 * Handles:
 * - Scanner enable on resume
 * - PTT button handling (hardware keys + service broadcasts)
 * - Standard toolbar setup
 * - Navigation to tool launcher
 *
 * Subclasses must implement onBarcodeScanned() to handle scan results.
 */
public abstract class BaseScannerActivity extends AppCompatActivity {

    private static final String TAG = "BaseScannerActivity";

    /**
     * Filled by initBase, not onCreate, so they stay null in any subclass that never calls it; the
     * scan receiver and updatePttDot check vibrator for that reason.
     */
    protected ArrowApiClient apiClient;
    protected ZebraPrintManager printManager;
    protected Vibrator vibrator;

    // PTT
    protected PttAudioManager pttAudioManager;
    protected PttButtonHandler pttHandler;
    private View pttFab; // Soft PTT FAB for devices without a hardware PTT key
    /**
     * Captured from the audio manager in onPause and reinstated in onResume; null before the first
     * pause, in which case onResume leaves the manager's listener as it is.
     */
    private PttAudioManager.PttStateListener pausedStateListener;

    // Unified status strip
    private View statusStrip;
    /**
     * Strip and header views are looked up in initSlimHeader and are null when a layout lacks
     * them, so every use checks for null first.
     */
    private View statusPttDot;
    private TextView statusPttLabel;
    private View statusConnDot;
    private TextView statusConnLabel;

    // Slim header
    private TextView headerToolTitle;
    private TextView headerDropdownArrow;
    private TextView headerTaskBadge;
    private TextView headerUserName;
    private ImageButton headerBackButton;
    private View headerPttDot;
    private View headerStatusDot;

    // Tool switcher
    private ToolSwitcherPopup toolSwitcherPopup;

    // Task management
    private TaskManager taskManager;

    // Whether this tool shows a back button in the header.
    protected boolean showBackButton() {
        // Returning false makes initSlimHeader hide the back button and attach no click handler to
        // it.
        return true;
    }

    // Broadcast receiver for DataWedge scans
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Barcode and symbology come from extras on the local broadcast; a null or empty
            // barcode is dropped without vibrating, while a null barcode type is passed to the
            // subclass as is.
            String barcode = intent.getStringExtra("barcode");
            String barcodeType = intent.getStringExtra("barcode_type");
            if (barcode != null && !barcode.isEmpty()) {
                if (vibrator != null) {
                    // A 100 ms buzz confirms a scan, longer than the 50 ms pulse given when
                    // transmitting starts.
                    vibrator.vibrate(100);
                }
                onBarcodeScanned(barcode, barcodeType);
            }
        }
    };

    // BroadcastReceiver for hardware PTT key events forwarded by PttService.
    private final BroadcastReceiver pttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to -1, which matches neither key action, so such broadcasts
            // are ignored. The receiver dereferences pttAudioManager, so it depends on initBase
            // having run before onResume registers it.
            int keyAction = intent.getIntExtra("key_action", -1);
            if (keyAction == KeyEvent.ACTION_DOWN) {
                pttAudioManager.startTransmit();
            } else if (keyAction == KeyEvent.ACTION_UP) {
                pttAudioManager.stopTransmit();
            }
        }
    };

    // PTT event listener
    private final PttButtonHandler.PttEventListener pttEventListener = new PttButtonHandler.PttEventListener() {
        @Override
        public void onPttPressed() {
            // Press and release only repaint the indicators here; a long press has no effect in
            // this screen.
            updatePttDot(true, false);
        }

        @Override
        public void onPttReleased() {
            updatePttDot(false, false);
        }

        @Override
        public void onPttLongPress() {
        }
    };

    // PTT audio state listener
    private final PttAudioManager.PttStateListener pttStateListener = new PttAudioManager.PttStateListener() {
        @Override
        public void onConnected() {
            // Each callback hops to the main thread with runOnUiThread because view updates must
            // run there, whatever thread the audio manager reports from. Connecting shows the idle
            // state.
            runOnUiThread(() -> updatePttDot(false, false));
        }

        @Override
        public void onDisconnected(String reason) {
            runOnUiThread(() -> {
                // Disconnect paints a grey dot and an off label directly instead of going through
                // updatePttDot. mutate() gives this view its own drawable state, so the tint
                // doesn't spread to other views that share the same resource.
                if (statusPttDot != null) {
                    statusPttDot.setBackgroundResource(R.drawable.ic_circle);
                    statusPttDot.getBackground().mutate().setTint(ContextCompat.getColor(BaseScannerActivity.this, R.color.text_secondary));
                }
                if (statusPttLabel != null) {
                    statusPttLabel.setText("PTT Off");
                    statusPttLabel.setTextColor(ContextCompat.getColor(BaseScannerActivity.this, R.color.text_secondary));
                }
            });
        }

        @Override
        public void onTransmitStart() {
            runOnUiThread(() -> updatePttDot(true, false));
        }

        @Override
        public void onTransmitEnd() {
            runOnUiThread(() -> updatePttDot(false, false));
        }

        @Override
        public void onReceiveStart(String fromDevice, String fromUser, String channel) {
            // Receiving maps to updatePttDot(false, true), the RX state; the sending device, user
            // and channel are not displayed.
            runOnUiThread(() -> updatePttDot(false, true));
        }

        @Override
        public void onReceiveEnd() {
            runOnUiThread(() -> updatePttDot(false, false));
        }

        @Override
        public void onError(String error) {
            // Errors show as a long toast prefixed with PTT.
            runOnUiThread(() -> Toast.makeText(BaseScannerActivity.this, "PTT: " + error, Toast.LENGTH_LONG).show());
        }

        // Channel updates trigger nothing here; the dialog reads the channel list only at the
        // moment it is built.
        @Override
        public void onChannelsUpdated() {
            // Channel list updated from server
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Does nothing beyond the platform call: setup waits for initBase, because the header
        // views exist only once the subclass has set its content view.
        super.onCreate(savedInstanceState);
    }

    /**
     * Call this from subclass onCreate() AFTER setContentView().
     * Initializes managers, PTT, and wires up the slim header.
     */
    protected void initBase() {
        // Order matters: apiClient must exist before initSlimHeader reads its configuration and
        // user name and before connectPtt reads the URL and token, and the audio manager must
        // exist before the handler, task listener and connection use it.
        setupEdgeToEdge();
        apiClient = ArrowApiClient.getInstance(this);
        printManager = ZebraPrintManager.getInstance(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Initialize PTT audio manager
        pttAudioManager = PttAudioManager.getInstance(this);
        // Makes this screen's listener the one that receives audio state; pausedStateListener
        // keeps that choice across switches to other screens.
        pttAudioManager.setStateListener(pttStateListener);

        pttHandler = new PttButtonHandler(this);
        pttHandler.setAudioManager(pttAudioManager);
        pttHandler.setListener(pttEventListener);

        // Initialize task manager and wire to PTT for task event handling
        taskManager = TaskManager.getInstance(this);
        // Task events from the push-to-talk connection are handed to the task manager, whose count
        // the header badge shows.
        pttAudioManager.setTaskEventListener(taskManager);

        // Configure the DataWedge profile
        DataWedgeConfig.configureDataWedge(this);

        // Initialize the slim header
        initSlimHeader();

        // Connect to PTT and start the PTT service
        connectPtt();

        // Devices without a hardware PTT key get a soft FAB as the
        // mic trigger. Others use the keys via onKeyDown.
        if (!hasHardwarePttButton()) {
            // The button is added to the window's content frame, so it floats above whatever
            // layout the subclass set.
            createSoftPttFab();
        }
    }

    /**
     * True on Zebra devices that expose a hardware PTT side key.
     */
    private static boolean hasHardwarePttButton() {
        // Manufacturer names are compared case-insensitively against a fixed list of four; a null
        // manufacturer counts as no match, and such devices get the soft button.
        String manufacturer = Build.MANUFACTURER;
        boolean isZebra = manufacturer != null && (
                manufacturer.equalsIgnoreCase("Zebra Technologies") ||
                manufacturer.equalsIgnoreCase("Zebra") ||
                manufacturer.equalsIgnoreCase("Symbol Technologies") ||
                manufacturer.equalsIgnoreCase("Motorola Solutions"));
        if (!isZebra) return false;

        // ET-series models are treated as having no hardware PTT button.
        String model = Build.MODEL != null ? Build.MODEL.toUpperCase() : "";
        // The model is upper-cased first, so a lower-case prefix matches too; a null model becomes
        // empty and the device is treated as having the key.
        if (model.startsWith("ET")) return false;
        return true;
    }

    /**
     * Creates a floating action button in the bottom-right corner that acts as a
     * push-to-talk mic: press and hold to transmit, release to stop.
     */
    private void createSoftPttFab() {
        // Sizes are given in dp and scaled by the screen density; at density 2.0 the button is 144
        // px square with 32 px padding, sitting 32 px from the end edge and 160 px from the
        // bottom.
        float density = getResources().getDisplayMetrics().density;
        int fabSize = Math.round(72 * density);
        int fabMargin = Math.round(16 * density);
        int bottomOffset = Math.round(80 * density);

        ImageView fab = new ImageView(this);
        fab.setImageResource(R.drawable.ic_radio);
        fab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = Math.round(16 * density);
        fab.setPadding(pad, pad, pad, pad);
        fab.setColorFilter(Color.WHITE);
        fab.setElevation(8 * density);

        // The background must be a GradientDrawable, because updatePttFab casts it to that type to
        // recolor it.
        GradientDrawable circleBg = new GradientDrawable();
        circleBg.setShape(GradientDrawable.OVAL);
        circleBg.setColor(Color.parseColor("#4CAF50")); // green idle
        fab.setBackground(circleBg);

        // Touch drives transmit directly: down starts, up or cancel stops, so a parent taking over
        // the gesture still ends transmission. Returning true on down keeps the rest of the
        // gesture coming to this view; other actions such as moves return false.
        fab.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pttAudioManager.startTransmit();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pttAudioManager.stopTransmit();
                    return true;
            }
            return false;
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fabSize, fabSize);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(0, 0, fabMargin, bottomOffset);

        // The content frame is a FrameLayout, which is why FrameLayout params with gravity are
        // used.
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(fab, params);
        this.pttFab = fab;
    }

    private void updatePttFab(boolean transmitting, boolean receiving) {
        // Does nothing on devices with a hardware key, where no button was made. Transmitting wins
        // over receiving, so (true, true) paints red.
        if (pttFab == null) return;
        GradientDrawable bg = (GradientDrawable) pttFab.getBackground();
        if (transmitting) {
            bg.setColor(Color.parseColor("#F44336")); // red
        } else if (receiving) {
            bg.setColor(Color.parseColor("#2196F3")); // blue
        } else {
            bg.setColor(Color.parseColor("#4CAF50")); // green idle
        }
    }

    /**
     * Enables edge-to-edge layout so content extends behind the status bar,
     * and makes the status bar fully transparent.
     */
    private void setupEdgeToEdge() {
        // Content drawn behind the status bar is pushed down only where applyStatusBarInset is
        // used, which initSlimHeader does for the strip.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Fully transparent status bar
        window.setStatusBarColor(Color.TRANSPARENT);

        // Lay out content behind the status bar
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Apply status bar insets to a view so status bar icons don't overlap content.
     * Typically used with the status strip.
     */
    public static void applyStatusBarInset(View statusStripView) {
        // Top padding is recomputed from the current insets each pass, not added to the old value,
        // so repeated passes don't grow it; a 63 px status bar gives 65 px top padding. Left,
        // right and bottom padding are kept, and the insets are returned unconsumed so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(statusStripView, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            // Add tight padding below the status bar
            v.setPadding(
                    v.getPaddingLeft(),
                    statusBarHeight + 2,
                    v.getPaddingRight(),
                    v.getPaddingBottom());
            return insets;
        });
    }

    /**
     * Wire up the slim header and the unified status strip.
     */
    private void initSlimHeader() {
        // Every header and strip view is optional and null-checked, so a layout may include any
        // subset of them.
        statusStrip = findViewById(R.id.statusStrip);

        // Apply status bar inset to the strip
        if (statusStrip != null) applyStatusBarInset(statusStrip);

        statusPttDot = findViewById(R.id.statusPttDot);
        statusPttLabel = findViewById(R.id.statusPttLabel);

        headerToolTitle = findViewById(R.id.headerToolTitle);
        headerDropdownArrow = findViewById(R.id.headerDropdownArrow);
        headerTaskBadge = findViewById(R.id.headerTaskBadge);
        headerUserName = findViewById(R.id.headerUserName);
        headerBackButton = findViewById(R.id.headerBackButton);
        headerPttDot = findViewById(R.id.headerPttDot);
        headerStatusDot = findViewById(R.id.headerStatusDot);

        statusConnDot = findViewById(R.id.statusConnDot);
        statusConnLabel = findViewById(R.id.statusConnLabel);

        if (headerToolTitle != null) {
            // The popup exists only when the title view does, which is why the arrow's handler
            // checks it for null. Both handlers anchor the popup to the slimHeader container when
            // present, else to the tapped view, and pass getToolIndex().
            headerToolTitle.setText(getToolTitle());
            toolSwitcherPopup = new ToolSwitcherPopup(this);
            View slimHeader = findViewById(R.id.slimHeader);
            headerToolTitle.setOnClickListener(v ->
                    toolSwitcherPopup.show(slimHeader != null ? slimHeader : headerToolTitle, getToolIndex()));
        }
        if (headerDropdownArrow != null) {
            View slimHeader = findViewById(R.id.slimHeader);
            headerDropdownArrow.setOnClickListener(v -> {
                if (toolSwitcherPopup != null) {
                    toolSwitcherPopup.show(slimHeader != null ? slimHeader : headerDropdownArrow, getToolIndex());
                }
            });
        }
        if (headerBackButton != null) {
            if (showBackButton()) {
                headerBackButton.setVisibility(View.VISIBLE);
                headerBackButton.setOnClickListener(v -> navigateToLauncher());
            } else {
                headerBackButton.setVisibility(View.GONE);
            }
        }

        // Connection state here reflects only whether the API client is configured, read once
        // during setup; nothing in this class refreshes it later.
        boolean connected = apiClient.isConfigured();
        if (statusConnDot != null) {
            statusConnDot.setBackgroundResource(R.drawable.ic_circle);
            statusConnDot.getBackground().setTint(ContextCompat.getColor(this,
                    connected ? R.color.status_healthy : R.color.status_error));
        }
        if (statusConnLabel != null) {
            statusConnLabel.setText(connected ? "Connected" : "Offline");
        }
        if (headerUserName != null) {
            // A null display name shows as empty text.
            String userName = apiClient.getUserDisplayName();
            headerUserName.setText(userName != null ? userName : "");
        }

        if (headerTaskBadge != null) {
            // Tapping the badge opens the task queue; its first count is set here, and
            // taskUpdateReceiver and onResume refresh it afterwards.
            headerTaskBadge.setOnClickListener(v ->
                    startActivity(new Intent(this, TaskQueueActivity.class)));
            updateTaskBadge();
        }

        if (statusStrip != null) {
            // Tapping anywhere on the strip opens the channel dialog.
            statusStrip.setOnClickListener(v -> showPttChannelsDialog());
        }
    }

    private void updateTaskBadge() {
        // A positive count shows the number, so 3 shows "3"; zero hides the badge entirely rather
        // than showing "0".
        if (headerTaskBadge == null || taskManager == null) return;
        int count = taskManager.getTaskCount();
        if (count > 0) {
            headerTaskBadge.setVisibility(View.VISIBLE);
            headerTaskBadge.setText(String.valueOf(count));
        } else {
            headerTaskBadge.setVisibility(View.GONE);
        }
    }

    private void connectPtt() {
        // Skip reconnect if already connected
        if (pttAudioManager.isConnected()) {
            // An existing connection is kept, but the service start is still requested; starting a
            // service that is already running only delivers another start command.
            Log.i(TAG, "PTT: Already connected, skipping reconnect");
            startPttService();
            return;
        }

        String apiUrl = apiClient.getApiUrl();
        String token = apiClient.getApiToken();
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceName = Build.MODEL;

        // Without a token nothing is configured or connected and the service is not started.
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "PTT: No auth token, skipping connection");
            return;
        }

        // Request RECORD_AUDIO permission for PTT mic access
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission request is asynchronous and its result is not awaited, so configure
            // and connect go ahead at once; 1001 is the request code the system echoes back to the
            // permission result callback.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
            }
        }

        String displayName = apiClient.getUserDisplayName();
        // Device id is the per-app ANDROID_ID and the device name is the model string; both go to
        // the audio manager with the URL, token and display name before connecting.
        pttAudioManager.configure(apiUrl, token, deviceId, deviceName, displayName);
        pttAudioManager.connect();

        startPttService();
    }

    private void startPttService() {
        Intent intent = new Intent(this, PttService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the service is started through startForegroundService, which obliges it
            // to call startForeground soon after it starts.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void updatePttDot(boolean transmitting, boolean receiving) {
        // Single place that renders push-to-talk state: soft button, strip background, dot
        // drawable and label, in that order, each with the same precedence of transmitting, then
        // receiving, then idle.
        updatePttFab(transmitting, receiving);
        updateStatusStrip(transmitting, receiving);
        if (statusPttDot != null) {
            if (transmitting) {
                statusPttDot.setBackgroundResource(R.drawable.ptt_transmitting);
            } else if (receiving) {
                statusPttDot.setBackgroundResource(R.drawable.ptt_receiving);
            } else {
                statusPttDot.setBackgroundResource(R.drawable.ptt_idle);
            }
        }
        if (statusPttLabel != null) {
            if (transmitting) {
                statusPttLabel.setText("TX");
                statusPttLabel.setTextColor(ContextCompat.getColor(this, R.color.error));
            } else if (receiving) {
                statusPttLabel.setText("RX");
                statusPttLabel.setTextColor(ContextCompat.getColor(this, R.color.info));
            } else {
                statusPttLabel.setText("PTT");
                statusPttLabel.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            }
        }
        // Only the start of transmitting vibrates, for 50 ms; receiving and idle are silent.
        if (transmitting && vibrator != null) {
            vibrator.vibrate(50);
        }
    }

    private void updateStatusStrip(boolean transmitting, boolean receiving) {
        // The strip uses its own strip colors rather than the error and info colors the label
        // uses.
        if (statusStrip == null) return;
        int colorRes;
        if (transmitting) {
            colorRes = R.color.status_strip_transmit;
        } else if (receiving) {
            colorRes = R.color.status_strip_receive;
        } else {
            colorRes = R.color.status_strip_idle;
        }
        statusStrip.setBackgroundColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Called when the unified status strip is tapped.
     * Shows the PTT channels dialog with connection status + broadcast/listen toggles.
     * Subclasses can override to customize behavior.
     */
    protected void showPttChannelsDialog() {
        // Inflated with a null parent because the AlertDialog supplies the container for the view.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ptt_channels, null);

        // Connection status
        View connectionDot = dialogView.findViewById(R.id.connectionDot);
        TextView connectionStatusText = dialogView.findViewById(R.id.connectionStatusText);

        // Connection state is read once; the dot, the text and the neutral button's label and
        // action all use this snapshot, so that button acts on the state as it was when the dialog
        // opened.
        boolean connected = pttAudioManager.isConnected();
        if (connected) {
            connectionDot.setBackgroundResource(R.drawable.ptt_idle);
            connectionStatusText.setText("Connected to PTT");
            connectionStatusText.setTextColor(ContextCompat.getColor(this, R.color.success));
        } else {
            connectionDot.setBackgroundResource(R.drawable.ic_circle);
            connectionDot.getBackground().setTint(ContextCompat.getColor(this, R.color.text_secondary));
            connectionStatusText.setText("Disconnected");
            connectionStatusText.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        // Populate channels
        LinearLayout channelListContainer = dialogView.findViewById(R.id.channelListContainer);

        // One row per channel from the audio manager; with no channels the list stays empty. Each
        // row reads its switch states once, when it is built.
        List<PttAudioManager.ChannelInfo> channels = pttAudioManager.getAvailableChannels();
        for (PttAudioManager.ChannelInfo channel : channels) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_ptt_channel, channelListContainer, false);

            TextView nameText = row.findViewById(R.id.channelName);
            TextView descText = row.findViewById(R.id.channelDescription);
            TextView memberCountText = row.findViewById(R.id.channelMemberCount);
            Switch listenSwitch = row.findViewById(R.id.listenSwitch);
            Switch broadcastSwitch = row.findViewById(R.id.broadcastSwitch);

            nameText.setText(channel.name);
            descText.setText(channel.description);
            // Shows for example "4 online", and nothing when the count is zero or negative.
            memberCountText.setText(channel.memberCount > 0 ? channel.memberCount + " online" : "");

            listenSwitch.setChecked(pttAudioManager.isListening(channel.id));
            broadcastSwitch.setChecked(pttAudioManager.isBroadcasting(channel.id));

            // The switches keep the rule that broadcasting requires listening. Turning listen off
            // while broadcasting also clears broadcast; since setChecked fires the other switch's
            // listener, that nested listener calls updateChannel(id, false, false) first and this
            // one repeats the same call.
            listenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                boolean broadcast = broadcastSwitch.isChecked();
                if (!isChecked && broadcast) {
                    broadcast = false;
                    broadcastSwitch.setChecked(false);
                }
                pttAudioManager.updateChannel(channel.id, isChecked, broadcast);
            });
            // Turning broadcast on while not listening also turns listen on; the nested listen
            // listener sends updateChannel(id, true, true), since broadcast is already checked by
            // then, and this listener sends it again.
            broadcastSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                boolean listen = listenSwitch.isChecked();
                if (isChecked && !listen) {
                    listen = true;
                    listenSwitch.setChecked(true);
                }
                pttAudioManager.updateChannel(channel.id, listen, isChecked);
            });

            channelListContainer.addView(row);
        }

        new AlertDialog.Builder(this)
                .setTitle("PTT Channels")
                .setView(dialogView)
                .setPositiveButton("Done", null)
                .setNeutralButton(connected ? "Disconnect" : "Connect", (dialog, which) -> {
                    // Connect reuses connectPtt, so with no token it logs a warning and stays
                    // disconnected.
                    if (connected) {
                        pttAudioManager.disconnect();
                    } else {
                        connectPtt();
                    }
                })
                .show();
    }

    /**
     * Navigate back to the tool launcher screen
     */
    protected void navigateToLauncher() {
        // CLEAR_TOP with SINGLE_TOP brings an existing launcher in the task forward and closes the
        // activities above it instead of stacking a new one; finish() closes this screen as well.
        Intent intent = new Intent(this, ToolLauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Intercept hardware PTT key events.
     * PTT keys are handled by the PttService key event filter,
     * but this also catches events forwarded to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the handler claims are consumed and the rest fall through to default handling;
        // before initBase the handler is null, so every key falls through.
        if (pttHandler != null && pttHandler.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (pttHandler != null && pttHandler.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Override back gesture/button to go to launcher
     */
    @Override
    public void onBackPressed() {
        // Go to launcher instead of finishing
        navigateToLauncher();
    }

    @Override
    protected void onResume() {
        // Receivers are registered here and removed in onPause, so scans, relayed key events and
        // task updates reach only the visible screen.
        super.onResume();
        // Register broadcast receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver,
                new IntentFilter("com.zalnezo.scanner.BARCODE_SCANNED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pttReceiver,
                new IntentFilter("com.zalnezo.scanner.PTT_EVENT"));
        if (pttHandler != null) pttHandler.registerReceiver();
        // A screen opened meanwhile took the manager's single state listener. The one this screen
        // had when it was paused, the base's or its own, is set again.
        if (pausedStateListener != null) pttAudioManager.setStateListener(pausedStateListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(taskUpdateReceiver,
                new IntentFilter("com.zalnezo.scanner.TASKS_UPDATED"));
        // Enable scanner when this activity is visible
        DataWedgeConfig.setScannerEnabled(this, true);
        // Refreshing after registering picks up task changes that were broadcast while this screen
        // was paused.
        updateTaskBadge();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pttReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taskUpdateReceiver);
        if (pttHandler != null) pttHandler.unregisterReceiver();
        // Saves whichever listener is current at pause, the base's or a subclass's, for onResume
        // to set again.
        if (pttAudioManager != null) pausedStateListener = pttAudioManager.getStateListener();
    }

    /**
     * Called when a barcode/QR code is scanned via DataWedge.
     * Subclasses MUST implement this to handle scan results.
     *
     * @param data        The full scan data
     * @param symbology   The barcode type
     */
    protected abstract void onBarcodeScanned(String data, String symbology);

    /**
     * Get the tool title for the header
     */
    protected abstract String getToolTitle();

    /**
     * @return this tool's index in the tool switcher.
     */
    protected abstract int getToolIndex();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands this screen's own listener object back to the audio manager on teardown; the
        // receivers were already removed in onPause.
        if (pttAudioManager != null) pttAudioManager.clearStateListener(pttStateListener);
    }

    /**
     * Helper to read a file into byte array
     */
    protected byte[] readFileBytes(File file) throws IOException {
        // Copies the file in 8192-byte chunks until read returns -1; a 20000-byte file typically
        // takes reads of 8192, 8192 and 3616 bytes, and an empty file gives a zero-length array.
        // Both streams are closed in finally with close errors ignored, while open and read errors
        // propagate as IOException.
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } finally {
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
            if (bos != null) try { bos.close(); } catch (Exception ignored) {}
        }
    }

    // ==================== Task-Driven Workflow Support ====================

    private final BroadcastReceiver taskUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only refreshes the badge count; it is registered in onResume for the TASKS_UPDATED
            // action.
            updateTaskBadge();
        }
    };

    /**
     * Task ID this activity was launched with, or null.
     */
    protected String getArrowTaskId() {
        // Null when the screen was not opened for a task; isTaskDriven and completeCurrentTask
        // both key off this value.
        return getIntent().getStringExtra("task_id");
    }

    /**
     * Get the reference type for task-driven actions.
     */
    protected String getTaskReferenceType() {
        // Read from the launching intent's extras and null when absent; it is not checked against
        // the task id.
        return getIntent().getStringExtra("reference_type");
    }

    /**
     * Get the reference ID from the task.
     */
    protected String getTaskReferenceId() {
        return getIntent().getStringExtra("reference_id");
    }

    /**
     * Check if this activity was launched from a task.
     */
    protected boolean isTaskDriven() {
        // Depends only on the task_id extra; the reference extras are not required.
        return getArrowTaskId() != null;
    }

    /**
     * Mark the current task as completed on the server and remove from local queue.
     * Called at the end of the scanning workflow.
     */
    protected void completeCurrentTask() {
        // Without a task id this does nothing. The task is removed from the local queue before the
        // server call, and the server result is only logged, so a failed call leaves the local
        // removal in place.
        String taskId = getArrowTaskId();
        if (taskId == null) return;

        // Remove from local queue
        if (taskManager != null) {
            taskManager.removeTask(taskId);
        }

        // Tell server the task is done
        apiClient.completeTask(taskId, new ArrowApiClient.ApiCallback<ApiModels.WarehouseTask>() {
            @Override
            public void onSuccess(ApiModels.WarehouseTask result) {
                Log.i(TAG, "Task completed: " + taskId);
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "Failed to complete task " + taskId + ": " + message);
            }
        });
    }
}
