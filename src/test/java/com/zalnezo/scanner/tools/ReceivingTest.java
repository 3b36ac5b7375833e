/*
 * Checks the receiving tool: a scanned item on the chosen receipt shows its actions, a condition
 * chip can be picked, printing sends one label to the stub printer, and confirming adds the item
 * to the receipt and raises its stock on the server. A scan that finds nothing hides the actions.
 * A second test restarts the server from an edited seed with no open receipt.
 */
package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.print.ZebraPrintManager;
import com.zalnezo.stubs.WarehouseServer;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ReceivingTest extends ToolTestBase {

    @Test
    public void receiveAnItemInAConditionAndPrintItsStockTag() throws Exception {
        // The Settings dialog keeps the printer address; the server prints to host[:port].
        ZebraPrintManager.getInstance(context).savePrinterSettings("127.0.0.1:" + printer.port());
        ReceivingActivity a = open(ReceivingActivity.class);
        // The first receipt has three lines, none received yet.
        choose(0);
        assertEquals("0 of 3 received", text(a, R.id.progressLabel));

        scan("036000291452");
        await(() -> shown(a, R.id.rcvActionButtons));
        assertEquals("Microchip ATMEGA328P-PU", text(a, R.id.rcvItemTitle));
        assertEquals("MPN: ATMEGA328P-PU", text(a, R.id.rcvItemDetails));
        ViewGroup chips = a.findViewById(R.id.rcvConditionChips);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Picks the condition chip whose text reads REF.
            if ("REF".equals(((TextView) chips.getChildAt(i)).getText().toString())) chips.getChildAt(i).performClick();
        }

        click(a, R.id.rcvPrintButton);
        // Waits up to 10 s for the printer stub to receive one job; the label must carry the MPN,
        // the condition and the bin A-01-02.
        assertTrue(printer.awaitJobs(1, 10_000));
        String label = printer.jobs().get(0);
        assertTrue(label, label.contains("ATMEGA328P-PU") && label.contains("Cond: REF") && label.contains("A-01-02"));
        await(() -> "Label printed".equals(toast()));

        click(a, R.id.rcvConfirmButton);
        await(() -> "Added to receipt".equals(toast()));
        assertEquals("1 of 3 received", text(a, R.id.progressLabel));
        // Confirming raises the item's stock on the server, to 121.
        assertEquals(121, item("ATMEGA328P-PU").get("quantity").getAsInt());

        // A scan that finds nothing takes the earlier item's actions away.
        scan("036000291452");
        await(() -> shown(a, R.id.rcvActionButtons));
        scan("000000000000");
        awaitText(a, R.id.rcvItemTitle, "Not Found");
        assertFalse(shown(a, R.id.rcvActionButtons));
    }

    @Test
    public void noOpenReceiptsAndScanWithoutAReceipt() throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        // Copies the seed, turning the receipt marked IN_PROGRESS into CLOSED, so no receipt is
        // open.
        Files.writeString(seed, Files.readString(Paths.get("stubs/seed.json"))
                .replace("\"Mouser\", \"status\": \"IN_PROGRESS\"", "\"Mouser\", \"status\": \"CLOSED\""));
        server.shutdown();
        server = new WarehouseServer(seed);
        // Port 0 takes any free port; the new server holds no sessions, so the test signs in
        // again.
        server.start(0);
        api = signIn();

        ReceivingActivity a = open(ReceivingActivity.class);
        await(() -> "No open receipts".equals(toast()));
        scan("036000291452");
        // Without a chosen receipt, a scan is refused with a toast.
        assertEquals("Select a receipt first", toast());
    }
}
