/*
 * Runs receiving against one chosen receipt. The user picks an open receipt from the server, or
 * one is handed in through the task reference. They then scan a barcode for lookup, choose a
 * condition chip, and confirm to add one unit or print a stock tag. The photo path goes through
 * the camera screen, sends the image bytes to the smart scan service and passes the response to a
 * result screen, whose accepted result counts as one received item. activeReceiptId gates
 * scanning, the lookup sets currentItem and clearScan resets it, and receivedCount and totalCount
 * feed the progress view. The launchers are registered in onCreate because AndroidX requires
 * registration before the activity starts.
 */
package com.zalnezo.scanner.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.camera.CameraActivity;
import com.zalnezo.scanner.smartscan.SmartScanResultActivity;
import com.zalnezo.scanner.ui.BaseScannerActivity;
import com.zalnezo.scanner.ui.ProgressAggregatorView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Receiving workflow with receipt / PO selection.
 * Flow: Select Receipt -> Scan item -> Condition -> Confirm
 * Smart Scan: a photo is sent for AI item identification.
 */
public class ReceivingActivity extends BaseScannerActivity {

    private ProgressAggregatorView progressView;
    private View scanCard;
    private TextView barcodeText, itemTitle, itemDetails, scanPrompt;
    private LinearLayout conditionChips, actionButtons;
    private MaterialButton confirmButton, printButton, selectReceiptButton, smartScanButton;

    /**
     * Null until a receipt is picked or taken from the task reference; barcode scans and smart
     * scan are refused with a toast while it is null.
     */
    private String activeReceiptId;
    /**
     * Starts as NEW, so the chip whose code equals NEW is the one shown checked when the chips are
     * built.
     */
    private String selectedCondition = "NEW";
    /**
     * Set only by a successful barcode lookup and cleared by clearScan or a failed lookup; confirm
     * and print return early while it is null.
     */
    private ApiModels.Item currentItem;
    /**
     * Counts successful adds plus accepted smart scans for the current receipt, and goes back to 0
     * when a receipt is picked.
     */
    private int receivedCount = 0;
    /**
     * Taken from the picked receipt's lineCount; the task reference path does not set it, so it
     * keeps its initial 0 there.
     */
    private int totalCount = 0;

    private ActivityResultLauncher<Intent> smartScanCameraLauncher;
    private ActivityResultLauncher<Intent> smartScanResultLauncher;

    @Override
    protected String getToolTitle() { return "Receiving"; }

    @Override
    protected int getToolIndex() { return 1; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiving);
        initBase();

        progressView = new ProgressAggregatorView(findViewById(R.id.progressAggregator));
        scanCard = findViewById(R.id.rcvScanCard);
        barcodeText = findViewById(R.id.rcvBarcodeText);
        itemTitle = findViewById(R.id.rcvItemTitle);
        itemDetails = findViewById(R.id.rcvItemDetails);
        conditionChips = findViewById(R.id.rcvConditionChips);
        actionButtons = findViewById(R.id.rcvActionButtons);
        confirmButton = findViewById(R.id.rcvConfirmButton);
        printButton = findViewById(R.id.rcvPrintButton);
        smartScanButton = findViewById(R.id.rcvSmartScanButton);
        selectReceiptButton = findViewById(R.id.rcvSelectReceiptButton);
        scanPrompt = findViewById(R.id.rcvScanPrompt);

        setupConditionChips();
        setupListeners();
        setupCameraLaunchers();

        progressView.setVisibility(View.GONE);

