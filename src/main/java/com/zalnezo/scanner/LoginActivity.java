/*
 * Shows the sign-in screen for the company stored in the shared API client, and sends the user to
 * setup when no company is configured. Once the views are bound, attemptLogin checks the fields,
 * setLoading locks the form, and the client's login callback decides the outcome. On success the
 * token is saved and the tool launcher opens. On error the message is shown and the password is
 * cleared. Both navigation methods clear the task and finish this activity, so Back cannot return
 * to this screen.
 */
package com.zalnezo.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class LoginActivity extends AppCompatActivity {
    private ArrowApiClient apiClient;
    private MaterialButton changeCompanyButton;
    private TextView companyNameText;
    private TextView errorText;
    private ProgressBar loadingIndicator;
    private MaterialButton loginButton;
    private TextInputEditText passwordInput;
    private TextInputLayout passwordLayout;
    private TextInputEditText usernameInput;
    private TextInputLayout usernameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.apiClient = ArrowApiClient.getInstance(this);
        // The early return skips binding views and listeners, so every view field stays null on
        // this path.
        if (!this.apiClient.isCompanyConfigured()) {
            navigateToSetup();
            return;
        }
        initializeViews();
        setupListeners();
        displayCompanyInfo();
    }

    private void initializeViews() {
        this.companyNameText = findViewById(R.id.companyNameText);
        this.usernameLayout = findViewById(R.id.usernameLayout);
        this.passwordLayout = findViewById(R.id.passwordLayout);
        this.usernameInput = findViewById(R.id.usernameInput);
        this.passwordInput = findViewById(R.id.passwordInput);
        this.loginButton = findViewById(R.id.loginButton);
        this.changeCompanyButton = findViewById(R.id.changeCompanyButton);
        this.errorText = findViewById(R.id.errorText);
        this.loadingIndicator = findViewById(R.id.loadingIndicator);
    }

    private void setupListeners() {
        this.loginButton.setOnClickListener(v -> {
            attemptLogin();
        });
        // IME action "done" on the password field submits the form
        this.passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                // Returning true consumes the Done action; any other action returns false and gets
                // the keyboard's default handling.
                return true;
            }
            return false;
        });
        this.changeCompanyButton.setOnClickListener(v -> {
            // The company config is cleared before leaving, so if this screen is opened again, the
            // check in onCreate sends the user back to setup.
            this.apiClient.clearCompanyConfig();
            navigateToSetup();
        });
    }

    private void displayCompanyInfo() {
        String companyName = this.apiClient.getCompanyName();
        if (companyName != null && !companyName.isEmpty()) {
            this.companyNameText.setText(companyName);
            // An empty name is GONE, so it takes no space.
            this.companyNameText.setVisibility(View.VISIBLE);
        } else {
            this.companyNameText.setVisibility(View.GONE);
        }
        String savedUsername = this.apiClient.getSavedUsername();
        if (savedUsername != null && !savedUsername.isEmpty()) {
            this.usernameInput.setText(savedUsername);
            // With the username already filled in, focus moves to the password, the only field
            // left to type.
            this.passwordInput.requestFocus();
        }
    }

    private void attemptLogin() {
        // The username is trimmed but the password is not, so a username of only spaces counts as
        // empty, while a password of only spaces is sent as typed.
        String username = this.usernameInput.getText() != null ? this.usernameInput.getText().toString().trim() : "";
        String password = this.passwordInput.getText() != null ? this.passwordInput.getText().toString() : "";
        // Both fields are checked before returning, so both errors can show at once. A field that
        // is now filled has its old error cleared.
        boolean valid = true;
        if (username.isEmpty()) {
            this.usernameLayout.setError("Username is required");
            valid = false;
        } else {
            this.usernameLayout.setError(null);
        }
        if (password.isEmpty()) {
            this.passwordLayout.setError("Password is required");
            valid = false;
        } else {
            this.passwordLayout.setError(null);
        }
        if (!valid) {
            return;
        }
        this.errorText.setVisibility(View.GONE);
        setLoading(true);
        // The callback captures the trimmed username and passes it to saveAuthToken along with the
        // token and user from the response.
        this.apiClient.login(username, password, new ArrowApiClient.ApiCallback<ApiModels.LoginResponse>() {
            @Override
            public void onSuccess(ApiModels.LoginResponse result) {
                // setLoading(false) runs first in both callbacks, so the form is always unlocked
                // whatever the result.
                LoginActivity.this.setLoading(false);
                LoginActivity.this.apiClient.saveAuthToken(result.token, username, result.user);
                LoginActivity.this.navigateToMain();
            }

            @Override
            public void onError(String error) {
                LoginActivity.this.setLoading(false);
                LoginActivity.this.errorText.setText(error);
                LoginActivity.this.errorText.setVisibility(View.VISIBLE);
                // Only the password is cleared on failure; the username stays for the next try.
                LoginActivity.this.passwordInput.setText("");
                LoginActivity.this.passwordInput.requestFocus();
            }
        });
    }

    /**
     * The change-company button is disabled along with the inputs, so the config cannot be cleared
     * and a second login cannot start while a request is pending.
     */
    private void setLoading(boolean isLoading) {
        this.loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        this.loginButton.setEnabled(!isLoading);
        this.usernameInput.setEnabled(!isLoading);
        this.passwordInput.setEnabled(!isLoading);
        this.changeCompanyButton.setEnabled(!isLoading);
        if (isLoading) {
            this.loginButton.setText("Signing in...");
        } else {
            this.loginButton.setText("Sign In");
        }
    }

    private void navigateToSetup() {
        Intent intent = new Intent(this, SetupActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, and finish() also ends this
        // one.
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
}
