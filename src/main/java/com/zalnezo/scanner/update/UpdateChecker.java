/*
 * Checks a server endpoint for a newer app build and, on request, downloads it and opens the
 * package installer. checkForUpdate builds the version URL from the API client's base URL and
 * company id, fetches it asynchronously with OkHttp, parses the JSON into VersionInfo and compares
 * currentVersionCode with the installed version code, reporting through UpdateCallback.
 * showUpdateDialog posts a dialog whose Update Now button calls downloadAndInstall, which enqueues
 * the APK with DownloadManager and registers a completion receiver. When the download completes,
 * the file's SHA-256 is compared with the expected hash before installApk hands a content URI to
 * the installer.
 */
package com.zalnezo.scanner.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.zalnezo.scanner.api.ArrowApiClient;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OTA Update Checker for Arrow Scanner.
 *
 * Hits GET {apiUrl}/app/version, compares currentVersionCode against the
 * installed version code. If an update is available, shows a dialog; tapping
 * Update downloads the APK and fires the package installer.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    /**
     * Must match the authority of the app's FileProvider, or getUriForFile in installApk throws
     * and the install is only logged.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.zalnezo.scanner.fileprovider";

    private final Context context;
    private final ArrowApiClient apiClient;
    private final OkHttpClient httpClient;
    private final Gson gson;

    // ── Data models ──────────────────────────────────────────────────

    public static class VersionInfo {
        /**
         * Gson fills these fields by the JSON keys in the annotations; a key missing from the
         * response leaves the Java default, so a missing currentVersionCode is 0 and counts as no
         * update.
         */
        @SerializedName("currentVersion")
        public String currentVersion;
        @SerializedName("currentVersionCode")
        public int currentVersionCode;
        @SerializedName("minimumVersion")
        public String minimumVersion;
        @SerializedName("minimumVersionCode")
        public int minimumVersionCode;
        @SerializedName("apkUrl")
        public String apkUrl;
        @SerializedName("releaseNotes")
        public String releaseNotes;
        @SerializedName("releaseDate")
        public String releaseDate;
        @SerializedName("required")
        public boolean required;
        @SerializedName("sha256")
        public String sha256;
    }

    // ── Callback ─────────────────────────────────────────────────────

    public interface UpdateCallback {
        /**
         * These are called on OkHttp's background thread, so an implementation that touches views
         * must switch to the UI thread itself.
         */
        void onUpdateAvailable(VersionInfo info);
        void onNoUpdateAvailable();
        void onError(String error);
    }

    // ── Constructor ──────────────────────────────────────────────────

    public UpdateChecker(Context context) {
        // The application context is kept so the checker holds no activity; it serves the package
        // lookup and the download receiver registration.
        this.context = context.getApplicationContext();
        this.apiClient = ArrowApiClient.getInstance(context);
        this.httpClient = new OkHttpClient();
        this.gson = new Gson();
    }

    // ── Check for updates ────────────────────────────────────────────

    public void checkForUpdate(UpdateCallback callback) {
        // A null or empty company id drops the parameter: a base URL ending in /api gives
        // /api/app/version?platform=android, and an id of 42 adds &companyId=42.
        String companyId = apiClient.getCompanyId();
        String apiUrl = apiClient.getApiUrl();

        StringBuilder urlBuilder = new StringBuilder(apiUrl)
                .append("/app/version?platform=android");
        if (companyId != null && !companyId.isEmpty()) {
            urlBuilder.append("&companyId=").append(companyId);
        }
        String url = urlBuilder.toString();

        Log.d(TAG, "Checking for update at: " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("X-Client", "ArrowZebraScanner/1.5.1")
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Don't crash on offline — log and report the error
                Log.w(TAG, "Update check network failure (silenced): " + e.getMessage());
                // The callback may be null, and every report in this class is guarded the same
                // way.
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the body before the status check, and the text stays
                // empty when the response carries no body.
                String body = "";
                if (response.body() != null) {
                    body = response.body().string();
                }

                if (!response.isSuccessful()) {
                    // Non-success response — report as error
                    Log.w(TAG, "Update check HTTP error " + response.code());
                    if (callback != null) {
                        callback.onError("HTTP " + response.code());
                    }
                    return;
                }

                try {
                    VersionInfo info = gson.fromJson(body, VersionInfo.class);
                    // Gson returns null for an empty body; that result, or a code of 0 or less, is
                    // reported as no update rather than an error.
                    if (info == null || info.currentVersionCode <= 0) {
                        if (callback != null) callback.onNoUpdateAvailable();
                        return;
                    }

                    // Only a strictly greater server code counts: installed 41 with server 42
                    // reports an update, while a server code of 41 or 40 reports none.
                    int installedCode = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode;
                    if (info.currentVersionCode > installedCode) {
                        Log.d(TAG, "Update available: "
                                + installedCode + " → " + info.currentVersionCode);
                        if (callback != null) callback.onUpdateAvailable(info);
                    } else {
                        if (callback != null) callback.onNoUpdateAvailable();
                    }
                } catch (Exception e) {
                    // Malformed JSON and a failed package lookup both end here and reach the
                    // caller as onError.
                    Log.e(TAG, "Parse error: " + e.getMessage());
                    if (callback != null) {
                        callback.onError("Parse error: " + e.getMessage());
                    }
                }
            }
        });
    }

    // ── Show dialog ──────────────────────────────────────────────────

    public void showUpdateDialog(Activity activity, VersionInfo info) {
        // The check runs on the calling thread before the dialog is posted, so an activity that is
        // already closing gets no dialog.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        activity.runOnUiThread(() -> {
            // required sets both the title and the exits: a required update has no Later button
            // and cannot be cancelled, leaving Update Now as the only way out.
            String title = info.required
                    ? "Update Required"
                    : "Update Available";

            String message = "Version " + info.currentVersion + " is available.\n\n"
                    + info.releaseNotes;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Update Now", (dialog, which) -> {
                        // The server's hash is passed along so the file is verified before the
                        // installer opens.
                        downloadAndInstall(activity, info.apkUrl, info.sha256);
                    });

            if (!info.required) {
                builder.setNegativeButton("Later", (dialog, which) -> dialog.dismiss());
                builder.setCancelable(true);
            } else {
                builder.setCancelable(false);
            }

            builder.show();
        });
    }

    // ── Download APK via DownloadManager ─────────────────────────────

    public void downloadAndInstall(Activity activity, String apkUrl) {
        // Public overload with no hash, for which matchesSha256 accepts any downloaded file.
        downloadAndInstall(activity, apkUrl, null);
    }

    private void downloadAndInstall(Activity activity, String apkUrl, String expectedSha256) {
        try {
            Uri downloadUri = Uri.parse(apkUrl);
            String fileName = "arrow-scanner-update.apk";

            DownloadManager.Request req = new DownloadManager.Request(downloadUri)
                    .setTitle("Arrow Scanner Update")
                    .setDescription("Downloading update…")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(
                            activity, Environment.DIRECTORY_DOWNLOADS, fileName
                    )
                    .setMimeType("application/vnd.android.package-archive");

            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns an id at once; the receiver uses it to pick this download out of
            // completion broadcasts sent for every download.
            long downloadId = dm.enqueue(req);

            // Listen for download completion
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Broadcasts for other downloads fall through and leave the receiver
                    // registered until this id completes.
                    if (id == downloadId) {
                        try {
                            // Unregistered before verifying so this download is handled once; a
                            // failure to unregister is ignored so the install can still proceed.
                            ctx.unregisterReceiver(this);
                        } catch (Exception ignored) {}
                        // A mismatch or a failed check stops here with only a log entry, and the
                        // file stays where it was downloaded.
                        if (!matchesSha256(dm, downloadId, expectedSha256)) {
                            Log.e(TAG, "Downloaded APK does not match expected SHA-256");
                            return;
                        }
                        installApk(activity, downloadId, dm);
                    }
                }
            };
            // Registered on the held application context rather than the activity, so the receiver
            // is not bound to the activity's lifecycle.
            context.registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        } catch (Exception e) {
            // A malformed URL or a refused enqueue is only logged; no caller is told.
            Log.e(TAG, "Download failed: " + e.getMessage(), e);
        }
    }

    private boolean matchesSha256(DownloadManager dm, long downloadId, String expectedSha256) {
        // A null or blank expected hash skips the check, which covers the public overload and a
        // response without sha256.
        if (expectedSha256 == null || expectedSha256.trim().isEmpty()) return true;
        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // A download row that is gone, or one with no local file, fails the check.
            if (cursor == null || !cursor.moveToFirst()) return false;
            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (localUri == null) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads the file in 8192-byte chunks so the whole APK is never held in memory.
            try (InputStream in = new FileInputStream(new File(Uri.parse(localUri).getPath()))) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            // Produces 64 lower-case hex characters, two per byte; the comparison ignores case and
            // surrounding spaces in the expected value.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(expectedSha256.trim());
        } catch (Exception e) {
            Log.e(TAG, "SHA-256 check failed: " + e.getMessage(), e);
            return false;
        }
    }

    private void installApk(Activity activity, long downloadId, DownloadManager dm) {
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = dm.query(query);
            // This cursor is not in a try-with-resources block, so every exit path closes it
            // explicitly.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
                Log.e(TAG, "Download cursor empty");
                return;
            }

            int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusCol);
            // A failed download also sends the completion broadcast; without a hash to stop it
            // earlier, it ends here.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                Log.e(TAG, "Download not successful, status: " + status);
                cursor.close();
                return;
            }

            int uriCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String localUri = cursor.getString(uriCol);
            cursor.close();

            File apkFile = new File(Uri.parse(localUri).getPath());
            // The file path becomes a content URI for the installer; the provider's configured
            // paths must cover the download directory or this call throws.
            Uri contentUri = FileProvider.getUriForFile(
                    activity,
                    FILE_PROVIDER_AUTHORITY,
                    apkFile
            );

            Intent installIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(installIntent);

        } catch (Exception e) {
            // Failures such as a provider path mismatch or no app handling the intent are only
            // logged.
            Log.e(TAG, "Install failed: " + e.getMessage(), e);
        }
    }
}
