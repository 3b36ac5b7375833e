/*
 * Checks the put-away tool's three steps: scan an item, scan a bin, confirm. A task-driven move
 * updates the item's bin on the server, completes the task and resets to step 1. An unknown item
 * is refused, a move into the item's current bin is refused with item and bin kept, and Reset
 * returns to step 1.
 */
package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnezo.scanner.R;

import org.junit.Test;

public class PutAwayTest extends ToolTestBase {

    @Test
    public void scanItemScanBinConfirmMovesStockAndCompletesTheTask() {
        // The task has no reference document, so reference_id is passed as null.
        PutAwayActivity a = openForTask(PutAwayActivity.class, "wt-5", null);
        scan("012345678905");
        await(() -> shown(a, R.id.paSuggestedBin));
        // After the item scan, its current bin is suggested and step 2 asks for a bin.
        assertEquals("Suggested: A-01-01", text(a, R.id.paSuggestedBin));
        assertEquals("Step 2: Scan the destination bin", text(a, R.id.paInstructionText));

        scan("A-01-02");
        assertEquals("Texas Instruments LM358DR → A-01-02", text(a, R.id.paScannedInfo));
        click(a, R.id.paConfirmButton);
        await(() -> toast() != null && toast().startsWith("Put away complete"));
        awaitText(a, R.id.paInstructionText, "Step 1: Scan the item to put away");

        // The server now holds the new bin for the item.
        assertEquals("A-01-02", item("LM358DR").get("binLocation").getAsString());
        awaitTaskCompleted("wt-5");
    }

    @Test
    public void unknownItemRefusedBinAndReset() {
        PutAwayActivity a = open(PutAwayActivity.class);
        scan("000000000000");
        await(() -> "Product not found".equals(toast()));
        // Nothing is held after an unknown item, so Reset stays hidden.
        assertFalse(shown(a, R.id.paResetButton));

        // A refused move keeps item and bin so Confirm can be pressed again.
        scan("NE555P");
        await(() -> shown(a, R.id.paResetButton));
        scan("B-02-03");
        click(a, R.id.paConfirmButton);
        // Moving an item into the bin it is already in is refused by the server.
        await(() -> "Error: NE555P is already in B-02-03".equals(toast()));
        assertEquals("Confirm Put-Away", text(a, R.id.paConfirmButton));
        assertEquals("Texas Instruments NE555P → B-02-03", text(a, R.id.paScannedInfo));
        assertEquals("Step 3: Confirm the put-away", text(a, R.id.paInstructionText));

        click(a, R.id.paResetButton);
        assertEquals("Step 1: Scan the item to put away", text(a, R.id.paInstructionText));
        // Reset clears item and bin, so Confirm hides again.
        assertFalse(shown(a, R.id.paConfirmButton));
    }
}
