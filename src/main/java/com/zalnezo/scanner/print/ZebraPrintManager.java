/*
 * Sends ZPL label text to a networked printer over a raw TCP socket, with the printer address and
 * port kept in shared preferences. A single process-wide instance loads the saved address and port
 * when it is created, and savePrinterSettings updates both the preferences and the in-memory
 * fields that later jobs read. printStockTag builds a label through generateStockTagZpl, which
 * passes every text field through sanitizeForZpl, and then hands the label to printZpl. printZpl
 * and testConnection both stop early when no address is set, and otherwise queue their socket work
 * on one background thread.
 */
package com.zalnezo.scanner.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages printing to Zebra networked printers.
 * Uses a TCP socket connection (port 9100 by default) to send ZPL commands.
 */
public class ZebraPrintManager {

    private static final String TAG = "ZebraPrintManager";
    /**
     * Used when no port was saved, and by the one-argument savePrinterSettings.
     */
    private static final int DEFAULT_PRINTER_PORT = 9100;
    private static final int CONNECTION_TIMEOUT = 5000; // 5 seconds
    /**
     * Read timeout set after connecting; the jobs here only write, and a socket read timeout does
     * not limit writes.
     */
    private static final int SOCKET_TIMEOUT = 10000; // 10 seconds

    private static final String PREFS_NAME = "arrow_scanner_prefs";
    private static final String PREF_PRINTER_ADDRESS = "printer_address";
    private static final String PREF_PRINTER_PORT = "printer_port";

    /**
     * Created lazily by getInstance from the application context, so the singleton keeps no
     * activity alive.
     */
    private static ZebraPrintManager instance;
    private final Context context;
    /**
     * Single worker thread, so print and test jobs never overlap and run in the order they were
     * submitted.
     */
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String printerAddress;
    private int printerPort;

    public interface PrintCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * synchronized so that two threads calling it first at the same moment cannot create two
     * instances.
     */
    public static synchronized ZebraPrintManager getInstance(Context context) {
        if (instance == null) {
            instance = new ZebraPrintManager(context.getApplicationContext());
        }
        return instance;
    }

    private ZebraPrintManager(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        loadSettings();
    }

