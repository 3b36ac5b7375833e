package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnezo.scanner.ServerTestBase;
import com.zalnezo.scanner.api.ArrowApiClient;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Signed-in tool screens against the replacement server, and ways to read what they show. */
abstract class ToolTestBase extends ServerTestBase {

    protected ArrowApiClient api;

    @Before
    public void signInDana() {
        api = signIn();
    }

    /** Opens a tool as the launcher or a task card does; extras come as name, value pairs. */
    protected <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(context, type);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens a tool for a task, with the task extras the tools read. */
    protected <T extends Activity> T openForTask(Class<T> type, String taskId, String referenceId) {
        return open(type, "task_id", taskId, "reference_id", referenceId);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the picker dialog a tool opens and chooses its row. */
    protected static void choose(int row) {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
    }

    /** Waits until the view with this id shows the text. */
    protected static void awaitText(Activity activity, int id, String expected) {
        await(() -> expected.equals(text(activity, id)));
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        return view.getVisibility() == View.VISIBLE;
    }

    /** What the server now holds, read with dana's token (a POST when body is not null). */
    protected JsonObject server(String path, String body) {
        Request.Builder request = new Request.Builder().url(server.apiUrl() + path)
                .header("Authorization", "Bearer " + api.getApiToken());
        if (body != null) request.post(RequestBody.create(body, MediaType.parse("application/json")));
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The product as the server's lookup answers it. */
    protected JsonObject item(String code) {
        return server("/inventory/lookup", "{\"mpn\":\"" + code + "\"}").getAsJsonObject("item");
    }

    /** Waits until the server holds the task as completed. */
    protected void awaitTaskCompleted(String taskId) {
        await(() -> {
            for (JsonElement task : server("/warehouse-tasks?status=COMPLETED", null).getAsJsonArray("data")) {
                if (taskId.equals(task.getAsJsonObject().get("id").getAsString())) return true;
            }
            return false;
        });
    }
}
