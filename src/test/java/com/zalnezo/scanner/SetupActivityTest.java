/*
 * Robolectric tests that walk the company setup and sign-in screens against the stub server, using
 * the server, context, await and text members inherited from ServerTestBase. launch resolves the
 * package's launcher intent and start builds whichever activity an intent names, while next builds
 * the activity the previous screen just started, so each test follows the app's own navigation
 * rather than opening screens directly. ArrowApiClient is a singleton shared by all screens that
 * holds dev mode, the API URL, company and session state, and the tests assert it after each step.
 * Network work is asynchronous, so tests wait with await on a visible effect, such as a started
 * activity or a shown error, before asserting.
 */
package com.zalnezo.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.zalnezo.scanner.api.ArrowApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Company setup (Advanced Settings, Connect) and sign-in, from the launcher intent on. */
public class SetupActivityTest extends ServerTestBase {

    @Test
    public void launcherIntentOpensSetupScreen() throws Exception {
        // Going through the package manager's launch intent checks that the manifest's launcher
        // entry is the setup screen.
        Activity activity = launch();

        assertEquals(SetupActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.companyIdInput));
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.connectButton)).getText().toString());
    }

    @Test
    public void devModeSetupThenSignInOpensLauncherThatGreetsUser() throws Exception {
        Activity setup = launch();
        // advancedSettings clicks the button and idles the main looper, so the returned dialog is
        // the one that click created.
        AlertDialog dialog = advancedSettings(setup);
        CompoundButton devMode = dialog.findViewById(R.id.devModeSwitch);
        assertFalse(devMode.isChecked());
        // Dev mode and the URL are both changed before the positive button saves them together.
        devMode.setChecked(true);
        ((TextView) dialog.findViewById(R.id.apiUrlInput)).setText(server.apiUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is posted by the click, so the looper must run before the latest toast can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("API URL updated", ShadowToast.getTextOfLatestToast());
        // The dialog shows what was saved.
        dialog = advancedSettings(setup);
        assertTrue(((CompoundButton) dialog.findViewById(R.id.devModeSwitch)).isChecked());
        assertEquals(server.apiUrl(), ((TextView) dialog.findViewById(R.id.apiUrlInput)).getText().toString());
        dialog.dismiss();

        // connect waits for the asynchronous company lookup to start the next screen, then builds
        // that screen.
        Activity login = connect(setup, "northwind");
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("Northwind Supply", text(login, R.id.companyNameText));
        ArrowApiClient api = ArrowApiClient.getInstance(context);
        // The client now targets the stub server URL saved through the dialog.
        assertEquals(server.apiUrl(), api.getApiUrl());

        ((TextView) login.findViewById(R.id.usernameInput)).setText("dana");
        ((TextView) login.findViewById(R.id.passwordInput)).setText("scan1234");
        login.findViewById(R.id.loginButton).performClick();
        // Sign-in is asynchronous; the client state is only checked once the login screen has
        // started its successor.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(api.isConfigured());
        assertEquals("Dana Reyes", api.getUserDisplayName());
        Activity launcher = next(login);
        assertEquals(ToolLauncherActivity.class, launcher.getClass());
        assertEquals("Hello, Dana Reyes", text(launcher, R.id.greetingText));
    }

    @Test
    public void connectShowsErrorsForEmptyIdUnknownCompanyAndServerDown() throws Exception {
        // Dev mode is set on the client directly here instead of through the dialog.
        ArrowApiClient api = ArrowApiClient.getInstance(context);
        api.setDevMode(true);
        Activity setup = launch();
        // Validation of the empty ID happens on the click itself, so the error is read without
        // waiting.
        setup.findViewById(R.id.connectButton).performClick();
        assertEquals("Company ID is required", error(setup, R.id.companyIdLayout));

        // A server whose health check answers 404 knows no such company.
        api.setCustomApiUrl(server.url() + "/nowhere/api");
        // connectError also asserts that the button is disabled while the request is in flight.
        assertEquals("Company not found. Please check your Company ID.", connectError(setup, "acme"));
        // A server-side failure shows in errorText, not as an error on the input layout.
        assertNull(error(setup, R.id.companyIdLayout));

        // Binding a socket to port 0 takes a free port and closing it frees that port again, so a
        // connection to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        api.setCustomApiUrl("http://127.0.0.1:" + closedPort + "/api");
        assertEquals("Could not connect to tenant. Please check your Company ID.", connectError(setup, "northwind"));
        // A failed connect leaves no company saved and re-enables the Connect button.
        assertFalse(api.isCompanyConfigured());
        assertTrue(setup.findViewById(R.id.connectButton).isEnabled());
    }

    @Test
    public void loginShowsErrorsAndChangeCompanyReturnsToSetup() throws Exception {
        // With a company already configured, the setup screen forwards straight to the login
        // screen, which next then builds.
        configureCompany();
        Activity login = next(launch());
        assertEquals(LoginActivity.class, login.getClass());
        // Both fields are empty, so both layout errors appear at once without a network call.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Username is required", error(login, R.id.usernameLayout));
        assertEquals("Password is required", error(login, R.id.passwordLayout));

        ((TextView) login.findViewById(R.id.usernameInput)).setText("dana");
        ((TextView) login.findViewById(R.id.passwordInput)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        // The wrong password is only rejected by the server, so the test waits for errorText to
        // appear.
        await(() -> login.findViewById(R.id.errorText).getVisibility() == View.VISIBLE);
        assertEquals("Invalid username or password", text(login, R.id.errorText));
        assertNull(error(login, R.id.usernameLayout));
        // After a rejected sign-in, the password field is cleared and the username layout carries
        // no error.
        assertEquals("", text(login, R.id.passwordInput));
        assertFalse(ArrowApiClient.getInstance(context).isConfigured());

        // Change Company clears the saved company and starts the setup screen again.
        login.findViewById(R.id.changeCompanyButton).performClick();
        assertFalse(ArrowApiClient.getInstance(context).isCompanyConfigured());
        Activity setup = next(login);
        assertEquals(SetupActivity.class, setup.getClass());
        assertNotNull(setup.findViewById(R.id.companyIdInput));
    }

    private Activity launch() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(launch);
    }

    /**
     * Builds the activity class named by the intent's component and runs setup(), which drives it
     * through create, start and resume; an intent without a component fails here.
     */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each started screen
     * can be followed only once; if none was started, start fails on null.
     */
    static Activity next(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Returns null when the layout shows no error, which lets tests assert that an error was
     * cleared.
     */
    private static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return error != null ? error.toString() : null;
    }

    private static AlertDialog advancedSettings(Activity setup) {
        setup.findViewById(R.id.advancedSettingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so next can still take it after the wait.
     */
    private static Activity connect(Activity setup, String companyId) throws Exception {
        ((TextView) setup.findViewById(R.id.companyIdInput)).setText(companyId);
        setup.findViewById(R.id.connectButton).performClick();
        await(() -> shadowOf(setup).peekNextStartedActivity() != null);
        return next(setup);
    }

    /**
     * Returns the error text once errorText becomes visible; the disabled-button assertion right
     * after the click shows the request has not yet finished.
     */
    private static String connectError(Activity setup, String companyId) {
        View error = setup.findViewById(R.id.errorText);
        ((TextView) setup.findViewById(R.id.companyIdInput)).setText(companyId);
        setup.findViewById(R.id.connectButton).performClick();
        assertFalse(setup.findViewById(R.id.connectButton).isEnabled());
        await(() -> error.getVisibility() == View.VISIBLE);
        return ((TextView) error).getText().toString();
    }
}
