/*
 * Runs a three-step put-away: scan a product barcode, scan a destination bin, then confirm to move
 * one unit of the product there. currentStep drives both onBarcodeScanned, which treats each scan
 * according to the step, and updateStepUI, which redraws the step indicators and shows only the
 * views for that step. Scans move the steps forward only. resetFlow, called by the reset button
 * and after a successful transfer, goes back to step one and clears the scanned values. Confirming
 * calls transferInventory and, on success, the base class's completeCurrentTask.
 */
package com.zalnezo.scanner.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.ui.BaseScannerActivity;
import com.google.android.material.button.MaterialButton;

public class PutAwayActivity extends BaseScannerActivity {

    /**
     * The step values increase in order, so updateStepUI can highlight every indicator up to the
     * current step with >= comparisons.
     */
    private static final int STEP_SCAN_ITEM = 1;
    private static final int STEP_SCAN_BIN = 2;
    private static final int STEP_CONFIRM = 3;

    /**
     * Only onBarcodeScanned moves this forward, and only resetFlow sets it back to STEP_SCAN_ITEM.
     */
    private int currentStep = STEP_SCAN_ITEM;
    private String scannedProductId;
    private String scannedProductName;
    /**
     * The bin id and label both hold the raw bin barcode; the label is the copy used for display.
     */
    private String scannedBinId;
    private String scannedBinLabel;

    private TextView step1Number, step2Number, step3Number;
    private TextView instructionText, scannedInfo, suggestedBin;
    private MaterialButton confirmButton, resetButton;

    @Override
    protected String getToolTitle() { return "Put Away"; }

    @Override
    protected int getToolIndex() { return 4; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_put_away);
        initBase();

        step1Number = findViewById(R.id.paStep1Number);
        step2Number = findViewById(R.id.paStep2Number);
        step3Number = findViewById(R.id.paStep3Number);
        instructionText = findViewById(R.id.paInstructionText);
        scannedInfo = findViewById(R.id.paScannedInfo);
        suggestedBin = findViewById(R.id.paSuggestedBin);
        confirmButton = findViewById(R.id.paConfirmButton);
        resetButton = findViewById(R.id.paResetButton);

        confirmButton.setOnClickListener(v -> confirmPutAway());
        resetButton.setOnClickListener(v -> resetFlow());

        updateStepUI();
    }

    private void updateStepUI() {
        int activeColor = ContextCompat.getColor(this, R.color.primary);
        int inactiveColor = ContextCompat.getColor(this, R.color.text_secondary);
        int activeTextColor = ContextCompat.getColor(this, R.color.text_on_primary);
        int inactiveBg = ContextCompat.getColor(this, R.color.border);

        // At STEP_SCAN_BIN, steps 1 and 2 are tinted with the primary colour and step 3 with the
        // border colour.
        step1Number.getBackground().setTint(currentStep >= STEP_SCAN_ITEM ? activeColor : inactiveBg);
        step1Number.setTextColor(currentStep >= STEP_SCAN_ITEM ? activeTextColor : inactiveColor);
        step2Number.getBackground().setTint(currentStep >= STEP_SCAN_BIN ? activeColor : inactiveBg);
        step2Number.setTextColor(currentStep >= STEP_SCAN_BIN ? activeTextColor : inactiveColor);
        step3Number.getBackground().setTint(currentStep >= STEP_CONFIRM ? activeColor : inactiveBg);
        step3Number.setTextColor(currentStep >= STEP_CONFIRM ? activeTextColor : inactiveColor);

        switch (currentStep) {
            case STEP_SCAN_ITEM:
                instructionText.setText(R.string.pa_scan_item);
                scannedInfo.setVisibility(View.GONE);
                suggestedBin.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
                break;
            case STEP_SCAN_BIN:
                instructionText.setText(R.string.pa_scan_bin);
                scannedInfo.setVisibility(View.VISIBLE);
                // The suggestedBin text is set in the lookup callback before the step changes, so
                // it is already filled in when this view appears.
                scannedInfo.setText(scannedProductName);
                suggestedBin.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.VISIBLE);
                break;
            case STEP_CONFIRM:
                instructionText.setText(R.string.pa_confirm_step);
                scannedInfo.setVisibility(View.VISIBLE);
                // At confirm the line reads product, arrow, bin, for example "Widget → A-01".
                scannedInfo.setText(scannedProductName + " → " + scannedBinLabel);
                suggestedBin.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void resetFlow() {
        currentStep = STEP_SCAN_ITEM;
        scannedProductId = null;
        scannedProductName = null;
        scannedBinId = null;
        scannedBinLabel = null;
        updateStepUI();
    }

    /**
     * Needs both a product and a bin, and the quantity is fixed at 1. The button is disabled while
     * the request runs, and both callbacks enable it again.
     */
    private void confirmPutAway() {
        if (scannedProductId == null || scannedBinLabel == null) return;
        confirmButton.setEnabled(false);
        confirmButton.setText("Processing...");

        apiClient.transferInventory(scannedProductId, scannedBinId, 1,
                new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
                    @Override
                    public void onSuccess(ApiModels.ScanResponse result) {
                        confirmButton.setEnabled(true);
                        confirmButton.setText(R.string.pa_confirm_putaway);
                        // A reply with success false keeps the step and the scanned values, so the
                        // user can confirm again or reset.
                        if (!result.success) {
                            Toast.makeText(PutAwayActivity.this, "Error: " + result.message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(PutAwayActivity.this,
                                "Put away complete: " + scannedProductName + " → " + scannedBinLabel,
                                Toast.LENGTH_LONG).show();
                        // Calls the base class's completeCurrentTask, then resetFlow starts a new
                        // cycle at step one.
                        completeCurrentTask();
                        resetFlow();
                    }
                    @Override
                    public void onError(String msg) {
                        confirmButton.setEnabled(true);
                        confirmButton.setText(R.string.pa_confirm_putaway);
                        Toast.makeText(PutAwayActivity.this, "Error: " + msg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected void onBarcodeScanned(String barcode, String barcodeType) {
        switch (currentStep) {
            case STEP_SCAN_ITEM:
                instructionText.setText("Looking up: " + barcode);
                // The step moves forward only in the success callback, so a second scan made
                // during the lookup is still handled as an item scan.
                apiClient.lookupBarcode(barcode, new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
                    @Override
                    public void onSuccess(ApiModels.ScanResponse result) {
                        if (result.success && result.item != null) {
                            scannedProductId = result.item.id;
                            scannedProductName = result.item.getDisplayTitle();
                            if (result.item.binLocation != null) {
                                suggestedBin.setText("Suggested: " + result.item.binLocation);
                            } else {
                                suggestedBin.setText("Scan destination bin");
                            }
                            currentStep = STEP_SCAN_BIN;
                            updateStepUI();
                        } else {
                            instructionText.setText(R.string.pa_scan_item);
                            Toast.makeText(PutAwayActivity.this, "Product not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onError(String msg) {
                        instructionText.setText(R.string.pa_scan_item);
                        Toast.makeText(PutAwayActivity.this, "Error: " + msg, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case STEP_SCAN_BIN:
                // Any barcode is accepted as the bin without a server lookup, and the flow goes
                // straight to the confirm step.
                scannedBinId = barcode;
                scannedBinLabel = barcode;
                currentStep = STEP_CONFIRM;
                updateStepUI();
                break;
            case STEP_CONFIRM:
                // Scans at the confirm step change nothing; only Confirm or Reset leave this step.
                Toast.makeText(this, "Press Confirm to complete put-away", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
