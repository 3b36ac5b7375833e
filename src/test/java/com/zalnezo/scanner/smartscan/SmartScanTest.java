/*
 * Drives Smart Scan from the receiving screen against the stub server and stub printer. Each test
 * picks the first receipt, taps Smart Scan, takes a photo with CameraActivityTest's helper and
 * hands the camera's result back to ReceivingActivity, which starts the result screen. The tests
 * then accept, rescan or feed a file that is not a photo. They check what is shown, what the
 * server stores on the receipt, what the printer receives and what the receiving screen reports.
 */
package com.zalnezo.scanner.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ServerTestBase;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.camera.CameraActivity;
import com.zalnezo.scanner.camera.CameraActivityTest;
import com.zalnezo.scanner.print.ZebraPrintManager;
import com.zalnezo.scanner.tools.ReceivingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SmartScanTest extends ServerTestBase {

    /** Receiving with receipt RCV-0501 picked, Smart Scan tapped; returns the camera intent it started. */
    private Intent startSmartScan(ReceivingActivity[] receiving) {
        signIn();
        // The one-element array hands the activity back to the caller alongside the returned
        // camera intent.
        receiving[0] = Robolectric.buildActivity(ReceivingActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        receiving[0].findViewById(R.id.rcvSmartScanButton).performClick();
        return started(receiving[0], CameraActivity.class);
    }

    /** Takes the photo, hands it back to Receiving and opens the result screen it starts. */
    private SmartScanResultActivity scanToResult(ReceivingActivity[] receiving) {
        Intent cameraIntent = startSmartScan(receiving);
        CameraActivity camera = CameraActivityTest.takePhoto(context, cameraIntent);
        shadowOf(receiving[0]).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Intent[] result = new Intent[1];
        // The lambda assigns through an array because a lambda cannot assign a local. The wait
        // ends once the result screen has been started.
        await(() -> (result[0] = started(receiving[0], SmartScanResultActivity.class)) != null);
        assertEquals("r-501", result[0].getStringExtra("receipt_id"));
        return Robolectric.buildActivity(SmartScanResultActivity.class, result[0]).setup().get();
    }

    @Test
    public void smartScanShowsResultAndAcceptPrintsTag() throws Exception {
        ZebraPrintManager.getInstance(context).savePrinterSettings("127.0.0.1:" + printer.port());
        ReceivingActivity[] receiving = new ReceivingActivity[1];
        SmartScanResultActivity screen = scanToResult(receiving);
        shadowOf(Looper.getMainLooper()).idle(); // the layout pass that places the label regions
        // The response handed to the result screen is parsed back, so the expected values come
        // from it instead of being repeated here.
        ApiModels.SmartScanResponse sent = new Gson().fromJson(
                screen.getIntent().getStringExtra("smart_scan_response"), ApiModels.SmartScanResponse.class);

        assertEquals("ATMEGA328P-PU", text(screen, R.id.mpnValue));
        assertEquals("Microchip", text(screen, R.id.brandValue));
        assertEquals(View.GONE, screen.findViewById(R.id.serialRow).getVisibility());
        assertEquals("$3.61", text(screen, R.id.msrpValue));
        // The badge shows the mean of the MPN and brand confidences followed by a percent sign,
        // computed here the same way.
        assertEquals((sent.extraction.mpn.confidence + sent.extraction.brand.confidence) / 2 + "%",
                text(screen, R.id.confidenceBadge));
        assertEquals(sent.suggestion.reason, text(screen, R.id.recommendationText));
        assertEquals(R.drawable.ic_circle_green,
                shadowOf(screen.findViewById(R.id.mpnValidIndicator).getBackground()).getCreatedFromResId());
        View overlay = screen.findViewById(R.id.labelOverlay);
        // A new ARGB_8888 bitmap starts fully transparent, so any non-zero pixel after drawing the
        // overlay shows that the regions were painted.
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue("regions drawn", Arrays.stream(pixels).anyMatch(p -> p != 0));

        // Accepting stores one item on the receipt, prints a tag naming the brand and part, and
        // finishes the screen. Its result, fed back to receiving, gives the confirmation toast.
        screen.findViewById(R.id.acceptButton).performClick();
        await(screen::isFinishing);
        assertEquals("Label printed!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, CameraActivityTest.stored(server, "receipt", "r-501", "items"));
        assertTrue(printer.awaitJobs(1, 5000));
        assertTrue(printer.jobs().get(0).contains("Microchip ATMEGA328P-PU"));
        shadowOf(receiving[0]).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        assertEquals("Item added to receipt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptedSerialIsReceivedAndPrintedOnTheTag() throws Exception {
        ZebraPrintManager.getInstance(context).savePrinterSettings("127.0.0.1:" + printer.port());
        boolean[] received = new boolean[1];
        // With the MCU line full, the photo reads the serialized UPS of the next line.
        signIn().addToReceipt("r-501", "ATMEGA328P-PU", 30, "NEW", null, new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
            @Override public void onSuccess(ApiModels.ScanResponse result) { received[0] = true; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        await(() -> received[0]);
        SmartScanResultActivity screen = scanToResult(new ReceivingActivity[1]);
        String serial = text(screen, R.id.serialValue);
        assertTrue(serial, serial.startsWith("SN"));

        screen.findViewById(R.id.acceptButton).performClick();
        await(screen::isFinishing);
        assertTrue(printer.awaitJobs(1, 5000));
        assertTrue(printer.jobs().get(0).contains(serial));
        // The serial read from the photo appears on the printed tag and comes back in the result
        // intent.
        assertEquals(serial, shadowOf(screen).getResultIntent().getStringExtra(SmartScanResultActivity.RESULT_SERIAL));
    }

    @Test
    public void rescanReturnsWithoutAdding() throws Exception {
        ReceivingActivity[] receiving = new ReceivingActivity[1];
        SmartScanResultActivity screen = scanToResult(receiving);
        // Rescan finishes at once with a cancelled result, and passing that result back to
        // receiving adds nothing.
        screen.findViewById(R.id.rescanButton).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(receiving[0]).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
        assertNotEquals("Item added to receipt", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CameraActivityTest.stored(server, "receipt", "r-501", "items"));
    }

    @Test
    public void failedScanShowsTheServersMessage() throws Exception {
        ReceivingActivity[] receiving = new ReceivingActivity[1];
        Intent cameraIntent = startSmartScan(receiving);
        // A plain text file given as the photo path makes the server reject the scan. Its message
        // is shown after a fixed prefix, and no result screen opens.
        File notPhoto = new File(context.getFilesDir(), "not-a-photo.txt");
        Files.write(notPhoto.toPath(), "plain text".getBytes());
        shadowOf(receiving[0]).receiveResult(cameraIntent, Activity.RESULT_OK,
                new Intent().putExtra("file_path", notPhoto.getPath()));

        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Smart scan failed"));
        assertEquals("Smart scan failed: No label found: the photo is not a JPEG", ShadowToast.getTextOfLatestToast());
        assertNull(started(receiving[0], SmartScanResultActivity.class));
    }
}
