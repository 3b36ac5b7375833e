package com.zalnezo.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.print.ZebraPrintManager;
import com.zalnezo.scanner.tools.ProductLookupActivity;
import com.zalnezo.scanner.tools.PutAwayActivity;
import com.zalnezo.scanner.ui.ToolRegistry;
import com.zalnezo.stubs.PrinterStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** The launcher: header, status strip, tool grid, tool switcher and the Settings dialog. */
public class ToolLauncherActivityTest extends ServerTestBase {

    /**
     * Set only by openLauncher, so each test must call it before openSettings or any use of this
     * field.
     */
    private ToolLauncherActivity launcher;

    @Test
    public void launcherShowsHeaderAndOpensEachOfItsEightTools() throws Exception {
        openLauncher();
        assertEquals("Arrow Scanner", text(launcher, R.id.headerToolTitle));
        assertEquals("Dana Reyes", text(launcher, R.id.headerUserName));
        assertEquals(View.GONE, launcher.findViewById(R.id.headerBackButton).getVisibility());
        assertEquals("Connected", text(launcher, R.id.statusConnLabel));
        assertEquals("Hello, Dana Reyes", text(launcher, R.id.greetingText));

        // A task assigned on the server reaches the header badge.
        View badge = launcher.findViewById(R.id.headerTaskBadge);
        // The task is added after the launcher has loaded, so the badge is awaited instead of
        // checked at once.
        JsonObject task = new JsonObject();
        task.addProperty("type", "PICKING");
        task.addProperty("title", "Pick SO-99");
        task.addProperty("assignedToId", "u-100");
        server.addTask(task);
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", text(launcher, R.id.headerTaskBadge));

        RecyclerView grid = launcher.findViewById(R.id.toolGrid);
        // The grid holds exactly eight tools in ToolRegistry order: position i must carry the
        // label NAMES[i] and open ACTIVITIES[i].
        assertEquals(8, grid.getAdapter().getItemCount());
        for (int i = 0; i < 8; i++) {
            // Scrolling and idling lays out position i; findViewHolderForAdapterPosition returns
            // null for a position that has no bound view.
            grid.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View card = grid.findViewHolderForAdapterPosition(i).itemView;
            String name = launcher.getString(ToolRegistry.NAMES[i]);
            assertEquals(name, ((TextView) card.findViewById(R.id.toolLabel)).getText().toString());
            card.performClick();
            // Each click starts one tool, and next consumes that intent, so the next iteration
            // sees only its own tool.
            Activity tool = SetupActivityTest.next(launcher);
            assertEquals(ToolRegistry.ACTIVITIES[i], tool.getClass());
            // Tools show the back button, while the launcher keeps it gone, as asserted above.
            assertEquals(View.VISIBLE, tool.findViewById(R.id.headerBackButton).getVisibility());
        }
    }