    private void loadSettings() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        printerAddress = prefs.getString(PREF_PRINTER_ADDRESS, null);
        printerPort = prefs.getInt(PREF_PRINTER_PORT, DEFAULT_PRINTER_PORT);
    }

    public void savePrinterSettings(String address, int port) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes the preferences asynchronously, but the fields below change at once, so the
        // next job uses the new values even before the write finishes.
        prefs.edit()
                .putString(PREF_PRINTER_ADDRESS, address)
                .putInt(PREF_PRINTER_PORT, port)
                .apply();
        this.printerAddress = address;
        this.printerPort = port;
    }

    public void savePrinterSettings(String address) {
        savePrinterSettings(address, DEFAULT_PRINTER_PORT);
    }

    public String getSelectedPrinterAddress() {
        return printerAddress;
    }

    public boolean isPrinterConfigured() {
        return printerAddress != null && !printerAddress.isEmpty();
    }

    /**
     * Print ZPL content to the configured printer via TCP socket.
     */
    public void printZpl(String zplContent, PrintCallback callback) {
        // When no printer is configured, the callback runs at once on the caller's thread and no
        // socket work is queued.
        if (!isPrinterConfigured()) {
            callback.onError("No printer configured");
            return;
        }

        // The task reads printerAddress and printerPort when it runs, not when it is queued, so
        // settings saved in between apply to this job.
        executor.execute(() -> {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(printerAddress, printerPort), CONNECTION_TIMEOUT);
                socket.setSoTimeout(SOCKET_TIMEOUT);

                OutputStream outputStream = socket.getOutputStream();
                // Success here means the UTF-8 bytes were flushed to the socket, not that the
                // printer acknowledged or printed them.
                outputStream.write(zplContent.getBytes("UTF-8"));
                outputStream.flush();

                Log.i(TAG, "ZPL sent to printer successfully");
                // Runs on the executor thread; unlike testConnection, this result is not posted to
                // the main thread.
                callback.onSuccess();

            } catch (IOException e) {
                Log.e(TAG, "Print failed", e);
                callback.onError("Print failed: " + e.getMessage());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {}
                }
            }
        });
    }

    /**
     * Test connection to the configured printer.
     */
    public void testConnection(PrintCallback callback) {
        if (!isPrinterConfigured()) {
            callback.onError("No printer configured");
            return;
        }

        executor.execute(() -> {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(printerAddress, printerPort), CONNECTION_TIMEOUT);
                // A successful connect is the whole test; the second close in the finally block
                // has no further effect on a closed socket.
                socket.close();

                Log.i(TAG, "Printer connection test successful");
                // Both outcomes are posted to the main thread, so callers can touch views
                // directly.
                mainHandler.post(callback::onSuccess);

            } catch (IOException e) {
                Log.e(TAG, "Printer connection test failed", e);
                mainHandler.post(() -> callback.onError("Connection failed: " + e.getMessage()));
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {}
                }
            }
        });
    }

    /**
     * Generate and print a stock tag for inventory items.
     */
    public void printStockTag(String mpn, String manufacturer, int quantity, String conditionCode,
                              String binLocation, String dateCode, PrintCallback callback) {
        String zpl = generateStockTagZpl(mpn, manufacturer, quantity, conditionCode, binLocation, dateCode);
        printZpl(zpl, callback);
    }

    /**
     * Generate ZPL for a stock tag.
     */
    private String generateStockTagZpl(String mpn, String manufacturer, int quantity,
                                        String conditionCode, String binLocation, String dateCode) {
        // ^XA opens the label and ^XZ closes it; each ^FOx,y places a field in dots from the
        // top-left corner, and ^FS ends the field.
        StringBuilder zpl = new StringBuilder();

        // ZPL header
        zpl.append("^XA\n");

        // Set label width to 812 dots
        zpl.append("^PW812\n");

        // Label home position
        zpl.append("^LH0,0\n");

        // Manufacturer at top
        zpl.append("^FO30,30^A0N,50,50^FD")
           .append(sanitizeForZpl(manufacturer != null ? manufacturer : ""))
           .append("^FS\n");

        // MPN in large font
        zpl.append("^FO30,90^A0N,70,70^FD")
           .append(sanitizeForZpl(mpn != null ? mpn : ""))
           .append("^FS\n");

        // Barcode of MPN
        zpl.append("^FO30,170^BCN,100,Y,N,N^FD")
           .append(sanitizeForZpl(mpn != null ? mpn : ""))
           .append("^FS\n");

        // Quantity
        zpl.append("^FO30,300^A0N,40,40^FDQTY: ").append(quantity).append("^FS\n");

        // Condition code
        zpl.append("^FO250,300^A0N,40,40^FD")
           .append(sanitizeForZpl(conditionCode != null ? conditionCode : "NEW"))
           .append("^FS\n");

        // Bin location if present
        if (binLocation != null && !binLocation.isEmpty()) {
            zpl.append("^FO450,300^A0N,40,40^FDBIN: ")
               .append(sanitizeForZpl(binLocation))
               .append("^FS\n");
        }

        // Date code if present
        if (dateCode != null && !dateCode.isEmpty()) {
            zpl.append("^FO30,350^A0N,30,30^FDDC: ")
               .append(sanitizeForZpl(dateCode))
               .append("^FS\n");
        }

        // End label
        zpl.append("^XZ\n");

        return zpl.toString();
    }

    /**
     * Sanitize text for ZPL by removing special characters.
     */
    private String sanitizeForZpl(String text) {
        // Removes ^ and ~, which start ZPL commands, and backslashes, then trims, so field data
        // cannot end a field early; for example ' AB^C~1 ' becomes 'ABC1'.
        if (text == null) return "";
        // Remove characters that could break ZPL
        return text.replace("^", "")
                   .replace("~", "")
                   .replace("\\", "")
                   .trim();
    }
}
