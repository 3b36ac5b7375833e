/*
 * Checks the picking tool: choosing a shipment shows its first line's product, bin and quantity,
 * and each matching scan lowers that quantity by one. A task-driven pick moves to the next line
 * when a line is done and completes its task on the server.
 */
package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnezo.scanner.R;

import org.junit.Test;

public class PickingTest extends ToolTestBase {

    @Test
    public void pickShipmentAndScanItsLines() {
        PickingActivity a = open(PickingActivity.class);
        choose(0);
        awaitText(a, R.id.pickProductName, "Dual Op-Amp");
        assertEquals("A-01-01", text(a, R.id.pickBinLocation));
        assertEquals("Pick qty: 20", text(a, R.id.pickQuantity));

        scan("012345678905");
        // A code that matches no unpicked line only raises a toast.
        assertEquals("No matching unpicked line for: 012345678905", toast());
        // The MPN matches in lower case, taking 20 down to 19.
        scan("lm358dr");
        assertEquals("Pick qty: 19", text(a, R.id.pickQuantity));
    }

    @Test
    public void taskDrivenPickCompletesItsTask() {
        PickingActivity a = openForTask(PickingActivity.class, "wt-2", "s-301");
        awaitText(a, R.id.pickQuantity, "Pick qty: 20");
        // Twenty scans finish the first line, so the card moves to the next product.
        for (int i = 0; i < 20; i++) scan("LM358DR");
        assertEquals("Cortex-M3 MCU", text(a, R.id.pickProductName));
        assertEquals("1 of 2 picked", text(a, R.id.progressLabel));
        scan("LM358DR");
        assertEquals("No matching unpicked line for: LM358DR", toast());
        // Scanning the product name also matches; three scans finish the last line.
        for (int i = 0; i < 3; i++) scan("Cortex-M3 MCU");
        assertEquals("All items picked!", toast());
        assertFalse(shown(a, R.id.pickTargetCard));
        assertEquals("2 of 2 picked", text(a, R.id.progressLabel));
        awaitTaskCompleted("wt-2");
    }
}
