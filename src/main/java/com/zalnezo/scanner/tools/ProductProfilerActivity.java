/*
 * Lets a user scan a barcode to load a product, then attach photos and a description to it and
 * save that description to the server. onBarcodeScanned looks up the product through apiClient. On
 * success it stores the product's id and display title and reveals the product card, photo,
 * description and save controls. Photos come back from CameraActivity through cameraLauncher, are
 * kept in photoFiles and shown as thumbnails in photoRow. Saving sends the trimmed description,
 * and on success clearProfile resets the state and views to the scan prompt.
 */
package com.zalnezo.scanner.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.camera.CameraActivity;
import com.zalnezo.scanner.ui.BaseScannerActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductProfilerActivity extends BaseScannerActivity {

    private TextView scanPrompt;
    private MaterialCardView productCard;
    private TextView productNameText, mpnText;
    private LinearLayout photoSection;
    private LinearLayout descSection;
    private LinearLayout photoRow;
    private MaterialButton takePhotoButton, aiDescButton, saveButton;
    private EditText descriptionInput;

    /**
     * Id of the product loaded by the last successful lookup; it is null before any scan and after
     * clearProfile. generateAiDescription and saveProfile return early while it is null, and
     * taking a photo still works without it.
     */
    private String currentProductId;
    private String currentProductName;
    /**
     * Local file paths of the photos returned by the camera, in arrival order; its size feeds the
     * template description, and clearProfile empties it together with the thumbnails.
     */
    private List<String> photoFiles = new ArrayList<>();

    private ActivityResultLauncher<Intent> cameraLauncher;

    @Override
    protected String getToolTitle() { return "Product Profiler"; }

    @Override
    protected int getToolIndex() { return 7; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_profiler);
        initBase();

        scanPrompt = findViewById(R.id.profilerPrompt);
        productCard = findViewById(R.id.profilerProductCard);
        productNameText = findViewById(R.id.profilerProductName);
        mpnText = findViewById(R.id.profilerMpn);
        photoSection = findViewById(R.id.profilerPhotoSection);
        descSection = findViewById(R.id.profilerDescSection);
        photoRow = findViewById(R.id.profilerPhotoRow);
        takePhotoButton = findViewById(R.id.profilerTakePhotoButton);
        aiDescButton = findViewById(R.id.profilerAiDescButton);
        saveButton = findViewById(R.id.profilerSaveButton);
        descriptionInput = findViewById(R.id.profilerDescriptionInput);

        // Registered in onCreate, before the activity starts, as the Activity Result API requires;
        // the callback reads the file_path and media_url extras that CameraActivity puts on its
        // result.
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled result, or one with no data, is ignored, so nothing is added to
                    // photoFiles or photoRow.
                    if (result.getResultCode() == RESULT_OK
                            && result.getData() != null) {
                        String filePath = result.getData().getStringExtra("file_path");
                        String mediaUrl = result.getData().getStringExtra("media_url");
                        // A photo is listed and shown even with no product loaded. It is uploaded
                        // only if a product id exists when the photo comes back and CameraActivity
                        // did not upload it already (no media_url), and is not uploaded later.
                        if (filePath != null) {
                            photoFiles.add(filePath);
                            addPhotoThumbnail(filePath);
                            // Upload to product
                            if (currentProductId != null && mediaUrl == null) {
                                // The upload result is reported only by a toast; photoFiles keeps
                                // the path whether the upload succeeds or fails.
                                apiClient.uploadProductImage(currentProductId, new File(filePath),
                                        new ArrowApiClient.ApiCallback<ApiModels.MediaUploadResponse>() {
                                            @Override
                                            public void onSuccess(ApiModels.MediaUploadResponse r) {
                                                Toast.makeText(ProductProfilerActivity.this, "Photo uploaded", Toast.LENGTH_SHORT).show();
                                            }
                                            @Override
                                            public void onError(String m) {
                                                Toast.makeText(ProductProfilerActivity.this, "Upload error: " + m, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    }
                }
        );

        takePhotoButton.setOnClickListener(v -> {
            // The mode travels as the enum constant's name string; without a loaded product the
            // camera is opened with no product extras.
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("mode", CameraActivity.Mode.PHOTO.name());
            if (currentProductId != null) {
                intent.putExtra("product_id", currentProductId);
                intent.putExtra("product_name", currentProductName);
            }
            cameraLauncher.launch(intent);
        });

        aiDescButton.setOnClickListener(v -> generateAiDescription());
        saveButton.setOnClickListener(v -> saveProfile());
    }

    /**
     * Builds an 80dp square thumbnail with an 8dp end margin, converting dp to pixels with the
     * display density; at density 2.0 that is a 160 by 160 px image with a 16 px margin.
     */
    private void addPhotoThumbnail(String filePath) {
        ImageView thumb = new ImageView(this);
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginEnd((int) (8 * getResources().getDisplayMetrics().density));
        thumb.setLayoutParams(params);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of the width and height, one sixteenth of the
        // pixels, which keeps thumbnail memory small; if decodeFile returns null, a placeholder
        // icon is shown instead.
        opts.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        if (bitmap != null) thumb.setImageBitmap(bitmap);
        else thumb.setImageResource(R.drawable.ic_photo);

        photoRow.addView(thumb);
    }

    /**
     * Builds the description locally from the product name and the photo count, with no network
     * call.
     */
    private void generateAiDescription() {
        if (currentProductId == null) return;
        aiDescButton.setEnabled(false);
        aiDescButton.setText("Generating...");

        aiDescButton.setEnabled(true);
        aiDescButton.setText(R.string.profiler_generate_ai);
        // Fill in a template description only when the field is still empty
        String existing = descriptionInput.getText().toString().trim();
        if (existing.isEmpty()) {
            // For a product titled Widget with 3 photos this gives "Used Widget. 3 photos
            // documented. Condition and details to be reviewed."; with no photos the middle
            // sentence is dropped.
            descriptionInput.setText("Used " + currentProductName + ". "
                    + (photoFiles.size() > 0 ? photoFiles.size() + " photos documented. " : "")
                    + "Condition and details to be reviewed.");
        }
        // The toast is shown even when an existing description was left unchanged.
        Toast.makeText(this,
                "Description generated. Edit as needed.",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends only the trimmed description text, with no photos in this request. The button stays
     * disabled while the request runs so a second tap cannot send it again, and both callbacks
     * restore its label and state.
     */
    private void saveProfile() {
        if (currentProductId == null) return;
        String description = descriptionInput.getText().toString().trim();
        if (description.isEmpty()) {
            Toast.makeText(this, "Enter a description first", Toast.LENGTH_SHORT).show();
            return;
        }

        saveButton.setEnabled(false);
        saveButton.setText("Saving...");

        apiClient.updateProductDescription(currentProductId, description,
                new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
                    @Override
                    public void onSuccess(ApiModels.ScanResponse result) {
                        saveButton.setEnabled(true);
                        saveButton.setText(R.string.profiler_save);
                        Toast.makeText(ProductProfilerActivity.this,
                                "Profile saved!", Toast.LENGTH_LONG).show();
                        // A successful save resets the screen for the next scan; on error the
                        // loaded product, photos and text stay so the user can retry.
                        clearProfile();
                    }
                    @Override
                    public void onError(String msg) {
                        saveButton.setEnabled(true);
                        saveButton.setText(R.string.profiler_save);
                        Toast.makeText(ProductProfilerActivity.this,
                                "Error: " + msg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void clearProfile() {
        currentProductId = null;
        currentProductName = null;
        photoFiles.clear();
        photoRow.removeAllViews();
        descriptionInput.setText("");
        productCard.setVisibility(View.GONE);
        photoSection.setVisibility(View.GONE);
        descSection.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        scanPrompt.setText(R.string.profiler_scan_prompt);
        scanPrompt.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBarcodeScanned(String barcode, String barcodeType) {
        scanPrompt.setText("Looking up: " + barcode);
        apiClient.lookupBarcode(barcode, new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
            @Override
            public void onSuccess(ApiModels.ScanResponse result) {
                // A product counts as found only when success is set and item is present;
                // otherwise the prompt shows the barcode while any previously loaded product, and
                // its card, stay in place.
                if (result.success && result.item != null) {
                    currentProductId = result.item.id;
                    currentProductName = result.item.getDisplayTitle();
                    scanPrompt.setVisibility(View.GONE);
                    productCard.setVisibility(View.VISIBLE);
                    photoSection.setVisibility(View.VISIBLE);
                    descSection.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                    productNameText.setText(result.item.getDisplayTitle());
                    // A missing MPN is shown as a dash.
                    mpnText.setText("MPN: " + (result.item.mpn != null ? result.item.mpn : "—"));
                } else {
                    scanPrompt.setText("Product not found: " + barcode);
                    scanPrompt.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onError(String msg) {
                scanPrompt.setText("Error: " + msg);
                scanPrompt.setVisibility(View.VISIBLE);
            }
        });
    }
}
