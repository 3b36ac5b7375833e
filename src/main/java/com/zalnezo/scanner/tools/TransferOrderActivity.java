/*
 * Runs transfer order scanning. The user chooses from the assigned orders, or one named by the
 * task reference is loaded. Each barcode is sent with a scan type derived from the order's status.
 * Every server reply replaces currentTO and refills the lines list, then the adapter and progress
 * view redraw from them. When scannedLines reaches totalLines, the task is completed. LineAdapter
 * reads both lines and currentTO's status to choose which per-line quantity to show.
 */
package com.zalnezo.scanner.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.ui.BaseScannerActivity;
import com.zalnezo.scanner.ui.ProgressAggregatorView;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer order workflow.
 * Flow: Select Order -> Scan -> Complete; the scan type (Pick/Load/Receive) follows the order status.
 */
public class TransferOrderActivity extends BaseScannerActivity {

    private ProgressAggregatorView progressView;
    private RecyclerView lineList;
    private MaterialButton selectButton;
    private TextView scanPrompt, modeBadge;

    /**
     * Null until an order's detail loads, and scans are refused while it is null; each scan
     * response replaces it with the server's updated order.
     */
    private ApiModels.TransferOrder currentTO;
    /**
     * The adapter reads this list, which is cleared and refilled in place rather than replaced, so
     * the adapter always sees current data.
     */
    private List<ApiModels.TransferOrderLine> lines = new ArrayList<>();
    private LineAdapter lineAdapter;

    @Override
    protected String getToolTitle() { return "Transfer Orders"; }

    @Override
    protected int getToolIndex() { return 0; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_order);
        initBase();

        progressView = new ProgressAggregatorView(findViewById(R.id.progressAggregator));
        lineList = findViewById(R.id.toLineList);
        selectButton = findViewById(R.id.toSelectButton);
        scanPrompt = findViewById(R.id.toScanPrompt);
        modeBadge = findViewById(R.id.toModeBadge);

        lineAdapter = new LineAdapter();
        lineList.setLayoutManager(new LinearLayoutManager(this));
        lineList.setAdapter(lineAdapter);

        selectButton.setOnClickListener(v -> loadTransferOrders());
        progressView.setVisibility(View.GONE);
        scanPrompt.setText(R.string.to_select_first);

