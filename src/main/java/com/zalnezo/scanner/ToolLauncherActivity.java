/*
 * Home screen that sends the user to login when the API client is not configured, and otherwise
 * shows tasks, push-to-talk (PTT) state and a grid of tools. onCreate wires the shared PTT audio
 * manager, the PTT button handler and the task manager, then builds the views, connects PTT and
 * starts its foreground service. PTT state arrives through pttStateListener, is moved onto the UI
 * thread, and updates the soft button, the header status strip and the launcher PTT card. Three
 * local broadcast receivers run only between onResume and onPause: scans open product lookup, PTT
 * key events start or stop transmitting, and task updates refresh the badge and Up Next cards. Up
 * Next cards and grid cells both open tools by index into the ToolRegistry arrays.
 */
package com.zalnezo.scanner;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.datawedge.DataWedgeConfig;
import com.zalnezo.scanner.print.ZebraPrintManager;
import com.zalnezo.scanner.ptt.PttAudioManager;
import com.zalnezo.scanner.ptt.PttButtonHandler;
import com.zalnezo.scanner.ptt.PttService;
import com.zalnezo.scanner.tasks.TaskManager;
import com.zalnezo.scanner.tasks.TaskQueueActivity;
import com.zalnezo.scanner.tools.ProductLookupActivity;
import com.zalnezo.scanner.ui.BaseScannerActivity;
import com.zalnezo.scanner.ui.ToolRegistry;
import com.zalnezo.scanner.update.UpdateChecker;

import java.util.List;

/**
 * Tool Launcher — Material Design launcher with task queue, PTT status,
 * and tool grid.
 */
public class ToolLauncherActivity extends AppCompatActivity {

    private static final String TAG = "ToolLauncher";

    /**
     * Singleton client that supplies the configured state, API URL, token and user and company
     * names; read in onCreate, initViews, connectPtt and the settings dialog.
     */
    private ArrowApiClient apiClient;
    /**
     * Null-checked before each vibrate call, since getSystemService can return null.
     */
    private Vibrator vibrator;

    // Managers
    private TaskManager taskManager;
    /**
     * Shared instance from getInstance; it stays null when onCreate redirects to login, which is
     * why the key and lifecycle methods check it.
     */
    private PttAudioManager pttAudioManager;
    /**
     * Receives key events forwarded from onKeyDown/onKeyUp and reports press and release to
     * pttEventListener.
     */
    private PttButtonHandler pttHandler;

    // Header
    private TextView headerTaskBadge;

    // Status strip
    private View statusStrip;
    /**
     * The strip's PTT dot and label are redrawn by updateStatusStrip and greyed out by
     * onDisconnected.
     */
    private View statusPttDot;
    private TextView statusPttLabel;
    /**
     * The connection dot and label are set once in initViews and not refreshed afterwards.
     */
    private View statusConnDot;
    private TextView statusConnLabel;

    // Soft PTT button
    private View pttFab;

    // PTT status (small card)
    private View launcherPttDot;
    /**
     * Card text shows TRANSMITTING, the sender while receiving, or the idle connection state.
     */
    private TextView launcherPttText;
    /**
     * Holds the "L:n B:n" listen and broadcast counts built by updatePttChannelBadge.
     */
    private TextView launcherPttChannelBadge;

    // Up Next section
    private View upNextSection;
    /**
     * Rebuilt from scratch by updateUpNextSection; holds at most three compact task cards.
     */
    private LinearLayout upNextCards;
    private TextView upNextMoreLink;
    /**
     * Hidden together with the Up Next section when there are no tasks.
     */
    private View toolsSectionHeader;