        // With a task reference the receipt id is used directly and the picker is skipped;
        // otherwise the open receipts are fetched and offered.
        String refId = getTaskReferenceId();
        if (refId == null) {
            loadReceipts();
        } else {
            activeReceiptId = refId;
            progressView.setVisibility(View.VISIBLE);
            selectReceiptButton.setText("Change Receipt");
            scanPrompt.setText(R.string.rcv_scan_prompt);
        }
    }

    private void setupConditionChips() {
        // Cleared first so that building the chips again does not leave duplicates beside the old
        // ones.
        conditionChips.removeAllViews();
        for (String code : ApiModels.ConditionCode.ALL) {
            Chip chip = new Chip(this);
            chip.setText(code);
            chip.setCheckable(true);
            chip.setChecked(code.equals(selectedCondition));
            chip.setChipBackgroundColorResource(R.color.chip_background);
            chip.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            // Single selection is done by hand: checking a chip records its code and unchecks
            // every other chip. Unchecking a chip leaves selectedCondition unchanged, so
            // unchecking the only checked chip keeps that code in use.
            chip.setOnCheckedChangeListener((v, isChecked) -> {
                if (isChecked) {
                    selectedCondition = code;
                    for (int i = 0; i < conditionChips.getChildCount(); i++) {
                        View child = conditionChips.getChildAt(i);
                        // Unchecking the other chips fires their own listeners with isChecked
                        // false, and those do nothing, so the loop does not recurse.
                        if (child instanceof Chip && child != chip) {
                            ((Chip) child).setChecked(false);
                        }
                    }
                }
            });
            conditionChips.addView(chip);
        }
    }

    private void setupListeners() {
        selectReceiptButton.setOnClickListener(v -> loadReceipts());
        confirmButton.setOnClickListener(v -> addToReceipt());
        printButton.setOnClickListener(v -> {
            // Printing needs a looked-up item, so the click does nothing before a successful scan.
            if (currentItem == null) return;
            ApiModels.PrintStockTagRequest req = new ApiModels.PrintStockTagRequest();
            req.mpn = currentItem.mpn;
            req.manufacturer = currentItem.manufacturer;
            // A null item quantity prints as 1; the tag always asks for one copy, with the
            // condition currently selected.
            req.quantity = currentItem.quantity != null ? currentItem.quantity : 1;
            req.conditionCode = selectedCondition;
            req.binLocation = currentItem.binLocation;
            req.printerAddress = printManager.getSelectedPrinterAddress();
            req.copies = 1;
            // Disabled while the request is pending so repeated taps cannot send duplicate prints;
            // both callbacks enable it again.
            printButton.setEnabled(false);
            apiClient.printStockTag(req, new ArrowApiClient.ApiCallback<ApiModels.PrintResponse>() {
                @Override public void onSuccess(ApiModels.PrintResponse r) { printButton.setEnabled(true); Toast.makeText(ReceivingActivity.this, "Label printed", Toast.LENGTH_SHORT).show(); }
                @Override public void onError(String msg) { printButton.setEnabled(true); Toast.makeText(ReceivingActivity.this, "Print error: " + msg, Toast.LENGTH_LONG).show(); }
            });
        });

        smartScanButton.setOnClickListener(v -> {
            // The receipt id is sent with the image, so a receipt must be active before the camera
            // opens.
            if (activeReceiptId == null) {
                Toast.makeText(this, "Select a receipt first", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, CameraActivity.class);
            // The camera mode goes across as the enum's name string.
            intent.putExtra("mode", CameraActivity.Mode.PHOTO.name());
            smartScanCameraLauncher.launch(intent);
        });
    }

    private void setupCameraLaunchers() {
        // Only an OK result with data that carries a file_path starts processing; a cancel or a
        // missing path is ignored without a message.
        smartScanCameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String filePath = result.getData().getStringExtra("file_path");
                    if (filePath != null) {
                        processSmartScan(filePath);
                    }
                }
            });

        smartScanResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // A missing accepted flag reads as false, so only an explicit acceptance
                    // counts; for example, accepting on a 12-line receipt after 4 adds shows 5/12.
                    boolean accepted = result.getData().getBooleanExtra("accepted", false);
                    if (accepted) {
                        receivedCount++;
                        progressView.update(receivedCount, totalCount, "received");
                        clearScan();
                        Toast.makeText(this, "Item added to receipt", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    private void processSmartScan(String imagePath) {
        Toast.makeText(this, "Processing image with AI...", Toast.LENGTH_SHORT).show();
        File imageFile = new File(imagePath);
        // The path comes from the camera screen; if the file is gone, processing stops here before
        // any bytes are read.
        if (!imageFile.exists()) {
            Toast.makeText(this, "Image not found", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The whole image is read into memory and sent in one request; a read failure lands in
            // the IOException branch below.
            byte[] imageBytes = readFileBytes(imageFile);
            apiClient.smartScan(activeReceiptId, imageBytes, new ArrowApiClient.ApiCallback<ApiModels.SmartScanResponse>() {
                @Override
                public void onSuccess(ApiModels.SmartScanResponse response) {
                    // The UI changes in both smart scan callbacks are wrapped in runOnUiThread.
                    runOnUiThread(() -> {
                        // A response with success false shows its message and opens no result
                        // screen.
                        if (response.success) {
                            Intent intent = new Intent(ReceivingActivity.this, SmartScanResultActivity.class);
                            intent.putExtra("image_path", imagePath);
                            intent.putExtra("receipt_id", activeReceiptId);
                            // The response is serialized with Gson so the result screen receives
                            // it as a string extra, along with the image path and receipt id.
                            intent.putExtra("smart_scan_response", new Gson().toJson(response));
                            smartScanResultLauncher.launch(intent);
                        } else {
                            Toast.makeText(ReceivingActivity.this, "Smart scan failed: " + response.message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                @Override
                public void onError(String msg) {
                    runOnUiThread(() -> Toast.makeText(ReceivingActivity.this, "Error: " + msg, Toast.LENGTH_LONG).show());
                }
            });
        } catch (IOException e) {
            Toast.makeText(this, "Failed to read image", Toast.LENGTH_LONG).show();
        }
    }

    private void loadReceipts() {
        // The button is locked and shows a loading label during the fetch; both callbacks restore
        // its enabled state and text.
        selectReceiptButton.setEnabled(false);
        selectReceiptButton.setText("Loading...");
        apiClient.getReceipts(new ArrowApiClient.ApiCallback<List<ApiModels.Receipt>>() {
            @Override
            public void onSuccess(List<ApiModels.Receipt> receipts) {
                selectReceiptButton.setEnabled(true);
                selectReceiptButton.setText(R.string.rcv_select_receipt);
                // A null or empty list shows a toast and no dialog, so the current receipt stays
                // as it was.
                if (receipts == null || receipts.isEmpty()) {
                    Toast.makeText(ReceivingActivity.this, "No open receipts", Toast.LENGTH_SHORT).show();
                    return;
                }
                showReceiptPicker(receipts);
            }
            @Override
            public void onError(String msg) {
                selectReceiptButton.setEnabled(true);
                selectReceiptButton.setText(R.string.rcv_select_receipt);
                Toast.makeText(ReceivingActivity.this, "Error: " + msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showReceiptPicker(List<ApiModels.Receipt> receipts) {
        // Each entry reads as the display name followed by the line count, for example "(12
        // items)".
        String[] items = new String[receipts.size()];
        for (int i = 0; i < receipts.size(); i++) {
            items[i] = receipts.get(i).getDisplayName() + " (" + receipts.get(i).lineCount + " items)";
        }
        new AlertDialog.Builder(this)
            .setTitle("Select Receipt / PO")
            .setItems(items, (dialog, which) -> {
                // which is the tapped row's index, and items was built in the same order as
                // receipts, so it picks the matching receipt.
                ApiModels.Receipt r = receipts.get(which);
                activeReceiptId = r.id;
                // Picking a receipt resets progress: a receipt with lineCount 12 shows 0/12 even
                // when one was partly received before.
                totalCount = r.lineCount;
                receivedCount = 0;
                progressView.setVisibility(View.VISIBLE);
                progressView.update(0, totalCount, "received");
                selectReceiptButton.setText("Change Receipt");
                scanPrompt.setText(R.string.rcv_scan_prompt);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void addToReceipt() {
        // Adding needs both a looked-up item and an active receipt; otherwise the tap is ignored.
        if (currentItem == null || activeReceiptId == null) return;
        confirmButton.setEnabled(false);
        confirmButton.setText("Adding...");
        // Always adds a quantity of 1 for the item's MPN with the selected condition.
        apiClient.addToReceipt(activeReceiptId, currentItem.mpn, 1, selectedCondition, null,
                new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
            @Override public void onSuccess(ApiModels.ScanResponse r) {
                confirmButton.setEnabled(true);
                confirmButton.setText(R.string.btn_confirm);
                // Counts one line per successful add; the third add on a 12-line receipt shows
                // 3/12. The scan card is then cleared for the next barcode.
                receivedCount++;
                progressView.update(receivedCount, totalCount, "received");
                clearScan();
                Toast.makeText(ReceivingActivity.this, "Added to receipt", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(String msg) {
                confirmButton.setEnabled(true);
                confirmButton.setText(R.string.btn_confirm);
                Toast.makeText(ReceivingActivity.this, "Error: " + msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the screen to the waiting state and drops the item, so print and confirm guard
     * against a stale item.
     */
    private void clearScan() {
        currentItem = null;
        scanCard.setVisibility(View.GONE);
        actionButtons.setVisibility(View.GONE);
        scanPrompt.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBarcodeScanned(String barcode, String barcodeType) {
        // Without a receipt the scan is dropped and the card stays hidden.
        if (activeReceiptId == null) {
            Toast.makeText(this, "Select a receipt first", Toast.LENGTH_SHORT).show();
            return;
        }
        // The card is shown with a placeholder title before the lookup answers, so the user sees
        // the barcode at once.
        scanPrompt.setVisibility(View.GONE);
        scanCard.setVisibility(View.VISIBLE);
        barcodeText.setText(barcode);
        itemTitle.setText("Looking up...");
        itemDetails.setText("");
        apiClient.lookupBarcode(barcode, new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
            @Override public void onSuccess(ApiModels.ScanResponse result) {
                // An item counts as found only when the response reports success and carries an
                // item; otherwise the action buttons are hidden and currentItem is cleared.
                if (result.success && result.item != null) {
                    currentItem = result.item;
                    itemTitle.setText(result.item.getDisplayTitle());
                    itemDetails.setText(result.item.mpn != null ? "MPN: " + result.item.mpn : "");
                    actionButtons.setVisibility(View.VISIBLE);
                } else {
                    currentItem = null;
                    actionButtons.setVisibility(View.GONE);
                    itemTitle.setText("Not Found");
                    itemDetails.setText("Not in inventory");
                }
            }
            // On a lookup error the card shows the error message in place of details, and no item
            // is kept.
            @Override public void onError(String msg) {
                currentItem = null;
                actionButtons.setVisibility(View.GONE);
                itemTitle.setText("Error");
                itemDetails.setText(msg);
            }
        });
    }
}
