/*
 * Shows the outcome of a smart scan and lets the user accept it. onCreate binds the views, then
 * reads the intent. The intent carries a JSON response, parsed with Gson, and an image given as
 * Base64 or as a file path. The image is drawn with the detected regions scaled onto it, and the
 * extracted values, validation flags, suggestion banner and confidence badge are filled in.
 * Accepting adds the item to a receipt through ArrowApiClient and may print a tag through the
 * server-side print call. All ending paths close the screen with RESULT_OK carrying the MPN,
 * serial and condition, or RESULT_CANCELED on rescan.
 */
package com.zalnezo.scanner.smartscan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.print.ZebraPrintManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Smart Scanner Preview Activity.
 * 
 * This screen shows the user what the system detected:
 * - Original image with bounding boxes around detected regions
 * - Extracted values (MPN, Serial, Brand, MSRP)
 * - Validation results with suggestions
 * - Confidence scores and recommendations
 * 
 * The user can then "Accept & Print" to complete the workflow.
 */
public class SmartScanResultActivity extends AppCompatActivity {
    private static final String TAG = "SmartScanResult";
    
    // Intent extras
    public static final String EXTRA_SMART_SCAN_RESPONSE = "smart_scan_response";
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_IMAGE_BASE64 = "image_base64";
    public static final String EXTRA_RECEIPT_ID = "receipt_id";
    
    // Result extras
    public static final String RESULT_ACCEPTED = "accepted";
    /**
     * Keys that returnSuccess puts into the RESULT_OK intent; RESULT_ACCEPTED is always true
     * there.
     */
    public static final String RESULT_MPN = "mpn";
    public static final String RESULT_SERIAL = "serial";
    public static final String RESULT_CONDITION = "condition";
    
    // UI Components
    private ImageView scannedImage;
    private LabelRegionOverlay labelOverlay;
    private TextView confidenceBadge;
    
    // Recommendation
    private LinearLayout recommendationBanner;
    private ImageView recommendationIcon;
    private TextView recommendationText;
    
    // Extracted values
    private TextView mpnValue;
    private View mpnValidIndicator;
    private LinearLayout extendedMpnRow;
    private TextView extendedMpnValue;
    private LinearLayout serialRow;
    private TextView serialValue;
    private View serialValidIndicator;
    private LinearLayout brandRow;
    private TextView brandValue;
    private LinearLayout msrpRow;
    private TextView msrpValue;
    
    // Validation
    private LinearLayout conflictsContainer;
    private TextView conflictsText;
    
    // Condition selection
    private ChipGroup conditionChips;
    
    // Buttons
    private MaterialButton rescanButton;
    private MaterialButton acceptButton;
    
    // Loading
    private FrameLayout loadingOverlay;
    private TextView loadingText;
    
    // Data
    private ApiModels.SmartScanResponse smartScanResponse;
    /**
     * Parsed scan response shared by every display and accept method; stays null when the intent
     * has no JSON extra or parsing fails, and most methods guard on that.
     */
    private String imagePath;
    private String receiptId;
    /**
     * Condition sent to addToReceipt and returned to the caller; starts as "NEW" and is replaced
     * by the suggested code or by the chip the user checks.
     */
    private String selectedConditionCode = "NEW";
    /**
     * Decoded scan image kept so the overlay math can read its pixel size after layout; null when
     * no image extra was given or decoding failed.
     */
    private Bitmap loadedBitmap;
    
