/*
 * Robolectric tests for the update flow: the launcher's startup check against the stub server's
 * version record, the offer dialog, the download through DownloadManager, and the installer
 * intent, which is started only for the served APK. Robolectric's DownloadManager never fetches
 * anything, so download() plays its part: it reads the one queued request, writes bytes to its
 * destination, marks it successful and broadcasts completion, after which the app either opens the
 * installer or does not. restartServer replaces the server inherited from ServerTestBase with one
 * seeded from an edited copy of seed.json, so a test can change the version record.
 */
package com.zalnezo.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalnezo.scanner.update.UpdateChecker;
import com.zalnezo.stubs.WarehouseServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The launcher's update check, the download through DownloadManager and the installer hand-off. */
public class UpdateCheckerTest extends ServerTestBase {

    @Test
    public void updateNowDownloadsAndOpensInstallerForApkWithMatchingSha256() throws Exception {
        // openLauncher returns only once the update offer is showing, so the latest dialog is that
        // offer.
        Activity launcher = openLauncher();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update Available", title(offer));
        // The version and notes in the message come from the server's version record.
        assertEquals("Version 1.6.0 is available.\n\nFaster receiving.", text(offer, android.R.id.message));
        // Update Now enqueues the download; idling lets that happen before download() reads the
        // request.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // true writes the bytes the server serves, so the checksum matches and the installer
        // intent follows.
        ShadowDownloadManager.ShadowRequest request = download(launcher, true);
        assertEquals(server.url() + "/downloads/app.apk", request.getUri().toString());
        Intent install = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider authority with a read grant, so
        // the installer can open the file.
        assertEquals("com.zalnezo.scanner.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/arrow-scanner-update.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkWithOtherSha256IsNotInstalled() throws Exception {
        Activity launcher = openLauncher();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // false writes the word tampered in place of the APK, so its SHA-256 differs from the
        // expected one.
        download(launcher, false);
        // The launcher's own permission request may be the only screen it started.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
    }

    @Test
    public void requiredUpdateCannotBePutOffAndSameVersionCodeOffersNone() throws Exception {
        // Flips the required flag in the seed; restartServer fails first if the seed does not
        // contain the original text.
        restartServer("\"required\": false", "\"required\": true");
        openLauncher();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update Required", title(offer));
        // A required update hides the negative button and cannot be cancelled, so the offer cannot
        // be put off.
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(offer).isCancelable());

        // Once version 8 is installed, the server's version 8 is no update.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 8;
        // A one-element array lets the anonymous callback store its answer; onError stores the
        // message itself, so a failure shows in the final assertion.
        String[] answer = new String[1];
        new UpdateChecker(context).checkForUpdate(new UpdateChecker.UpdateCallback() {
            @Override public void onUpdateAvailable(UpdateChecker.VersionInfo info) { answer[0] = "update"; }
            @Override public void onNoUpdateAvailable() { answer[0] = "none"; }
            @Override public void onError(String error) { answer[0] = error; }
        });
        // The check completes asynchronously, so the test polls until any of the three callbacks
        // has answered.
        await(() -> answer[0] != null);
        assertEquals("none", answer[0]);
    }

    private Activity openLauncher() {
        signIn();
        Activity launcher = Robolectric.buildActivity(ToolLauncherActivity.class,
                new Intent(context, ToolLauncherActivity.class)).setup().get();
        // Waits for the offer to be showing, not merely created.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return launcher;
    }

    /** Does DownloadManager's part: fetches the APK (or other bytes) into the destination and reports it complete. */
    private ShadowDownloadManager.ShadowRequest download(Activity launcher, boolean servedApk) throws Exception {
        DownloadManager manager = launcher.getSystemService(DownloadManager.class);
        // Exactly one request must be queued; its id is read from the first row of an unfiltered
        // query.
        assertEquals(1, shadowOf(manager).getRequestCount());
        long id;
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        // The first shadowOf gives the shadow manager, which returns the request; the second wraps
        // that request to expose its URI, destination and status.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        File apk = new File(request.getDestination().getPath());
        apk.getParentFile().mkdirs();
        // The stream is opened in both cases, so the request URI must be reachable even when the
        // bytes are replaced.
        try (java.io.InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.write(apk.toPath(), servedApk ? in.readAllBytes() : "tampered".getBytes(StandardCharsets.UTF_8));
        }
        // The request is marked successful before the completion broadcast with its id is sent;
        // idling then runs the app's receiver.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /** Restarts the replacement on a copy of the seed whose version record is changed. */
    private void restartServer(String from, String to) throws Exception {
        // The path is relative to the working directory the tests run from.
        String seed = Files.readString(Paths.get("stubs/seed.json"));
        assertTrue(seed.contains(from));
        Path changed = Files.createTempFile("seed", ".json");
        Files.writeString(changed, seed.replace(from, to));
        // The old server is shut down and the field reassigned, so server.url() and the rest of
        // the test use the new instance.
        server.shutdown();
        server = new WarehouseServer(changed);
        server.start(0);
    }

    /**
     * AppCompat alert dialogs put the title in androidx.appcompat.R.id.alertTitle.
     */
    private static String title(AlertDialog dialog) {
        return text(dialog, androidx.appcompat.R.id.alertTitle);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
