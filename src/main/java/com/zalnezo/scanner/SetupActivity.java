/*
 * Runs the first-run company setup and routes users who already have one. onCreate asks the shared
 * ArrowApiClient what is stored: with a company saved it goes on to the main tool screen or to
 * login and never builds this screen. Otherwise it shows a form where Connect or the keyboard's
 * Done action trims the entered ID, rejects it if blank, and calls validateCompany asynchronously.
 * On success the company ID, name and API URL are saved and login opens. On error the message is
 * shown. An advanced dialog edits dev mode and a custom API URL on the same client.
 */
package com.zalnezo.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SetupActivity extends AppCompatActivity {

    /**
     * Singleton set first in onCreate and reused by the connect callbacks and the advanced dialog.
     */
    private ArrowApiClient apiClient;

    private TextInputLayout companyIdLayout;
    private TextInputEditText companyIdInput;
    private MaterialButton connectButton;
    private MaterialButton advancedSettingsButton;
    private TextView errorText;
    private ProgressBar loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiClient = ArrowApiClient.getInstance(this);

        // If company already configured, skip to login or main
        if (apiClient.isCompanyConfigured()) {
            // Reached only when a company is saved: isConfigured picks main over login.
            if (apiClient.isConfigured()) {
                navigateToMain();
            } else {
                navigateToLogin();
            }
            // Returns before setContentView, so the views and listeners are never set up on this
            // path.
            return;
        }

        setContentView(R.layout.activity_setup);

        initializeViews();
        setupListeners();
    }

    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops the back stack, so Back from login cannot return to
        // setup. finish also ends this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, ToolLauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void initializeViews() {
        companyIdLayout = findViewById(R.id.companyIdLayout);
        companyIdInput = findViewById(R.id.companyIdInput);
        connectButton = findViewById(R.id.connectButton);
        advancedSettingsButton = findViewById(R.id.advancedSettingsButton);
        errorText = findViewById(R.id.errorText);
        loadingIndicator = findViewById(R.id.loadingIndicator);
    }

    private void setupListeners() {
        connectButton.setOnClickListener(v -> attemptConnect());

        // Only IME_ACTION_DONE is consumed by returning true. Other actions return false and keep
        // their default handling.
        companyIdInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptConnect();
                return true;
            }
            return false;
        });

        advancedSettingsButton.setOnClickListener(v -> showAdvancedSettings());
    }

    private void attemptConnect() {
        // A null editor text counts as empty and so gets the required-field error below.
        String companyId = companyIdInput.getText() != null
                ? companyIdInput.getText().toString().trim()
                : "";

        // Validate
        if (companyId.isEmpty()) {
            companyIdLayout.setError("Company ID is required");
            return;
        }
        // Clears errors from an earlier attempt before a new request goes out.
        companyIdLayout.setError(null);
        errorText.setVisibility(View.GONE);

        // Disables the button, field and advanced button while the request runs, so no second
        // validateCompany can start from this screen.
        setLoading(true);

        // Validate company
        apiClient.validateCompany(companyId, new ArrowApiClient.ApiCallback<ApiModels.CompanyInfo>() {
            @Override
            public void onSuccess(ApiModels.CompanyInfo company) {
                // Saves the trimmed ID the user typed together with the name and URL the server
                // returned, then clears the task to open login.
                setLoading(false);
                // Save company config
                apiClient.saveCompanyConfig(companyId, company.name, company.apiUrl);
                // Navigate to login
                Intent intent = new Intent(SetupActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String message) {
                // Turns loading off so the user can fix the ID and try again. The server's message
                // is shown unchanged.
                setLoading(false);
                errorText.setText(message);
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Drives the indicator, the enabled state of every control and the button label from one flag,
     * so they stay in step.
     */
    private void setLoading(boolean loading) {
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        connectButton.setEnabled(!loading);
        companyIdInput.setEnabled(!loading);
        advancedSettingsButton.setEnabled(!loading);

        if (loading) {
            connectButton.setText("Connecting...");
        } else {
            connectButton.setText("Connect");
        }
    }

    private void showAdvancedSettings() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_advanced_setup, null);
        TextInputEditText apiUrlInput = dialogView.findViewById(R.id.apiUrlInput);
        // Fills the dialog with the client's current URL and dev mode so saving without edits
        // keeps them.
        apiUrlInput.setText(apiClient.getApiUrl());
        SwitchMaterial devModeSwitch = dialogView.findViewById(R.id.devModeSwitch);
        devModeSwitch.setChecked(apiClient.isDevMode());

        new AlertDialog.Builder(this)
                .setTitle("Advanced Settings")
                .setView(dialogView)
                .setPositiveButton("Save", (dialog, which) -> {
                    // Dev mode is stored whenever Save is pressed. Cancel changes nothing.
                    apiClient.setDevMode(devModeSwitch.isChecked());
                    String url = apiUrlInput.getText() != null
                            ? apiUrlInput.getText().toString().trim()
                            : "";
                    // A blank URL field keeps the existing URL, and no toast is shown.
                    if (!url.isEmpty()) {
                        apiClient.setCustomApiUrl(url);
                        Toast.makeText(this, "API URL updated", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