    // Services
    private ArrowApiClient apiClient;
    private ZebraPrintManager printManager;
    /**
     * Fixed to Locale.US, so MSRP always renders with a dollar sign and US grouping whatever the
     * device locale.
     */
    private NumberFormat currencyFormat;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_scan_result);
        
        apiClient = ArrowApiClient.getInstance(this);
        printManager = ZebraPrintManager.getInstance(this);
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        
        // Order matters: views must exist before parseIntent loads the image into scannedImage,
        // the response must be parsed before setupListeners pre-selects a chip, and displayResults
        // reads the parsed response last.
        initializeViews();
        // finish() inside parseIntent only schedules closing the screen; onCreate still runs the
        // next two steps, which then see a null smartScanResponse.
        parseIntent();
        setupListeners();
        displayResults();
    }
    
    private void initializeViews() {
        // Image and overlay
        scannedImage = findViewById(R.id.scannedImage);
        labelOverlay = findViewById(R.id.labelOverlay);
        confidenceBadge = findViewById(R.id.confidenceBadge);
        
        // Recommendation
        recommendationBanner = findViewById(R.id.recommendationBanner);
        recommendationIcon = findViewById(R.id.recommendationIcon);
        recommendationText = findViewById(R.id.recommendationText);
        
        // Extracted values
        mpnValue = findViewById(R.id.mpnValue);
        mpnValidIndicator = findViewById(R.id.mpnValidIndicator);
        extendedMpnRow = findViewById(R.id.extendedMpnRow);
        extendedMpnValue = findViewById(R.id.extendedMpnValue);
        serialRow = findViewById(R.id.serialRow);
        serialValue = findViewById(R.id.serialValue);
        serialValidIndicator = findViewById(R.id.serialValidIndicator);
        brandRow = findViewById(R.id.brandRow);
        brandValue = findViewById(R.id.brandValue);
        msrpRow = findViewById(R.id.msrpRow);
        msrpValue = findViewById(R.id.msrpValue);
        
        // Validation
        conflictsContainer = findViewById(R.id.conflictsContainer);
        conflictsText = findViewById(R.id.conflictsText);
        
        // Condition
        conditionChips = findViewById(R.id.conditionChips);
        
        // Buttons
        rescanButton = findViewById(R.id.rescanButton);
        acceptButton = findViewById(R.id.acceptButton);
        
        // Loading
        loadingOverlay = findViewById(R.id.loadingOverlay);
        loadingText = findViewById(R.id.loadingText);
        
        // Back button
        ImageButton backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> onBackPressed());
    }
    
    /**
     * Reads the intent extras into fields. The JSON is parsed before the image is loaded because
     * loading arms the overlay, which needs the response.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            Toast.makeText(this, "No data received", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Get image path
        imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);
        receiptId = intent.getStringExtra(EXTRA_RECEIPT_ID);
        
        // Parse Smart Scan response
        String responseJson = intent.getStringExtra(EXTRA_SMART_SCAN_RESPONSE);
        if (responseJson != null) {
            try {
                Gson gson = new Gson();
                // Any exception from Gson (malformed JSON, wrong types) is caught below and closes
                // the screen.
                smartScanResponse = gson.fromJson(responseJson, ApiModels.SmartScanResponse.class);
            } catch (Exception e) {
                Toast.makeText(this, "Failed to parse response", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        
        // Load image
        String base64Image = intent.getStringExtra(EXTRA_IMAGE_BASE64);
        // A Base64 image takes priority; the file path is only used when no Base64 extra was sent,
        // though imagePath is stored either way.
        if (base64Image != null) {
            loadImageFromBase64(base64Image);
        } else if (imagePath != null) {
            loadImageFromFile(imagePath);
        }
    }
    
    /**
     * Invalid Base64 throws IllegalArgumentException and lands in the catch; bytes that are not an
     * image make decodeByteArray return null, which setupOverlayAfterImageLoad then ignores.
     */
    private void loadImageFromBase64(String base64) {
        try {
            byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
            loadedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            scannedImage.setImageBitmap(loadedBitmap);
            setupOverlayAfterImageLoad();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void loadImageFromFile(String path) {
        try {
            File imageFile = new File(path);
            // A missing file gets its own message; an unreadable existing file yields a null
            // bitmap from decodeFile rather than an exception.
            if (imageFile.exists()) {
                loadedBitmap = BitmapFactory.decodeFile(path);
                scannedImage.setImageBitmap(loadedBitmap);
                setupOverlayAfterImageLoad();
            } else {
                Toast.makeText(this, "Image file not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Called during onCreate, before layout, when scannedImage still reports zero width and
     * height. The overlay setup is therefore deferred to the first global layout pass. It does
     * nothing when either the bitmap or the response is missing.
     */
    private void setupOverlayAfterImageLoad() {
        if (loadedBitmap == null || smartScanResponse == null) return;
        
        // Run after layout is complete
        scannedImage.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so the overlay is computed once; global
                    // layout fires again on every relayout.
                    scannedImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupBoundingBoxOverlay();
                }
            }
        );
    }
    
    /**
     * Maps image pixel coordinates to view coordinates as a uniform scale-to-fit with the image
     * centered. Both scale and offset are passed to the overlay along with the raw image size and
     * the extracted regions.
     */
    private void setupBoundingBoxOverlay() {
        if (loadedBitmap == null || smartScanResponse == null || 
            smartScanResponse.extraction == null) return;
        
        int imgWidth = loadedBitmap.getWidth();
        int imgHeight = loadedBitmap.getHeight();
        int viewWidth = scannedImage.getWidth();
        int viewHeight = scannedImage.getHeight();
        
        // Calculate scale factors
        float scaleX = (float) viewWidth / imgWidth;
        float scaleY = (float) viewHeight / imgHeight;
        // Taking the smaller factor keeps the whole image visible. Example: a 2000x1000 bitmap in
        // a 1000x1000 view gives scaleX 0.5 and scaleY 1.0, so the scale is 0.5.
        float scale = Math.min(scaleX, scaleY);
        
        // Calculate offset for the centered, fitted image
        float scaledWidth = imgWidth * scale;
        float scaledHeight = imgHeight * scale;
        // Continuing the example, the scaled image is 1000x500, so offsetX is 0 and offsetY is
        // (1000-500)/2 = 250; the letterbox space is split evenly on both sides.
        float offsetX = (viewWidth - scaledWidth) / 2;
        float offsetY = (viewHeight - scaledHeight) / 2;
        
        // Set image dimensions and transform
        labelOverlay.setImageDimensions(imgWidth, imgHeight);
        // The same scale is passed for both axes because the fit preserves aspect ratio.
        labelOverlay.setImageTransform(scale, scale, offsetX, offsetY);
        
        // Set regions from extraction
        if (smartScanResponse.extraction.labelRegions != null) {
            labelOverlay.setRegions(smartScanResponse.extraction.labelRegions);
        }
    }
    
    private void setupListeners() {
        // Rescan button
        rescanButton.setOnClickListener(v -> {
            // Rescan returns no data; the caller tells this apart from acceptance by
            // RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
        });
        
        // Accept & Print button
        acceptButton.setOnClickListener(v -> acceptAndPrint());
        
        // Condition chips
        conditionChips.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // Only the first checked id is read. An empty list (all chips unchecked) leaves the
            // previous code in place.
            if (!checkedIds.isEmpty()) {
                Chip selectedChip = findViewById(checkedIds.get(0));
                if (selectedChip != null) {
                    // The condition code is taken from the chip's visible text, so each chip's
                    // label must be the code itself (for example "NEW").
                    selectedConditionCode = selectedChip.getText().toString();
                }
            }
        });
        
        // Pre-select suggested condition
        if (smartScanResponse != null && smartScanResponse.suggestion != null && 
            smartScanResponse.suggestion.prefilledData != null &&
            smartScanResponse.suggestion.prefilledData.conditionCode != null) {
            // Runs after the listener is attached, so checking the chip also fires the listener
            // above.
            selectConditionChip(smartScanResponse.suggestion.prefilledData.conditionCode);
        }
    }
    
    /**
     * Matches case-insensitively; a code outside the six known values checks no chip. The
     * uppercased code is stored regardless, so it is still what addToReceipt receives.
     */
    private void selectConditionChip(String code) {
        switch (code.toUpperCase()) {
            case "NEW":
                ((Chip) findViewById(R.id.chipNew)).setChecked(true);
                break;
            case "OBX":
                ((Chip) findViewById(R.id.chipObx)).setChecked(true);
                break;
            case "REF":
                ((Chip) findViewById(R.id.chipRef)).setChecked(true);
                break;
            case "COS":
                ((Chip) findViewById(R.id.chipCos)).setChecked(true);
                break;
            case "FUN":
                ((Chip) findViewById(R.id.chipFun)).setChecked(true);
                break;
            case "PAR":
                ((Chip) findViewById(R.id.chipPar)).setChecked(true);
                break;
        }
        selectedConditionCode = code.toUpperCase();
    }
    
    /**
     * displayExtraction must run before displayValidation, because the serial indicator is only
     * updated when the extraction step left the serial row visible.
     */
    private void displayResults() {
        if (smartScanResponse == null) {
            Toast.makeText(this, "No scan results", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Confidence badge
        int overallConfidence = calculateOverallConfidence();
        confidenceBadge.setText(overallConfidence + "%");
        confidenceBadge.setBackgroundResource(getConfidenceBadgeBackground(overallConfidence));
        
        // Recommendation
        displaySuggestion();
        
        // Extracted values
        displayExtraction();
        
        // Validation
        displayValidation();
    }
    
    /**
     * Returns the integer average of the available field confidences, or 0 when nothing counts.
     * The MPN counts whenever its object exists, even with a null value. Serial and brand count
     * only when their value is non-null. Example: 90, 75 and 80 sum to 245, and 245/3 truncates to
     * 81.
     */
    private int calculateOverallConfidence() {
        if (smartScanResponse.extraction == null) return 0;
        
        int total = 0;
        int count = 0;
        
        if (smartScanResponse.extraction.mpn != null) {
            total += smartScanResponse.extraction.mpn.confidence;
            count++;
        }
        if (smartScanResponse.extraction.serialNumber != null && 
            smartScanResponse.extraction.serialNumber.value != null) {
            total += smartScanResponse.extraction.serialNumber.confidence;
            count++;
        }
        if (smartScanResponse.extraction.brand != null && 
            smartScanResponse.extraction.brand.value != null) {
            total += smartScanResponse.extraction.brand.confidence;
            count++;
        }
        
        return count > 0 ? total / count : 0;
    }
    
    private void displaySuggestion() {
        if (smartScanResponse.suggestion == null) {
            recommendationBanner.setVisibility(View.GONE);
            return;
        }
        
        // The banner is shown for any suggestion; an action other than the three below keeps the
        // layout's default background and icon.
        recommendationBanner.setVisibility(View.VISIBLE);
        
        String action = smartScanResponse.suggestion.action;
        String reason = smartScanResponse.suggestion.reason;
        
        recommendationText.setText(reason != null ? reason : "");
        
        // A null action is mapped to "" so the string switch does not throw a
        // NullPointerException.
        switch (action != null ? action : "") {
            case "ACCEPT":
                recommendationBanner.setBackgroundResource(R.drawable.bg_recommendation_accept);
                recommendationIcon.setImageResource(R.drawable.ic_check_circle);
                break;
            case "REVIEW":
                recommendationBanner.setBackgroundResource(R.drawable.bg_recommendation_review);
                recommendationIcon.setImageResource(R.drawable.ic_warning);
                break;
            case "MANUAL_ENTRY":
                recommendationBanner.setBackgroundResource(R.drawable.bg_recommendation_reject);
                recommendationIcon.setImageResource(R.drawable.ic_error);
                break;
        }
    }
    
    /**
     * The MPN row stays visible and falls back to "Not detected". The extended MPN, serial and
     * brand rows are hidden when their value is null or empty.
     */
    private void displayExtraction() {
        if (smartScanResponse.extraction == null) return;
        
        // MPN
        if (smartScanResponse.extraction.mpn != null && smartScanResponse.extraction.mpn.value != null) {
            mpnValue.setText(smartScanResponse.extraction.mpn.value);
        } else {
            mpnValue.setText("Not detected");
        }
        
        // Extended MPN (if present and non-empty)
        if (smartScanResponse.extraction.extendedMpn != null && 
            smartScanResponse.extraction.extendedMpn.value != null &&
            !smartScanResponse.extraction.extendedMpn.value.isEmpty()) {
            extendedMpnRow.setVisibility(View.VISIBLE);
            extendedMpnValue.setText(smartScanResponse.extraction.extendedMpn.value);
        } else {
            extendedMpnRow.setVisibility(View.GONE);
        }
        
        // Serial number
        if (smartScanResponse.extraction.serialNumber != null && 
            smartScanResponse.extraction.serialNumber.value != null &&
            !smartScanResponse.extraction.serialNumber.value.isEmpty()) {
            serialRow.setVisibility(View.VISIBLE);
            serialValue.setText(smartScanResponse.extraction.serialNumber.value);
        } else {
            serialRow.setVisibility(View.GONE);
        }
        
        // Brand
        if (smartScanResponse.extraction.brand != null && 
            smartScanResponse.extraction.brand.value != null &&
            !smartScanResponse.extraction.brand.value.isEmpty()) {
            brandRow.setVisibility(View.VISIBLE);
            brandValue.setText(smartScanResponse.extraction.brand.value);
        } else {
            brandRow.setVisibility(View.GONE);
        }
    }
    
    private void displayValidation() {
        // Without a validation block, the indicators keep their layout defaults, the MSRP row is
        // not shown and the conflicts container is left unchanged.
        if (smartScanResponse.validation == null) return;
        
        // MPN valid indicator
        mpnValidIndicator.setBackgroundResource(
            smartScanResponse.validation.mpnValid ? 
            R.drawable.ic_circle_green : R.drawable.ic_circle_yellow);
        
        // Serial valid indicator
        if (serialRow.getVisibility() == View.VISIBLE) {
            serialValidIndicator.setBackgroundResource(
                smartScanResponse.validation.serialValid ? 
                R.drawable.ic_circle_green : R.drawable.ic_circle_yellow);
        }
        
        // MSRP from validation or suggestion
        Double msrp = null;
        if (smartScanResponse.validation.msrpRange != null) {
            msrp = smartScanResponse.validation.msrpRange.high;
            if (msrp == null) msrp = smartScanResponse.validation.msrpRange.low;
        }
        if (msrp == null && smartScanResponse.suggestion != null && 
            smartScanResponse.suggestion.prefilledData != null) {
            msrp = smartScanResponse.suggestion.prefilledData.msrp;
        }
        
        // This method only ever shows the row; when no MSRP is found, its visibility comes from
        // the layout.
        if (msrp != null) {
            msrpRow.setVisibility(View.VISIBLE);
            msrpValue.setText(currencyFormat.format(msrp));
        }
        
        // Conflicts
        if (smartScanResponse.validation.conflicts != null && 
            !smartScanResponse.validation.conflicts.isEmpty()) {
            conflictsContainer.setVisibility(View.VISIBLE);
            
            StringBuilder conflicts = new StringBuilder();
            for (String conflict : smartScanResponse.validation.conflicts) {
                // Conflicts are joined as bullet lines with no trailing newline. For example ["A",
                // "B"] becomes "• A\n• B".
                if (conflicts.length() > 0) conflicts.append("\n");
                conflicts.append("• ").append(conflict);
            }
            conflictsText.setText(conflicts.toString());
        } else {
            conflictsContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Maps the average confidence to a colour: 80 and up green, 60–79 yellow, 40–59 orange, below
     * 40 red.
     */
    private int getConfidenceBadgeBackground(int confidence) {
        if (confidence >= 80) return R.drawable.bg_badge_green;
        if (confidence >= 60) return R.drawable.bg_badge_yellow;
        if (confidence >= 40) return R.drawable.bg_badge_orange;
        return R.drawable.bg_badge_red;
    }
    
    /**
     * The loading overlay disables both buttons while the network calls run, so repeated taps
     * cannot send duplicate receipt entries. It stays up through printing until a final outcome.
     */
    private void acceptAndPrint() {
        showLoading("Adding to receipt...");
        
        // Get MPN from suggestion or extraction
        String mpn = getMpnValue();
        String serial = getSerialValue();
        
        // An empty string counts as missing here; getMpnValue can return an empty extracted value.
        if (mpn == null || mpn.isEmpty()) {
            hideLoading();
            Toast.makeText(this, "No MPN detected", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Add to receipt first
        apiClient.addToReceipt(receiptId, mpn, 1, selectedConditionCode, serial,
            new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
                @Override
                public void onSuccess(ApiModels.ScanResponse result) {
                    // The callbacks hop to the UI thread before touching views, whichever thread
                    // the client invokes them on.
                    runOnUiThread(() -> {
                        // A tag is printed only when the response reports success and carries an
                        // item id. Any other successful callback, including success false, ends
                        // with the "Added to receipt" toast and RESULT_OK.
                        if (result.success && result.item != null && result.item.id != null) {
                            // Print the stock tag
                            printLabel(result.item.id);
                        } else {
                            hideLoading();
                            Toast.makeText(SmartScanResultActivity.this, 
                                "Added to receipt", Toast.LENGTH_SHORT).show();
                            returnSuccess();
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    // On error the screen stays open with the buttons re-enabled, so the user can
                    // retry or rescan.
                    runOnUiThread(() -> {
                        hideLoading();
                        Toast.makeText(SmartScanResultActivity.this, 
                            "Failed: " + error, Toast.LENGTH_LONG).show();
                    });
                }
            });
    }
    
    /**
     * The item has already been added to the receipt when this runs. Every branch (no printer,
     * print success, print failure, print error) therefore ends in returnSuccess, and printing
     * never changes the accepted result.
     */
    private void printLabel(String serialNumberId) {
        // Reuses the overlay that acceptAndPrint showed, changing only its message.
        loadingText.setText("Printing label...");
        
        String printerAddress = printManager.getSelectedPrinterAddress();
        if (printerAddress == null || printerAddress.isEmpty()) {
            hideLoading();
            Toast.makeText(this, "No printer configured", Toast.LENGTH_SHORT).show();
            returnSuccess();
            return;
        }
        
        apiClient.printStockTag(serialNumberId, printerAddress, "4x2",
            new ArrowApiClient.ApiCallback<ApiModels.PrintResponse>() {
                @Override
                public void onSuccess(ApiModels.PrintResponse result) {
                    runOnUiThread(() -> {
                        hideLoading();
                        if (result.success) {
                            Toast.makeText(SmartScanResultActivity.this,
                                "Label printed!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SmartScanResultActivity.this,
                                "Print failed: " + result.message, Toast.LENGTH_LONG).show();
                        }
                        returnSuccess();
                    });
                }
                
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        hideLoading();
                        Toast.makeText(SmartScanResultActivity.this,
                            "Print error: " + error, Toast.LENGTH_LONG).show();
                        returnSuccess();
                    });
                }
            });
    }
    
    /**
     * Rebuilds the result from the current response and condition and closes the screen;
     * RESULT_ACCEPTED is always true here.
     */
    private void returnSuccess() {
        Intent result = new Intent();
        result.putExtra(RESULT_ACCEPTED, true);
        result.putExtra(RESULT_MPN, getMpnValue());
        result.putExtra(RESULT_SERIAL, getSerialValue());
        result.putExtra(RESULT_CONDITION, selectedConditionCode);
        setResult(RESULT_OK, result);
        finish();
    }
    
    /**
     * The suggestion's prefilled MPN wins when it is non-empty. Otherwise the extracted MPN value
     * is returned as is, which may be null or empty. The result is null when neither source
     * exists.
     */
    private String getMpnValue() {
        // Try suggestion first
        if (smartScanResponse != null && smartScanResponse.suggestion != null &&
            smartScanResponse.suggestion.prefilledData != null &&
            smartScanResponse.suggestion.prefilledData.mpn != null &&
            !smartScanResponse.suggestion.prefilledData.mpn.isEmpty()) {
            return smartScanResponse.suggestion.prefilledData.mpn;
        }
        
        // Fall back to extraction
        if (smartScanResponse != null && smartScanResponse.extraction != null &&
            smartScanResponse.extraction.mpn != null) {
            return smartScanResponse.extraction.mpn.value;
        }
        
        return null;
    }
    
    /**
     * Same precedence as getMpnValue: a non-empty prefilled serial first, then the raw extracted
     * serial value, which may be null or empty.
     */
    private String getSerialValue() {
        // Try suggestion first
        if (smartScanResponse != null && smartScanResponse.suggestion != null &&
            smartScanResponse.suggestion.prefilledData != null &&
            smartScanResponse.suggestion.prefilledData.serialNumber != null &&
            !smartScanResponse.suggestion.prefilledData.serialNumber.isEmpty()) {
            return smartScanResponse.suggestion.prefilledData.serialNumber;
        }
        
        // Fall back to extraction
        if (smartScanResponse != null && smartScanResponse.extraction != null &&
            smartScanResponse.extraction.serialNumber != null) {
            return smartScanResponse.extraction.serialNumber.value;
        }
        
        return null;
    }
    
    /**
     * Shows the overlay and disables both buttons so rescan cannot close the screen while a
     * request is in flight.
     */
    private void showLoading(String message) {
        loadingText.setText(message);
        loadingOverlay.setVisibility(View.VISIBLE);
        acceptButton.setEnabled(false);
        rescanButton.setEnabled(false);
    }
    
    /**
     * Re-enables both buttons. It is called on every path that leaves the screen open and also
     * before returnSuccess.
     */
    private void hideLoading() {
        loadingOverlay.setVisibility(View.GONE);
        acceptButton.setEnabled(true);
        rescanButton.setEnabled(true);
    }
}
