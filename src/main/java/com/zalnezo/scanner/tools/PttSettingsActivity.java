/*
 * Shows and controls the push-to-talk connection held by pttAudioManager: the connection status, a
 * connect/disconnect toggle, a list of channels with listen and broadcast switches, and a bar that
 * indicates transmit or receive. onCreate registers a state listener, and each of its callbacks
 * posts its UI work through runOnUiThread so views are changed only on the main thread. Connecting
 * configures the manager with the API URL, token and display name from apiClient, plus a device id
 * and the model name, and then calls connect. The listener's onConnected later updates the status
 * and builds the channel list, and the channel switches write their state back through
 * updateChannel.
 */
package com.zalnezo.scanner.tools;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ptt.PttAudioManager;
import com.zalnezo.scanner.ui.BaseScannerActivity;
import com.google.android.material.button.MaterialButton;

public class PttSettingsActivity extends BaseScannerActivity {

    private View connectionDot;
    private TextView connectionText, deviceName;
    private MaterialButton connectButton;
    private LinearLayout channelList;
    private View transmitBar, transmitDot;
    private TextView transmitText;

    @Override
    protected String getToolTitle() {
        return "PTT Settings";
    }

    @Override
    protected int getToolIndex() {
        return 5; // PTT Settings
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ptt_settings);
        initBase();

        connectionDot = findViewById(R.id.pttConnectionDot);
        connectionText = findViewById(R.id.pttConnectionText);
        deviceName = findViewById(R.id.pttDeviceName);
        connectButton = findViewById(R.id.pttConnectButton);
        channelList = findViewById(R.id.pttChannelList);
        transmitBar = findViewById(R.id.pttTransmitBar);
        transmitDot = findViewById(R.id.pttTransmitDot);
        transmitText = findViewById(R.id.pttTransmitText);

        // Set model name
        deviceName.setText(Build.MODEL);

        connectButton.setOnClickListener(v -> toggleConnection());

