package com.zalnezo.scanner.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.ui.BaseScannerActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Product lookup: each scan queries the server and shows either the matching item or a message in
 * the prompt line.
 */
public class ProductLookupActivity extends BaseScannerActivity {

    private TextView scanPrompt, productName, brand, mpn, price, cost, availableQty, binLocation;
    private MaterialCardView productCard;
    private MaterialButton scanAnotherButton;

    @Override protected String getToolTitle() { return "Product Lookup"; }
    @Override protected int getToolIndex() { return 6; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_lookup);
        initBase();

        scanPrompt = findViewById(R.id.lookupPrompt);
        productCard = findViewById(R.id.lookupProductCard);
        productName = findViewById(R.id.lookupProductName);
        brand = findViewById(R.id.lookupBrand);
        mpn = findViewById(R.id.lookupMpn);
        price = findViewById(R.id.lookupPrice);
        cost = findViewById(R.id.lookupCost);
        availableQty = findViewById(R.id.lookupAvailableQty);
        binLocation = findViewById(R.id.lookupBinLocation);
        scanAnotherButton = findViewById(R.id.lookupScanAnotherButton);

        scanAnotherButton.setOnClickListener(v -> clearResult());

        // Process intent barcode
        String intentBarcode = getIntent().getStringExtra("barcode");
        String intentBarcodeType = getIntent().getStringExtra("barcodeType");
        // A missing or empty extra leaves the scan prompt showing. A passed barcode goes through
        // the same path as a live scan.
        if (intentBarcode != null && !intentBarcode.isEmpty()) onBarcodeScanned(intentBarcode, intentBarcodeType);
    }

    private void clearResult() {
        productCard.setVisibility(View.GONE);
        scanPrompt.setVisibility(View.VISIBLE);
        scanPrompt.setText(R.string.lookup_scan_prompt);
    }

    @Override
    protected void onBarcodeScanned(String barcode, String barcodeType) {
        scanPrompt.setVisibility(View.VISIBLE);
        scanPrompt.setText("Looking up: " + barcode);
        // The card is hidden while the request runs so an earlier product never appears beside the
        // new barcode.
        productCard.setVisibility(View.GONE);

        apiClient.lookupBarcode(barcode, new ArrowApiClient.ApiCallback<ApiModels.ScanResponse>() {
            @Override public void onSuccess(ApiModels.ScanResponse result) {
                // Both the success flag and a non-null item are required; anything else shows as
                // not found.
                if (result.success && result.item != null) {
                    displayProduct(result.item);
                } else {
                    scanPrompt.setText("Not found: " + barcode);
                    productCard.setVisibility(View.GONE);
                }
            }
            @Override public void onError(String msg) {
                scanPrompt.setText("Error: " + msg);
                productCard.setVisibility(View.GONE);
            }
        });
    }

    private void displayProduct(ApiModels.Item item) {
        scanPrompt.setVisibility(View.GONE);
        productCard.setVisibility(View.VISIBLE);
        productName.setText(item.getDisplayTitle());
        brand.setText(item.manufacturer != null ? item.manufacturer : "");
        mpn.setText(item.mpn != null ? item.mpn : "\u2014");
        // Dollar sign and two decimals, e.g. 3.5 becomes "$3.50". String.format uses the default
        // locale, so the decimal separator can vary.
        if (item.price != null) price.setText(String.format("$%.2f", item.price));
        else price.setText("\u2014");
        // Cost is always shown as a dash.
        cost.setText("\u2014");
        if (item.quantity != null) {
            // For example, 12 reads "12 units"; a null quantity shows a dash.
            availableQty.setText(item.quantity + " units");
        } else {
            availableQty.setText("\u2014");
        }
        binLocation.setText(item.binLocation != null ? item.binLocation : "\u2014");
    }
}