    /**
     * Steps run in this order: window flags, layout, login check, managers, views, permission
     * request, PTT connect, optional soft button, update check; initViews must run before
     * connectPtt because connectPtt writes to launcherPttText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make status bar transparent so content draws behind it
        Window window = getWindow();
        // Transparent status bar plus LAYOUT_FULLSCREEN lets content draw under the status bar;
        // initViews then pads the status strip by the inset so it is not covered.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The layout is set before the login check, so findViewById works for the rest of
        // onCreate.
        setContentView(R.layout.activity_tool_launcher);

        apiClient = ArrowApiClient.getInstance(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Returning here leaves every manager and view field null; onResume, onDestroy and the key
        // handlers guard against that.
        if (!apiClient.isConfigured()) {
            navigateToLogin();
            return;
        }

        // Initialize managers
        pttAudioManager = PttAudioManager.getInstance(this);
        // The state listener is installed before connect() below, so onConnected from the first
        // connection reaches this activity.
        pttAudioManager.setStateListener(pttStateListener);
        pttHandler = new PttButtonHandler(this);
        // The handler is given the audio manager and reports its presses to pttEventListener,
        // which only updates the UI.
        pttHandler.setAudioManager(pttAudioManager);
        pttHandler.setListener(pttEventListener);
        taskManager = TaskManager.getInstance(this);

        // Wire up task event listener
        pttAudioManager.setTaskEventListener(taskManager);

        // Applies the DataWedge scanner setup once per activity creation; onResume only re-enables
        // the scanner.
        DataWedgeConfig.configureDataWedge(this);

        // Builds the header, status strip, Up Next cards and tool grid; it also draws the first
        // task badge.
        initViews();

        // Request RECORD_AUDIO permission if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // The result is not awaited: connectPtt runs immediately after, whether or not
                // RECORD_AUDIO has been granted yet.
                requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
            }
        }

        // Connects only when not already connected, and starts PttService when a token exists or a
        // connection is already up.
        connectPtt();

        // Create a soft PTT FAB if this device has no hardware PTT button
        if (!hasHardwarePttButton()) {
            // The floating button is added only on devices that hasHardwarePttButton does not
            // recognise.
            createSoftPttFab();
        }

        // Runs on every creation of the launcher; nothing is shown when no update is found.
        checkForUpdates();
    }

    private void checkForUpdates() {
        // The checker is captured by the callback so that it can show its own dialog for the found
        // version.
        UpdateChecker updater = new UpdateChecker(this);
        updater.checkForUpdate(new UpdateChecker.UpdateCallback() {
            @Override
            public void onUpdateAvailable(UpdateChecker.VersionInfo versionInfo) {
                // The activity, not the checker, is passed as the dialog's context.
                updater.showUpdateDialog(ToolLauncherActivity.this, versionInfo);
            }
            @Override
            public void onNoUpdateAvailable() { /* nothing to do */ }
            @Override
            public void onError(String error) {
                // A failed check only logs at debug level and never interrupts the user.
                Log.d(TAG, "Update check skipped: " + error);
            }
        });
    }

    /**
     * Every lookup except the tool grid is null-checked, so the layout may omit those views; the
     * grid is required.
     */
    private void initViews() {
        // Status strip
        statusStrip = findViewById(R.id.statusStrip);
        if (statusStrip != null) {
            // Pads the strip by the status bar height, which pairs with the fullscreen layout
            // flags set in onCreate.
            BaseScannerActivity.applyStatusBarInset(statusStrip);
        }
        statusPttDot = findViewById(R.id.statusPttDot);
        statusPttLabel = findViewById(R.id.statusPttLabel);
        statusConnDot = findViewById(R.id.statusConnDot);
        statusConnLabel = findViewById(R.id.statusConnLabel);

        // Set initial connection state from API configuration
        boolean isOnline = apiClient.isConfigured();
        // Colour and text come from isConfigured, a configuration check, not a live network test.
        if (statusConnDot != null) {
            statusConnDot.setBackgroundResource(R.drawable.ic_circle);
            // ic_circle is tinted green for healthy or red for error.
            statusConnDot.getBackground().setTint(
                ContextCompat.getColor(this, isOnline ? R.color.status_healthy : R.color.status_error));
        }
        if (statusConnLabel != null) {
            statusConnLabel.setText(isOnline ? "Connected" : "Offline");
        }

        // Hide back button for launcher (it's the root)
        View backBtn = findViewById(R.id.headerBackButton);
        // The launcher is the root screen, so it has nothing to go back to.
        if (backBtn != null) backBtn.setVisibility(View.GONE);

        // Set launcher title instead of tool name
        TextView toolTitle = findViewById(R.id.headerToolTitle);
        if (toolTitle != null) toolTitle.setText("Arrow Scanner");

        // Hide the dropdown arrow on launcher
        View dropdownArrow = findViewById(R.id.headerDropdownArrow);
        if (dropdownArrow != null) dropdownArrow.setVisibility(View.GONE);

        // Header (user name from login)
        TextView userNameText = findViewById(R.id.headerUserName);
        if (userNameText != null) {
            // A null display name shows an empty header rather than the text "null".
            String displayName = apiClient.getUserDisplayName();
            userNameText.setText(displayName != null ? displayName : "");
        }

        // Task badge in header
        headerTaskBadge = findViewById(R.id.headerTaskBadge);
        if (headerTaskBadge != null) {
            // Tapping the badge opens the full task queue.
            headerTaskBadge.setOnClickListener(v ->
                startActivity(new Intent(this, TaskQueueActivity.class)));
            // updateTaskBadge also rebuilds the Up Next section, so the section is filled here and
            // again below; removeAllViews in that method keeps the cards from doubling.
            updateTaskBadge();
        }

        // Connection status strip — tap opens PTT channel settings
        if (statusStrip != null) {
            // Both the status strip and the PTT bar below open the same channels dialog.
            statusStrip.setOnClickListener(v -> showPttChannelsDialog());
        }

        // Greeting
        TextView greetingText = findViewById(R.id.greetingText);
        String displayName = apiClient.getUserDisplayName();
        // A null name gives plain "Hello"; otherwise "Hello, " plus the name.
        if (greetingText != null) {
            greetingText.setText(displayName != null
                ? "Hello, " + displayName : "Hello");
        }

        // Settings button
        ImageButton settingsButton = findViewById(R.id.launcherSettingsButton);
        if (settingsButton != null) {
            // Opens the dialog holding user info, the printer address and sign-out.
            settingsButton.setOnClickListener(v -> showSettingsDialog());
        }

        // PTT status views
        launcherPttDot = findViewById(R.id.launcherPttDot);
        launcherPttText = findViewById(R.id.launcherPttText);
        launcherPttChannelBadge = findViewById(R.id.launcherPttChannelBadge);

        // PTT bar → open channels dialog
        View pttBar = findViewById(R.id.launcherPttBar);
        if (pttBar != null) {
            // Same dialog as the status strip tap.
            pttBar.setOnClickListener(v -> showPttChannelsDialog());
        }

        // Up Next section
        upNextSection = findViewById(R.id.upNextSection);
        upNextCards = findViewById(R.id.upNextCards);
        upNextMoreLink = findViewById(R.id.upNextMoreLink);
        toolsSectionHeader = findViewById(R.id.toolsSectionHeader);

        if (upNextMoreLink != null) {
            upNextMoreLink.setOnClickListener(v ->
                startActivity(new Intent(this, TaskQueueActivity.class)));
        }

        // Hides the Up Next section and tools header when the task list is empty.
        updateUpNextSection();

        // Tool grid
        RecyclerView grid = findViewById(R.id.toolGrid);
        // Two columns; cell count comes from ToolRegistry.TOOL_COUNT via ToolAdapter.
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        grid.setAdapter(new ToolAdapter());
    }

    /**
     * An existing connection is reused without reconfiguring; otherwise the token, device ID and
     * model are handed to the manager before connecting.
     */
    private void connectPtt() {
        if (pttAudioManager.isConnected()) {
            Log.i(TAG, "PTT: Already connected, skipping reconnect");
            // The service is still started here, in case it is not already running for this
            // connection.
            startPttService();
            return;
        }

        String apiUrl = apiClient.getApiUrl();
        String token = apiClient.getApiToken();
        // ANDROID_ID and the device model identify this handset to the PTT server.
        String deviceId = Settings.Secure.getString(
            getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceName = Build.MODEL;

        // Without a token the method stops before configure, connect and the service; only the
        // card text reports it.
        if (token == null || token.isEmpty()) {
            if (launcherPttText != null) {
                launcherPttText.setText("PTT: Not authenticated");
            }
            return;
        }

        String userName = apiClient.getUserDisplayName();
        // configure must come before connect so the connection uses this URL, token and identity.
        pttAudioManager.configure(apiUrl, token, deviceId, deviceName, userName);
        pttAudioManager.connect();

        // Also start the foreground service
        startPttService();
    }

    /**
     * From Android O a background-capable service has to be started with startForegroundService;
     * older versions use startService.
     */
    private void startPttService() {
        Intent intent = new Intent(this, PttService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    // ─── Task Queue ───────────────────────────────────────────

    private void updateTaskBadge() {
        // Both fields are null when onCreate redirected to login, and the badge may be missing
        // from the layout.
        if (headerTaskBadge == null || taskManager == null) return;
        int count = taskManager.getTaskCount();
        // Zero or a negative count hides the badge; any positive count shows its number.
        if (count > 0) {
            headerTaskBadge.setVisibility(View.VISIBLE);
            headerTaskBadge.setText(String.valueOf(count));
        } else {
            headerTaskBadge.setVisibility(View.GONE);
        }
        // The Up Next cards are refreshed every time the badge is, so both follow the same task
        // update broadcast.
        updateUpNextSection();
    }

    /**
     * Shows up to three tasks in list order as tappable cards plus a "+ N more" link; an empty
     * list hides the section and the tools header.
     */
    private void updateUpNextSection() {
        if (upNextSection == null || upNextCards == null
            || taskManager == null) return;

        // The list from TaskManager is used as given; the first entries become the cards.
        List<TaskManager.TaskItem> tasks = taskManager.getTasks();
        if (tasks.isEmpty()) {
            upNextSection.setVisibility(View.GONE);
            if (toolsSectionHeader != null)
                toolsSectionHeader.setVisibility(View.GONE);
            return;
        }

        upNextSection.setVisibility(View.VISIBLE);
        if (toolsSectionHeader != null)
            toolsSectionHeader.setVisibility(View.VISIBLE);
        // Old cards are removed first, so repeated calls replace rather than add cards.
        upNextCards.removeAllViews();

        int maxCards = 3;
        // Example: 5 tasks give count 3 and remaining 2; 2 tasks give count 2 and remaining 0.
        int count = Math.min(tasks.size(), maxCards);

        for (int i = 0; i < count; i++) {
            TaskManager.TaskItem task = tasks.get(i);
            // attachToRoot is false so the card is only added once, by addView at the end of the
            // loop.
            View card = LayoutInflater.from(this)
                .inflate(R.layout.item_task_card_compact, upNextCards, false);

            // The strip colour comes from getPriorityColor, which falls back to the normal colour.
            View strip = card.findViewById(R.id.taskPriorityStrip);
            TextView title = card.findViewById(R.id.taskTitle);
            TextView subtitle = card.findViewById(R.id.taskSubtitle);

            // Priority color strip
            strip.setBackgroundColor(
                ContextCompat.getColor(this, getPriorityColor(task.priority)));

            // Title + subtitle
            title.setText(task.title != null ? task.title : "Untitled");
            // Underscores become spaces, so a type "PICK_LIST" displays as "PICK LIST".
            String type = task.type != null
                ? task.type.replace("_", " ") : "";
            String description = task.description != null && !task.description.isEmpty()
                ? task.description : "";
            // Example: type "PICK LIST" with description "Aisle 4" gives "PICK LIST · Aisle 4"; an
            // empty description gives just "PICK LIST".
            subtitle.setText(type + (description.isEmpty() ? "" : " · " + description));

            // Tap card → launch tool
            card.setOnClickListener(v -> {
                // Each card's lambda captures its own task, so the index is read at tap time.
                int toolIdx = task.getToolIndex();
                // The bound must match ToolAdapter.getItemCount() and the length of
                // ToolRegistry.ACTIVITIES. A negative or larger index falls back to the task queue
                // instead of throwing ArrayIndexOutOfBoundsException.
                if (toolIdx >= 0 && toolIdx < ToolRegistry.TOOL_COUNT) {
                    Intent intent = new Intent(this,
                        ToolRegistry.ACTIVITIES[toolIdx]);
                    // The task ID and its reference are passed to the tool under these extra keys.
                    intent.putExtra("task_id", task.id);
                    intent.putExtra("reference_type", task.referenceType);
                    intent.putExtra("reference_id", task.referenceId);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, TaskQueueActivity.class));
                }
            });

            // Cards are added in task order, so the first task appears on top.
            upNextCards.addView(card);
        }

        // Show "+ N more" link if there are more tasks
        int remaining = tasks.size() - count;
        // Example: remaining 1 gives "+ 1 more task"; remaining 2 gives "+ 2 more tasks"; zero
        // hides the link.
        if (remaining > 0 && upNextMoreLink != null) {
            upNextMoreLink.setVisibility(View.VISIBLE);
            upNextMoreLink.setText("+ " + remaining + " more task"
                + (remaining > 1 ? "s" : ""));
        } else if (upNextMoreLink != null) {
            upNextMoreLink.setVisibility(View.GONE);
        }
    }

    /**
     * Matching is exact and case-sensitive: null becomes "" and, like "high" or any other unknown
     * value, falls to the normal colour.
     */
    private int getPriorityColor(String priority) {
        if (priority == null) priority = "";
        switch (priority) {
            case "URGENT": return R.color.priority_urgent;
            case "HIGH":   return R.color.priority_high;
            case "NORMAL": return R.color.priority_normal;
            case "LOW":    return R.color.priority_low;
            default:       return R.color.priority_normal;
        }
    }

    // ─── PTT UI ───────────────────────────────────────────────

    /** Update PTT UI on the FAB, the launcher card and the header strip. */
    private void updatePttUI(boolean transmitting, boolean receiving, String fromDevice, String fromChannel) {
        // Update FAB
        updatePttFAB(transmitting, receiving);

        // Update status strip
        updateStatusStrip(transmitting, receiving);

        // Update launcher PTT card
        if (launcherPttDot == null) return;

        // Transmitting wins over receiving when both flags are true.
        if (transmitting) {
            launcherPttDot.setBackgroundResource(R.drawable.ptt_transmitting);
            if (launcherPttText != null) {
                launcherPttText.setText("TRANSMITTING");
                launcherPttText.setTextColor(ContextCompat.getColor(this, R.color.error));
            }
            // A 50 ms buzz is given on every update that reports transmitting.
            if (vibrator != null) vibrator.vibrate(50);
        } else if (receiving) {
            launcherPttDot.setBackgroundResource(R.drawable.ptt_receiving);
            String text = "Receiving";
            // Example: fromDevice "TC52" gives "Receiving: TC52"; a null sender leaves just
            // "Receiving".
            if (fromDevice != null) text += ": " + fromDevice;
            if (launcherPttText != null) {
                launcherPttText.setText(text);
                launcherPttText.setTextColor(ContextCompat.getColor(this, R.color.info));
            }
        } else {
            launcherPttDot.setBackgroundResource(R.drawable.ptt_idle);
            if (launcherPttText != null) {
                // The idle text asks the manager directly, so it shows "PTT Connecting..." until
                // the connection is up.
                launcherPttText.setText(pttAudioManager.isConnected() ? "PTT Ready" : "PTT Connecting...");
                launcherPttText.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            }
        }
    }

    /** Update the status strip with PTT state. */
    private void updateStatusStrip(boolean transmitting, boolean receiving) {
        // The strip is optional in the layout; without it the dot and label are not updated
        // either.
        if (statusStrip == null) return;

        // Strip background
        int bgRes;
        // Same precedence as updatePttUI: transmit, then receive, then idle.
        if (transmitting) bgRes = R.color.status_strip_transmit;
        else if (receiving) bgRes = R.color.status_strip_receive;
        else bgRes = R.color.status_strip_idle;
        statusStrip.setBackgroundColor(ContextCompat.getColor(this, bgRes));

        // PTT dot
        if (statusPttDot != null) {
            if (transmitting) statusPttDot.setBackgroundResource(R.drawable.ptt_transmitting);
            else if (receiving) statusPttDot.setBackgroundResource(R.drawable.ptt_receiving);
            else statusPttDot.setBackgroundResource(R.drawable.ptt_idle);
        }

        // PTT label
        if (statusPttLabel != null) {
            if (transmitting) {
                // Short TX and RX labels fit the narrow strip; idle shows "PTT".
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
    }

    /** Refresh the channel badge (L:N B:N). */
    private void updatePttChannelBadge() {
        // Each subscription value holds two flags: index 0 for listening and index 1 for
        // broadcasting. Example: {true,false}, {true,true} and {false,false} give "L:2 B:1".
        if (launcherPttChannelBadge == null) return;
        int listenCount = 0, broadcastCount = 0;
        for (boolean[] flags : pttAudioManager.getChannelSubscriptions().values()) {
            if (flags[0]) listenCount++;
            if (flags[1]) broadcastCount++;
        }
        launcherPttChannelBadge.setText("L:" + listenCount + " B:" + broadcastCount);
    }

    // ─── PTT Channels Dialog ─────────────────────────────────

    private void showPttChannelsDialog() {
        // A new view is built on each open, so the switches always start from the manager's
        // current subscriptions.
        View dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_ptt_channels, null);
        View connectionDot = dialogView.findViewById(R.id.connectionDot);
        TextView connectionStatusText = dialogView.findViewById(R.id.connectionStatusText);

        // Show connection state
        boolean isConnected = pttAudioManager.isConnected();
        // The connection state is read once here; the neutral button label and action below use
        // this snapshot.
        if (isConnected) {
            connectionDot.setBackgroundResource(R.drawable.ptt_idle);
            connectionStatusText.setText("Connected to PTT");
            connectionStatusText.setTextColor(ContextCompat.getColor(this, R.color.success));
        } else {
            connectionDot.setBackgroundResource(R.drawable.ic_circle);
            connectionDot.getBackground().setTint(ContextCompat.getColor(this, R.color.text_secondary));
            connectionStatusText.setText("Disconnected");
            connectionStatusText.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        // One row is inflated per channel the manager currently knows.
        List<PttAudioManager.ChannelInfo> channels =
            pttAudioManager.getAvailableChannels();
        LinearLayout container = dialogView.findViewById(R.id.channelListContainer);

        for (PttAudioManager.ChannelInfo ch : channels) {
            View row = LayoutInflater.from(this)
                .inflate(R.layout.item_ptt_channel, container, false);

            ((TextView) row.findViewById(R.id.channelName)).setText(ch.name);
            ((TextView) row.findViewById(R.id.channelDescription)).setText(ch.description);
            ((TextView) row.findViewById(R.id.channelMemberCount))
                .setText(ch.memberCount > 0 ? ch.memberCount + " online" : "");

            Switch listenSwitch = row.findViewById(R.id.listenSwitch);
            Switch broadcastSwitch = row.findViewById(R.id.broadcastSwitch);

            // Initial states are set before the listeners are attached, so these setChecked calls
            // do not send channel updates.
            listenSwitch.setChecked(pttAudioManager.isListening(ch.id));
            broadcastSwitch.setChecked(pttAudioManager.isBroadcasting(ch.id));

            // Broadcasting needs listening: turning listen off first clears broadcast, whose
            // listener sends (id, false, false); this listener then sends the same values again.
            listenSwitch.setOnCheckedChangeListener((v, checked) -> {
                if (!checked && broadcastSwitch.isChecked()) {
                    broadcastSwitch.setChecked(false);
                }
                pttAudioManager.updateChannel(
                    ch.id, checked, broadcastSwitch.isChecked());
                updatePttChannelBadge();
            });

            // Turning broadcast on forces listen on; the listen listener sends (id, true, true)
            // because broadcast is already checked, and this listener then repeats it.
            broadcastSwitch.setOnCheckedChangeListener((v, checked) -> {
                if (checked && !listenSwitch.isChecked()) {
                    listenSwitch.setChecked(true);
                }
                pttAudioManager.updateChannel(
                    ch.id, listenSwitch.isChecked(), checked);
                updatePttChannelBadge();
            });

            container.addView(row);
        }

        // Done only closes the dialog, because each switch change has already gone to the manager.
        new AlertDialog.Builder(this)
            .setTitle("PTT Channels")
            .setView(dialogView)
            .setPositiveButton("Done", null)
            .setNeutralButton(isConnected ? "Disconnect" : "Connect", (dialog, which) -> {
                // Disconnecting resets the PTT indicators to idle right away; connecting goes
                // through connectPtt, including its token check.
                if (isConnected) {
                    pttAudioManager.disconnect();
                    updatePttUI(false, false, null, null);
                } else {
                    connectPtt();
                }
            })
            .show();
    }

    // ─── Settings ────────────────────────────────────────────

    private void showSettingsDialog() {
        // Shows account details, the printer address and sign-out.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_settings, null);

        TextView userNameText = dialogView.findViewById(R.id.userNameText);
        TextView companyNameText = dialogView.findViewById(R.id.companyNameText);
        Button logoutButton = dialogView.findViewById(R.id.logoutButton);
        EditText printerAddressInput = dialogView.findViewById(R.id.printerAddressInput);
        Button testPrinterButton = dialogView.findViewById(R.id.testPrinterButton);
        TextView serverUrlText = dialogView.findViewById(R.id.serverUrlText);
        TextView appVersionText = dialogView.findViewById(R.id.appVersionText);

        // The print manager stores the printer address that the field below edits.
        ZebraPrintManager printManager = ZebraPrintManager.getInstance(this);

        // App version
        if (appVersionText != null) {
            // The version text is a fixed string, not read from the package.
            appVersionText.setText("Arrow Scanner v1.5.1");
        }

        // User info
        String displayName = apiClient.getUserDisplayName();
        String companyName = apiClient.getCompanyName();
        // Without a display name the saved login username is shown instead.
        userNameText.setText(displayName != null ? displayName : apiClient.getSavedUsername());
        companyNameText.setText(companyName != null ? companyName : "Unknown Company");
        // Shows the same API URL that connectPtt passes to the PTT manager.
        serverUrlText.setText("Server: " + apiClient.getApiUrl());

        // Printer
        printerAddressInput.setText(printManager.getSelectedPrinterAddress());

        // Only Done saves the field, trimmed and even if empty; closing the dialog any other way
        // keeps the stored address, unless Test Printer already saved it.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Settings")
            .setView(dialogView)
            .setPositiveButton("Done", (d, w) -> {
                printManager.savePrinterSettings(
                    printerAddressInput.getText().toString().trim());
            })
            .create();

        // The settings dialog closes before the confirmation opens, and Cancel does not reopen it.
        logoutButton.setOnClickListener(v -> {
            dialog.dismiss();
            new AlertDialog.Builder(this)
                .setTitle("Sign Out")
                .setMessage("Are you sure you want to sign out?")
                .setPositiveButton("Sign Out", (d, w) -> {
                    // After logout, navigateToLogin clears the task, so this launcher cannot be
                    // returned to with Back.
                    apiClient.logout();
                    navigateToLogin();
                })
                .setNegativeButton("Cancel", null)
                .show();
        });

        // An empty field stops the test with a toast before anything is saved.
        testPrinterButton.setOnClickListener(v -> {
            String address = printerAddressInput.getText().toString().trim();
            if (address.isEmpty()) {
                Toast.makeText(this, "Enter printer address first", Toast.LENGTH_SHORT).show();
                return;
            }
            // The address is saved first because testConnection takes no address argument.
            printManager.savePrinterSettings(address);
            // The button is disabled during the test and re-enabled by either callback, which
            // stops repeated taps.
            testPrinterButton.setEnabled(false);
            testPrinterButton.setText("Testing...");
            printManager.testConnection(new ZebraPrintManager.PrintCallback() {
                @Override public void onSuccess() {
                    testPrinterButton.setEnabled(true);
                    testPrinterButton.setText("Test Printer");
                    Toast.makeText(ToolLauncherActivity.this, "Printer connected!", Toast.LENGTH_SHORT).show();
                }
                @Override public void onError(String error) {
                    testPrinterButton.setEnabled(true);
                    testPrinterButton.setText("Test Printer");
                    Toast.makeText(ToolLauncherActivity.this, "Error: " + error, Toast.LENGTH_LONG).show();
                }
            });
        });

        dialog.show();
    }

    // ─── Utilities ──────────────────────────────────────────────

    /** Known devices with dedicated hardware PTT buttons (Zebra etc). */
    private static boolean hasHardwarePttButton() {
        // Known Zebra/Motorola devices with PTT buttons
        String manufacturer = Build.MANUFACTURER;
        // Manufacturer names are compared case-insensitively. Example: "Zebra" with model "TC52"
        // returns true; model "et40" becomes "ET40" and returns false.
        if (manufacturer != null && (
                manufacturer.equalsIgnoreCase("Zebra Technologies") ||
                manufacturer.equalsIgnoreCase("Zebra") ||
                manufacturer.equalsIgnoreCase("Symbol Technologies") ||
                manufacturer.equalsIgnoreCase("Motorola Solutions"))) {
            // Most Zebra devices have PTT buttons — but verify by model
            String model = Build.MODEL != null
                    ? Build.MODEL.toUpperCase() : "";
            // ET series devices have no PTT button
            if (model.startsWith("ET")) return false;
            return true;
        }
        return false;
    }

    /** Create a floating action button for PTT on devices without hardware PTT. */
    private void createSoftPttFab() {
        // Sizes are in dp converted to pixels. Example: density 2.0 gives a 144 px button, 32 px
        // side margin and 160 px bottom margin.
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(72 * density);
        int margin = Math.round(16 * density);
        int bottomMargin = Math.round(80 * density); // Above any bottom nav/status

        ImageView fab = new ImageView(this);
        fab.setImageResource(R.drawable.ic_radio);
        fab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = Math.round(16 * density);
        fab.setPadding(pad, pad, pad, pad);
        fab.setColorFilter(Color.WHITE);
        fab.setElevation(8 * density);

        // A GradientDrawable is used so updatePttFAB can recolour the same oval without replacing
        // it.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#4CAF50")); // idle green
        fab.setBackground(bg);

        // Returning true for ACTION_DOWN is what keeps later UP and CANCEL events coming to this
        // view, so transmitting lasts only while the finger is down.
        fab.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pttAudioManager.startTransmit();
                    return true;
                case MotionEvent.ACTION_UP:
                // CANCEL also stops transmitting, so an interrupted gesture cannot leave the
                // microphone open.
                case MotionEvent.ACTION_CANCEL:
                    pttAudioManager.stopTransmit();
                    return true;
            }
            // Moves and other actions are not consumed.
            return false;
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        // Bottom-end gravity with the margins above places the button in the lower corner.
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.setMargins(0, 0, margin, bottomMargin);

        // Add to the root view so it floats above everything
        ViewGroup root = findViewById(android.R.id.content);
        // The content view takes FrameLayout.LayoutParams, so the button floats above the activity
        // layout.
        root.addView(fab, lp);
        // A null pttFab, on devices with a hardware button, makes updatePttFAB do nothing.
        pttFab = fab;
    }

    /** Update soft PTT FAB color based on state. */
    private void updatePttFAB(boolean transmitting, boolean receiving) {
        if (pttFab == null) return;
        // The cast relies on createSoftPttFab having set a GradientDrawable background.
        GradientDrawable bg = (GradientDrawable) pttFab.getBackground();
        if (transmitting) {
            bg.setColor(Color.parseColor("#F44336")); // red
        } else if (receiving) {
            bg.setColor(Color.parseColor("#2196F3")); // blue
        } else {
            bg.setColor(Color.parseColor("#4CAF50")); // green
        }
    }

    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK plus CLEAR_TASK removes this activity and any others from the back stack before
        // login opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // finish also ends this instance in the redirect path of onCreate.
        finish();
    }

    // ─── PTT Callbacks ────────────────────────────────────────

    private final PttButtonHandler.PttEventListener pttEventListener = new PttButtonHandler.PttEventListener() {
        // Button handler callbacks drive only the UI here; a long press is ignored on the
        // launcher.
        @Override
        public void onPttPressed() {
            updatePttUI(true, false, null, null);
        }

        @Override
        public void onPttReleased() {
            updatePttUI(false, false, null, null);
        }

        @Override
        public void onPttLongPress() { /* no-op on launcher */ }
    };

    /**
     * Manager callbacks may come from other threads, so every UI change is posted with
     * runOnUiThread.
     */
    private final PttAudioManager.PttStateListener pttStateListener = new PttAudioManager.PttStateListener() {
        @Override
        public void onConnected() {
            // On connection, the indicators reset to idle and the channel counts are refreshed.
            runOnUiThread(() -> {
                updatePttUI(false, false, null, null);
                updatePttChannelBadge();
            });
        }

        @Override
        public void onDisconnected(String reason) {
            // The background is mutated before tinting so the grey tint stays on this view's copy
            // of ic_circle.
            runOnUiThread(() -> {
                if (launcherPttText != null) launcherPttText.setText("PTT Disconnected");
                if (launcherPttDot != null) {
                    launcherPttDot.setBackgroundResource(R.drawable.ic_circle);
                    launcherPttDot.getBackground().mutate().setTint(
                        ContextCompat.getColor(ToolLauncherActivity.this, R.color.text_secondary));
                }
                if (statusPttDot != null) {
                    statusPttDot.setBackgroundResource(R.drawable.ic_circle);
                    statusPttDot.getBackground().mutate().setTint(
                        ContextCompat.getColor(ToolLauncherActivity.this, R.color.text_secondary));
                }
                if (statusPttLabel != null) {
                    // "PTT Off" stands until the next state callback redraws the strip.
                    statusPttLabel.setText("PTT Off");
                    statusPttLabel.setTextColor(
                        ContextCompat.getColor(ToolLauncherActivity.this, R.color.text_secondary));
                }
            });
        }

        @Override
        public void onTransmitStart() {
            // Transmit start and end from the manager use the same redraw as hardware button
            // presses.
            runOnUiThread(() -> updatePttUI(true, false, null, null));
        }

        @Override
        public void onTransmitEnd() {
            runOnUiThread(() -> updatePttUI(false, false, null, null));
        }

        @Override
        public void onReceiveStart(String fromDevice, String fromUser, String channel) {
            // The sender's device name is shown on the launcher card while audio plays.
            runOnUiThread(() -> updatePttUI(false, true, fromDevice, channel));
        }

        @Override
        public void onReceiveEnd() {
            runOnUiThread(() -> updatePttUI(false, false, null, null));
        }

        @Override
        public void onError(String error) {
            // Errors appear as long toasts; the indicators are left as they were.
            runOnUiThread(() -> Toast.makeText(ToolLauncherActivity.this, "PTT: " + error, Toast.LENGTH_LONG).show());
        }

        @Override
        public void onChannelsUpdated() {
            // Only the badge counts change; an open channels dialog is not rebuilt.
            runOnUiThread(() -> updatePttChannelBadge());
        }
    };

    // ─── Broadcast Receivers ──────────────────────────────────

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or empty barcode is dropped with no vibration and no screen change.
            String barcode = intent.getStringExtra("barcode");
            String barcodeType = intent.getStringExtra("barcode_type");
            if (barcode == null || barcode.isEmpty()) return;

            if (vibrator != null) {
                // A 100 ms vibration confirms the scan before lookup opens.
                vibrator.vibrate(100);
            }

            // The barcode and its type are passed on to product lookup under these extra keys.
            Intent lookupIntent = new Intent(ToolLauncherActivity.this, ProductLookupActivity.class);
            lookupIntent.putExtra("barcode", barcode);
            lookupIntent.putExtra("barcodeType", barcodeType);
            startActivity(lookupIntent);
        }
    };

    private final BroadcastReceiver pttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default when the extra is missing, so such events match neither branch and
            // are ignored.
            int action = intent.getIntExtra("key_action", -1);

            if (action == KeyEvent.ACTION_DOWN) {
                pttAudioManager.startTransmit();
            } else if (action == KeyEvent.ACTION_UP) {
                pttAudioManager.stopTransmit();
            }
        }
    };

    private final BroadcastReceiver taskUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any tasks-updated broadcast refreshes both the badge and the Up Next cards.
            updateTaskBadge();
        }
    };

    // ─── PTT Key Event Forwarding ─────────────────────────────

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The handler gets first pick of each key; unhandled keys and the redirect case, where it
        // is null, go to the default handling.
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

    // ─── Lifecycle ────────────────────────────────────────────

    @Override
    protected void onResume() {
        // Receivers are registered here and removed in onPause, so scans and PTT events only act
        // while the launcher is in front.
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(
            scanReceiver, new IntentFilter("com.zalnezo.scanner.BARCODE_SCANNED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
            pttReceiver, new IntentFilter("com.zalnezo.scanner.PTT_EVENT"));
        // The handler's own receiver follows the same resume and pause pairing.
        if (pttHandler != null) pttHandler.registerReceiver();
        // A tool opened meanwhile took the manager's single state listener; the launcher is
        // resumed, not recreated, when the tool returns here.
        if (pttAudioManager != null) pttAudioManager.setStateListener(pttStateListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(
            taskUpdateReceiver, new IntentFilter("com.zalnezo.scanner.TASKS_UPDATED"));
        // The scanner is switched on again each time the launcher comes back to the front.
        DataWedgeConfig.setScannerEnabled(this, true);
        // Tasks may have changed while the launcher was paused, so the badge and cards are
        // redrawn.
        updateTaskBadge();
    }

    @Override
    protected void onPause() {
        // Each receiver registered in onResume is unregistered here.
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pttReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taskUpdateReceiver);
        if (pttHandler != null) pttHandler.unregisterReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The audio manager comes from getInstance and is shared, so this activity removes its own
        // listener when it is destroyed.
        if (pttAudioManager != null) pttAudioManager.clearStateListener(pttStateListener);
    }

    // ─── Tool Adapter ─────────────────────────────────────────

    private class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.ViewHolder> {

        /**
         * Each cell is inflated from item_tool_card and attached later by the RecyclerView.
         */
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tool_card, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // One position indexes ICONS, COLORS, NAMES and ACTIVITIES together, so entry i of
            // each belongs to the same tool.
            holder.icon.setImageResource(ToolRegistry.ICONS[position]);
            holder.icon.setColorFilter(ContextCompat.getColor(
                ToolLauncherActivity.this, ToolRegistry.COLORS[position]));
            holder.label.setText(ToolRegistry.NAMES[position]);
            // Grid taps open the tool without task extras, unlike Up Next cards.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(ToolLauncherActivity.this, ToolRegistry.ACTIVITIES[position]);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            // The grid size is fixed at TOOL_COUNT, and each position indexes ToolRegistry.ICONS,
            // COLORS, NAMES and ACTIVITIES in parallel. All four arrays must hold at least this many
            // entries, and the bound in the Up Next card click must agree.
            return ToolRegistry.TOOL_COUNT;
        }

        /**
         * Caches the icon and label lookups so binding does not search the view again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;
            ViewHolder(@NonNull View v) {
                super(v);
                icon = v.findViewById(R.id.toolIcon);
                label = v.findViewById(R.id.toolLabel);
            }
        }
    }
}