        // Set up state listener
        pttAudioManager.setStateListener(new PttAudioManager.PttStateListener() {
            @Override
            public void onConnected() {
                // Channels are listed only once connected; onDisconnected does not clear the list,
                // so the last channels stay on screen.
                runOnUiThread(() -> {
                    updateConnectionUI(true);
                    populateChannels();
                });
            }

            @Override
            public void onDisconnected(String reason) {
                runOnUiThread(() -> updateConnectionUI(false));
            }

            @Override
            public void onTransmitStart() {
                runOnUiThread(() -> {
                    transmitBar.setVisibility(View.VISIBLE);
                    // Transmit and receive share one bar, told apart by the dot drawable and the
                    // text colour; the end of either one hides the whole bar.
                    transmitDot.setBackgroundResource(R.drawable.ptt_transmitting);
                    transmitText.setText("TRANSMITTING");
                    transmitText.setTextColor(ContextCompat.getColor(PttSettingsActivity.this, R.color.error));
                });
            }

            @Override
            public void onTransmitEnd() {
                runOnUiThread(() -> transmitBar.setVisibility(View.GONE));
            }

            @Override
            public void onReceiveStart(String fromDevice, String fromUser, String channelId) {
                runOnUiThread(() -> {
                    transmitBar.setVisibility(View.VISIBLE);
                    transmitDot.setBackgroundResource(R.drawable.ptt_receiving);
                    String label = "Receiving";
                    // For device A on channel c1 the label is "Receiving: A [c1]"; fromUser is not
                    // shown.
                    if (fromDevice != null) label += ": " + fromDevice;
                    if (channelId != null) label += " [" + channelId + "]";
                    transmitText.setText(label);
                    transmitText.setTextColor(ContextCompat.getColor(PttSettingsActivity.this, R.color.info));
                });
            }

            @Override
            public void onReceiveEnd() {
                runOnUiThread(() -> transmitBar.setVisibility(View.GONE));
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(PttSettingsActivity.this, "PTT: " + error, Toast.LENGTH_LONG).show());
            }

            @Override
            public void onChannelsUpdated() {
                runOnUiThread(() -> populateChannels());
            }
        });

        // Initial UI state
        updateConnectionUI(pttAudioManager.isConnected());
        // Connection state is read from the manager here, because a connection may already exist
        // when this screen opens.
        if (pttAudioManager.isConnected()) {
            populateChannels();
        }
    }

    /**
     * Only the disconnected branch tints the dot. The button label is set here too, which replaces
     * the "Connecting..." text that toggleConnection sets.
     */
    private void updateConnectionUI(boolean connected) {
        if (connected) {
            connectionDot.setBackgroundResource(R.drawable.ptt_idle);
            connectionText.setText("Connected");
            connectionText.setTextColor(ContextCompat.getColor(this, R.color.success));
            connectButton.setText(R.string.ptt_disconnect);
        } else {
            connectionDot.setBackgroundResource(R.drawable.ic_circle);
            connectionDot.getBackground().setTint(ContextCompat.getColor(this, R.color.text_secondary));
            connectionText.setText("Disconnected");
            connectionText.setTextColor(ContextCompat.getColor(this, R.color.error));
            connectButton.setText(R.string.ptt_connect);
        }
    }

    /**
     * Chooses its action by the manager's current state, so taps alternate between disconnecting
     * and connecting. configure is called before each connect, so every attempt gets a newly built
     * device id.
     */
    private void toggleConnection() {
        if (pttAudioManager.isConnected()) {
            pttAudioManager.disconnect();
        } else {
            String serverUrl = apiClient.getApiUrl();
            String authToken = apiClient.getApiToken();
            // Append a time-based suffix so each connection gets a distinct device id
            String baseDeviceId = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);
            // For an ANDROID_ID of abc and a nanoTime whose hex form is 1a2b3c4d5e6f, the id
            // becomes abc-1a2b3c4d.
            String deviceId = baseDeviceId + "-" + Long.toHexString(System.nanoTime()).substring(0, 8);
            String devName = Build.MODEL;
            String displayName = apiClient.getUserDisplayName();
            pttAudioManager.configure(serverUrl, authToken, deviceId, devName, displayName);
            pttAudioManager.connect();
            // This label stays until a listener callback calls updateConnectionUI; onError only
            // shows a toast and does not reset it.
            connectButton.setText("Connecting...");
        }
    }

    /**
     * Rebuilds the list from scratch on each call, so onConnected and onChannelsUpdated can call
     * it repeatedly without duplicating rows.
     */
    private void populateChannels() {
        channelList.removeAllViews();

        for (PttAudioManager.ChannelInfo ch : pttAudioManager.getAvailableChannels()) {
            View channelView = LayoutInflater.from(this).inflate(R.layout.item_ptt_channel, channelList, false);
            TextView name = channelView.findViewById(R.id.channelName);
            TextView desc = channelView.findViewById(R.id.channelDescription);
            TextView members = channelView.findViewById(R.id.channelMemberCount);
            Switch listenSwitch = channelView.findViewById(R.id.listenSwitch);
            Switch broadcastSwitch = channelView.findViewById(R.id.broadcastSwitch);

            name.setText(ch.name);
            desc.setText(ch.description);
            // A member count of zero or less shows an empty label.
            members.setText(ch.memberCount > 0 ? ch.memberCount + " online" : "");

            // The switches are set before their listeners are attached, so restoring the current
            // state does not call updateChannel.
            listenSwitch.setChecked(pttAudioManager.isListening(ch.id));
            broadcastSwitch.setChecked(pttAudioManager.isBroadcasting(ch.id));

            // Keeps the rule that broadcasting needs listening. Turning listen off first turns
            // broadcast off, whose own listener sends (false, false), and then this listener sends
            // the same values again.
            listenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!isChecked && broadcastSwitch.isChecked()) {
                    broadcastSwitch.setChecked(false);
                }
                pttAudioManager.updateChannel(ch.id, isChecked, broadcastSwitch.isChecked());
            });

            // Turning broadcast on first turns listen on; the listen listener then sends (true,
            // true), and this listener sends the same pair.
            broadcastSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked && !listenSwitch.isChecked()) {
                    listenSwitch.setChecked(true);
                }
                pttAudioManager.updateChannel(ch.id, listenSwitch.isChecked(), isChecked);
            });

            channelList.addView(channelView);
        }

        // If no channels, show message
        if (pttAudioManager.getAvailableChannels().isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No channels available");
            empty.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            empty.setTextSize(16);
            // setPadding takes pixels, so this is 32 px on each side, while setTextSize(16) is in
            // sp.
            empty.setPadding(32, 32, 32, 32);
            channelList.addView(empty);
        }
    }

    @Override
    protected void onBarcodeScanned(String barcode, String barcodeType) {
        // PTT screen doesn't use barcode scanning
        Toast.makeText(this, "Scan: " + barcode, Toast.LENGTH_SHORT).show();
    }
}
