/*
 * Drives the transfer order screen through scans and checks both what it shows and what the server
 * records. One test chooses order t-701 from the list and picks it, one opens t-701 for task wt-3
 * and scans until the task completes, and one opens t-702 directly and scans in loading mode.
 */
package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnezo.scanner.R;

import org.junit.Test;

public class TransferOrderTest extends ToolTestBase {

    /**
     * Reads the badge of the row-th attached child view, so row counts from the first row on
     * screen, not from an adapter position.
     */
    private static String lineQuantity(TransferOrderActivity a, int row) {
        RecyclerView list = a.findViewById(R.id.toLineList);
        return ((TextView) list.getChildAt(row).findViewById(R.id.lineQuantityBadge)).getText().toString();
    }

    @Test
    public void pickedOrderScansAsPickAndProgressFollows() {
        TransferOrderActivity a = open(TransferOrderActivity.class);
        // Waits for the order list to load, so the next scan reaches a screen that has orders but
        // none chosen.
        await(() -> !"Loading...".equals(text(a, R.id.toSelectButton)));
        scan("074312345678");
        assertEquals("Select a transfer order first", toast());
        choose(0);
        awaitText(a, R.id.toModeBadge, "PICKING");
        assertEquals("0 of 2 picked", text(a, R.id.progressLabel));

        scan("074312345678");
        await(() -> "Scanned!".equals(toast()));
        assertEquals("1/3", lineQuantity(a, 0));
        assertEquals("Scan an item on this order", text(a, R.id.toScanPrompt));
        // The server's own record must show the pick too, not only the badge.
        assertEquals(1, server("/transfer-orders/t-701", null).getAsJsonArray("lines")
                .get(0).getAsJsonObject().get("quantityPicked").getAsInt());
    }

    @Test
    public void taskDrivenRunCompletesItsTaskWhenAllLinesAreScanned() {
        TransferOrderActivity a = openForTask(TransferOrderActivity.class, "wt-3", "t-701");
        awaitText(a, R.id.toModeBadge, "PICKING");
        // Three units of the first line and one of the second give 1 of 2 picked, and the fifth
        // scan finishes the second line.
        for (String code : new String[] {"ESP32-WROOM-32E", "ESP32-WROOM-32E", "ESP32-WROOM-32E", "LM358DR"}) {
            scan(code);
            await(() -> "Scan an item on this order".equals(text(a, R.id.toScanPrompt)));
        }
        awaitText(a, R.id.progressLabel, "1 of 2 picked");
        scan("LM358DR");
        awaitText(a, R.id.progressLabel, "2 of 2 scanned");
        awaitTaskCompleted("wt-3");
    }

    @Test
    public void loadingOrderScansAsLoad() {
        TransferOrderActivity a = open(TransferOrderActivity.class, "reference_id", "t-702");
        awaitText(a, R.id.toModeBadge, "LOADING");
        scan("036000291452");
        await(() -> "Scanned!".equals(toast()));
        assertEquals("1/2", lineQuantity(a, 0));
        assertEquals(1, server("/transfer-orders/t-702", null).getAsJsonArray("lines")
                .get(0).getAsJsonObject().get("quantityLoaded").getAsInt());
    }
}