    @Test
    public void toolSwitcherAndBackButtonMoveBetweenToolsAndLauncher() throws Exception {
        openLauncher();
        // The tool is built directly with an intent from the launcher instead of through the grid.
        Activity lookup = Robolectric.buildActivity(ProductLookupActivity.class,
                new Intent(launcher, ProductLookupActivity.class)).setup().get();
        // Tapping the header title opens the tool switcher as a PopupWindow, which is read from
        // the application's shadow.
        lookup.findViewById(R.id.headerToolTitle).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = (ViewGroup) popup.getContentView();
        assertEquals(8, rows.getChildCount());
        // While Product Lookup is open, the row at index 6 carries the current label, and row 4
        // opens Put Away.
        assertEquals(View.VISIBLE, rows.getChildAt(6).findViewById(R.id.switcherCurrentLabel).getVisibility());
        // Choosing another tool closes the popup and finishes the current tool instead of stacking
        // the new one on it.
        rows.getChildAt(4).performClick();
        assertFalse(popup.isShowing());
        assertTrue(lookup.isFinishing());
        Activity putAway = SetupActivityTest.next(lookup);
        assertEquals(PutAwayActivity.class, putAway.getClass());

        // Back finishes the tool and starts the launcher with FLAG_ACTIVITY_CLEAR_TOP, so an
        // existing launcher is brought forward with the activities above it cleared.
        putAway.findViewById(R.id.headerBackButton).performClick();
        assertTrue(putAway.isFinishing());
        Intent back = shadowOf(putAway).getNextStartedActivity();
        assertEquals(ToolLauncherActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void settingsShowAccountSavePrinterAndSignOut() throws Exception {
        openLauncher();
        AlertDialog settings = openSettings();
        assertEquals("Dana Reyes", shown(settings, R.id.userNameText));
        assertEquals("Northwind Supply", shown(settings, R.id.companyNameText));
        assertEquals("Server: " + server.apiUrl(), shown(settings, R.id.serverUrlText));
        assertEquals("Arrow Scanner v1.5.1", shown(settings, R.id.appVersionText));
        ((TextView) settings.findViewById(R.id.printerAddressInput)).setText(" 127.0.0.1 ");
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", ZebraPrintManager.getInstance(context).getSelectedPrinterAddress());
        settings = openSettings();
        assertEquals("127.0.0.1", shown(settings, R.id.printerAddressInput));

        // Sign Out first closes Settings and then shows a separate confirmation dialog.
        settings.findViewById(R.id.logoutButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isShowing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to sign out?", shown(confirm, android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrowApiClient api = ArrowApiClient.getInstance(context);
        // Signing out drops the token but keeps the username, which the login screen then
        // prefills.
        assertNull(api.getApiToken());
        assertEquals("dana", api.getSavedUsername());
        Activity login = SetupActivityTest.next(launcher);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("dana", text(login, R.id.usernameInput));
    }

    @Test
    public void testPrinterReportsConnectedOnTheUiThreadAndAnErrorWhenClosed() throws Exception {
        openLauncher();
        AlertDialog settings = openSettings();
        TextView button = settings.findViewById(R.id.testPrinterButton);
        // The dialog keeps the address only, so the printer listens on the default port 9100.
        ((TextView) settings.findViewById(R.id.printerAddressInput)).setText("127.0.0.1");
        try (PrinterStandIn standIn = onDefaultPort(() -> new PrinterStandIn(9100, null).start())) {
            button.performClick();
            // The label changes as soon as the button is clicked, before the connection attempt
            // finishes.
            assertEquals("Testing...", button.getText().toString());
            // The result arrives as a toast posted back to the UI thread, so the test polls for
            // it.
            await(() -> "Printer connected!".equals(ShadowToast.getTextOfLatestToast()));
        }
        // After the attempt, the button is enabled again and its label restored.
        assertTrue(button.isEnabled());
        assertEquals("Test Printer", button.getText().toString());

        // Bound but not listening, the port refuses the connection.
        try (Socket closed = onDefaultPort(() -> {
            Socket socket = new Socket();
            socket.bind(new InetSocketAddress("127.0.0.1", 9100));
            return socket;
        })) {
            button.performClick();
            // Re-enabling the button is the sign that the failed attempt has finished.
            await(() -> button.isEnabled());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Only the prefix is fixed; the rest of the toast depends on the connection error, so the
        // full toast is passed as the failure message.
        assertTrue(toast, toast.startsWith("Error: Connection failed"));
    }

    /**
     * signIn comes from ServerTestBase and gives the launcher a signed-in user.
     */
    private void openLauncher() {
        signIn();
        launcher = Robolectric.buildActivity(ToolLauncherActivity.class,
                new Intent(context, ToolLauncherActivity.class)).setup().get();
        // The launcher's update check offers the replacement's newer version first.
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Dismissing the offer means later getLatestDialog calls return the dialogs the test
        // opens.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Idling lets the click build and show the dialog before it is fetched as the latest one.
     */
    private AlertDialog openSettings() {
        launcher.findViewById(R.id.launcherSettingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String shown(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Binds port 9100, waiting while another run on this machine holds it. */
    private static <T> T onDefaultPort(Callable<T> bind) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            try {
                return bind.call();
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(100);
            }
        }
    }
}
