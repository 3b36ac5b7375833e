/*
 * Exercises the cycle count tool on ToolTestBase's signed-in screens: counting a line chosen by
 * tapping it, counting a task's lines by scanned bin labels, and reading a count list the server
 * sends as a bare array. submit types a quantity, clicks Submit and waits for either the quantity
 * panel to close (count accepted) or the "Enter a count" toast (count refused). Stored counts and
 * task completion are then read back from the server.
 */
package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.api.ApiModels;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class CycleCountTest extends ToolTestBase {

    private void submit(CycleCountActivity a, String quantity) {
        ((EditText) a.findViewById(R.id.ccQuantityInput)).setText(quantity);
        // Clearing the last toast makes the wait below react only to a toast raised by this
        // submit.
        ShadowToast.reset();
        click(a, R.id.ccSubmitButton);
        await(() -> !shown(a, R.id.ccQuantityPanel) || "Enter a count".equals(toast()));
    }

    @Test
    public void tapALineEnterACountAndSeeTheVariance() {
        CycleCountActivity a = open(CycleCountActivity.class);
        // The first count in the picker is c-901, whose three lines are listed.
        choose(0);
        await(() -> ((RecyclerView) a.findViewById(R.id.ccLineList)).getChildCount() == 3);
        ((RecyclerView) a.findViewById(R.id.ccLineList)).getChildAt(0).performClick();
        assertEquals("Bin: A-01-01", text(a, R.id.ccBinLabel));
        assertEquals("Expected: 250", text(a, R.id.ccExpectedLabel));

        submit(a, "");
        assertEquals("Enter a count", toast());
        // 99999999999 is larger than an int can hold (2147483647); the tool answers it with the
        // same toast as an empty field.
        submit(a, "99999999999");
        assertEquals("Enter a count", toast());
        submit(a, "248");
        // 248 counted against 250 expected gives a variance of 248 - 250 = -2.
        assertEquals("Variance: -2", toast());
        assertEquals("1 of 3 counted", text(a, R.id.progressLabel));
        // The count is stored on the server on the first line of c-901.
        assertEquals(248, server("/cycle-counts/c-901", null).getAsJsonArray("lines")
                .get(0).getAsJsonObject().get("countedQuantity").getAsInt());

        // Change Count drops the chosen line.
        ((RecyclerView) a.findViewById(R.id.ccLineList)).getChildAt(0).performClick();
        assertTrue(shown(a, R.id.ccQuantityPanel));
        // Select reopens the count picker; choosing again closes the quantity panel.
        click(a, R.id.ccSelectButton);
        choose(0);
        await(() -> !shown(a, R.id.ccQuantityPanel));
    }

    @Test
    public void taskDrivenCountByBinLabelsCompletesItsTask() {
        // With a task and its reference, the count opens without a picker.
        CycleCountActivity a = openForTask(CycleCountActivity.class, "wt-4", "c-901");
        awaitText(a, R.id.progressLabel, "0 of 3 counted");
        String[][] bins = {{"a-01-02", "120"}, {"A-02-01", "81"}, {"A-01-01", "250"}};
        for (String[] bin : bins) {
            scan(bin[0]);
            // Bins match regardless of case, and the label shows them upper-cased.
            assertEquals("Bin: " + bin[0].toUpperCase(), text(a, R.id.ccBinLabel));
            submit(a, bin[1]);
        }
        // The last bin's 250 equals its expected 250, hence the match toast.
        assertEquals("Count matches!", toast());
        assertFalse(shown(a, R.id.ccQuantityPanel));
        assertEquals("3 of 3 counted", text(a, R.id.progressLabel));
        awaitTaskCompleted("wt-4");
    }

    @Test
    public void countsServedAsABareArrayAreListedToo() throws Exception {
        try (MockWebServer bare = new MockWebServer()) {
            // The mock server answers once with a JSON array instead of a wrapped object, and
            // try-with-resources shuts it down afterwards.
            bare.enqueue(new MockResponse().setBody("[{\"id\":\"c-7\"}]"));
            api.setCustomApiUrl(bare.url("/api").toString());
            List<List<ApiModels.CycleCount>> got = new ArrayList<>();
            api.getCycleCounts(new ArrowApiClient.ApiCallback<List<ApiModels.CycleCount>>() {
                @Override public void onSuccess(List<ApiModels.CycleCount> counts) { got.add(counts); }
                @Override public void onError(String message) { fail(message); }
            });
            await(() -> !got.isEmpty());
            assertEquals("c-7", got.get(0).get(0).id);
        }
    }
}
