package com.zalnezo.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnezo.scanner.print.ZebraPrintManager;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Direct printing: ZPL over TCP to the printer at the saved address and port. */
public class ZebraPrintManagerTest extends ServerTestBase {

    /**
     * A CopyOnWriteArrayList, so callbacks can add to it from other threads while the test thread
     * reads it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final ZebraPrintManager.PrintCallback callback = new ZebraPrintManager.PrintCallback() {
        @Override public void onSuccess() { results.add("ok"); }
        @Override public void onError(String error) { results.add(error); }
    };

    @Test
    public void stockTagsAndZplReachThePrinterAtTheSavedAddress() throws Exception {
        ZebraPrintManager print = ZebraPrintManager.getInstance(context);
        print.savePrinterSettings("127.0.0.1", printer.port());
        // The manufacturer contains the ZPL characters ^ and ~; the tag holds Texas Instruments
        // without them.
        print.printStockTag("LM358DR", "Texas ^Instruments~", 25, "REF", "A-01-01", "2425", callback);
        assertTrue(printer.awaitJobs(1, 10_000));
        String tag = printer.jobs().get(0);
        // Each tag opens with ^XA and a ^PW812 print width and closes with ^XZ.
        assertTrue(tag, tag.startsWith("^XA\n^PW812\n") && tag.endsWith("^XZ\n"));
        for (String field : new String[] {"^FDTexas Instruments^FS", "^A0N,70,70^FDLM358DR^FS",
                "^BCN,100,Y,N,N^FDLM358DR^FS", "^FDQTY: 25^FS", "^FDREF^FS", "^FDBIN: A-01-01^FS", "^FDDC: 2425^FS"}) {
            assertTrue(field, tag.contains(field));
        }

        // Without condition, bin and date code the tag says NEW and leaves both lines out.
        print.printStockTag("LM358DR", null, 1, null, "", null, callback);
        assertTrue(printer.awaitJobs(2, 10_000));
        String bare = printer.jobs().get(1);
        assertTrue(bare.contains("^FDNEW^FS"));
        assertFalse(bare.contains("BIN:") || bare.contains("DC:"));

        print.printZpl("^XA^FO30,30^FDHello^FS^XZ", callback);
        assertTrue(printer.awaitJobs(3, 10_000));
        assertEquals("^XA^FO30,30^FDHello^FS^XZ", printer.jobs().get(2));
        // Jobs can reach the printer before their callbacks run, so the results are awaited
        // separately.
        await(() -> results.size() == 3);
        assertEquals(List.of("ok", "ok", "ok"), results);
    }

    @Test
    public void printingWithoutSavedPrinterReportsNoPrinterConfigured() {
        ZebraPrintManager print = ZebraPrintManager.getInstance(context);
        // Without a saved printer, both calls report the error at once, as the immediate assertion
        // shows, and nothing is sent.
        print.printZpl("^XA^XZ", callback);
        print.printStockTag("LM358DR", "Texas Instruments", 1, "NEW", "A-01-01", null, callback);
        assertEquals(List.of("No printer configured", "No printer configured"), results);
        assertTrue(printer.jobs().isEmpty());
    }
}