        // A task reference loads that order directly and skips the picker.
        String refId = getTaskReferenceId();
        if (refId != null) {
            loadOrderDetail(refId);
        } else {
            loadTransferOrders();
        }
    }

    private void loadTransferOrders() {
        // The button is locked with a loading label during the fetch; both callbacks restore it.
        selectButton.setEnabled(false);
        selectButton.setText("Loading...");
        apiClient.getTransferAssignments(new ArrowApiClient.ApiCallback<List<ApiModels.TransferOrder>>() {
            @Override
            public void onSuccess(List<ApiModels.TransferOrder> orders) {
                selectButton.setEnabled(true);
                selectButton.setText(R.string.to_select_order);
                if (orders == null || orders.isEmpty()) {
                    Toast.makeText(TransferOrderActivity.this, "No transfer orders assigned", Toast.LENGTH_SHORT).show();
                    return;
                }
                showOrderPicker(orders);
            }
            @Override
            public void onError(String message) {
                selectButton.setEnabled(true);
                selectButton.setText(R.string.to_select_order);
                Toast.makeText(TransferOrderActivity.this, "Error: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showOrderPicker(List<ApiModels.TransferOrder> orders) {
        String[] items = new String[orders.size()];
        for (int i = 0; i < orders.size(); i++) {
            ApiModels.TransferOrder to = orders.get(i);
            // Each row shows number, status and scanned-over-total lines, for example "... -
            // PICKING (2/5)".
            items[i] = to.toNumber + " - " + to.status + " (" + to.scannedLines + "/" + to.totalLines + ")";
        }
        new AlertDialog.Builder(this)
            .setTitle("Select Transfer Order")
            .setItems(items, (dialog, which) -> {
                // Only the id is taken from the list; the full order with its lines is fetched
                // again.
                loadOrderDetail(orders.get(which).id);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void loadOrderDetail(String orderId) {
        apiClient.getTransferOrder(orderId, new ArrowApiClient.ApiCallback<ApiModels.TransferOrder>() {
            @Override
            public void onSuccess(ApiModels.TransferOrder order) {
                currentTO = order;
                // A null lines field leaves the list empty rather than keeping the previous
                // order's lines.
                lines.clear();
                if (order.lines != null) lines.addAll(order.lines);
                lineAdapter.notifyDataSetChanged();
                progressView.setVisibility(View.VISIBLE);
                updateProgress();
                modeBadge.setVisibility(View.VISIBLE);
                // The badge shows the raw status string from the server.
                modeBadge.setText(order.status);
                selectButton.setText("Change Order");
                scanPrompt.setText(R.string.to_scan_prompt);
            }
            @Override
            public void onError(String message) {
                Toast.makeText(TransferOrderActivity.this, "Error: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateProgress() {
        if (currentTO == null) return;
        // PICKING, LOADING and RECEIVING map to their own verbs, and any other status, including
        // null, shows "scanned".
        String label = "scanned";
        if ("PICKING".equals(currentTO.status)) label = "picked";
        else if ("LOADING".equals(currentTO.status)) label = "loaded";
        else if ("RECEIVING".equals(currentTO.status)) label = "received";
        progressView.update(currentTO.scannedLines, currentTO.totalLines, label);
    }

    @Override
    protected void onBarcodeScanned(String barcode, String barcodeType) {
        if (currentTO == null) {
            Toast.makeText(this, "Select a transfer order first", Toast.LENGTH_SHORT).show();
            return;
        }
        scanPrompt.setText("Looking up: " + barcode);
        // LOADING sends LOAD and RECEIVING sends RECEIVE, while every other status sends PICK; an
        // unknown status therefore scans as PICK but is labelled "scanned".
        String scanType = "PICK";
        if ("LOADING".equals(currentTO.status)) scanType = "LOAD";
        else if ("RECEIVING".equals(currentTO.status)) scanType = "RECEIVE";
        
        apiClient.scanTransferOrder(currentTO.id, barcode, scanType, new ArrowApiClient.ApiCallback<ApiModels.TransferOrder>() {
            @Override
            public void onSuccess(ApiModels.TransferOrder updated) {
                currentTO = updated;
                lines.clear();
                if (updated.lines != null) lines.addAll(updated.lines);
                lineAdapter.notifyDataSetChanged();
                updateProgress();
                Toast.makeText(TransferOrderActivity.this, "Scanned!", Toast.LENGTH_SHORT).show();
                scanPrompt.setText(R.string.to_scan_prompt);
                // Completion uses the order totals from the response: 5 of 5 lines triggers it,
                // and the >= also covers a count above the total.
                if (updated.scannedLines >= updated.totalLines) {
                    completeCurrentTask();
                }
            }
            @Override
            public void onError(String message) {
                Toast.makeText(TransferOrderActivity.this, "Scan error: " + message, Toast.LENGTH_LONG).show();
                scanPrompt.setText(R.string.to_scan_prompt);
            }
        });
    }

    /**
     * Binds each line as a row and takes the quantity field for the stage from currentTO's status
     * at bind time.
     */
    private class LineAdapter extends RecyclerView.Adapter<LineAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_line, parent, false));
        }
        @Override
        public void onBindViewHolder(VH h, int pos) {
            ApiModels.TransferOrderLine line = lines.get(pos);
            h.title.setText(line.productName != null ? line.productName : "Unknown");
            h.subtitle.setText(line.mpn != null ? line.mpn : "");
            // Counts the order's current stage, as its scans do: picked 3, loaded 1 against 3
            // requested shows "1/3" while loading.
            int scanned = "LOADING".equals(currentTO.status) ? line.quantityLoaded
                    : "RECEIVING".equals(currentTO.status) ? line.quantityReceived : line.quantityPicked;
            h.qty.setText(scanned + "/" + line.quantityRequested);
            // A line counts as done once the stage count reaches the requested quantity; for
            // example, 3/3 gets the check icon, success colour and a title faded to half opacity.
            boolean done = scanned >= line.quantityRequested;
            h.icon.setImageResource(done ? R.drawable.ic_check_circle : R.drawable.ic_circle);
            h.icon.setColorFilter(ContextCompat.getColor(TransferOrderActivity.this, done ? R.color.success : R.color.text_secondary));
            h.title.setAlpha(done ? 0.5f : 1.0f);
        }
        @Override
        public int getItemCount() { return lines.size(); }
        /**
         * Holds the row's views, looked up once when the row is inflated.
         */
        class VH extends RecyclerView.ViewHolder {
            ImageView icon; TextView title, subtitle, qty;
            VH(View v) {
                super(v);
                icon = v.findViewById(R.id.lineStatusIcon);
                title = v.findViewById(R.id.lineTitle);
                subtitle = v.findViewById(R.id.lineSubtitle);
                qty = v.findViewById(R.id.lineQuantityBadge);
            }
        }
    }
}
