package com.zalnezo.scanner.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnezo.scanner.R;

/**
 * Reusable progress view for tracking item processing completion.
 */
public class ProgressAggregatorView {

    private final TextView labelText;
    private final TextView percentText;
    private final ProgressBar progressBar;
    private final View root;

    public ProgressAggregatorView(View rootView) {
        this.root = rootView;
        labelText = rootView.findViewById(R.id.progressLabel);
        percentText = rootView.findViewById(R.id.progressPercent);
        progressBar = rootView.findViewById(R.id.progressBar);
    }

    /**
     * Update progress display.
     *
     * @param completed Number of items processed
     * @param total Total items to process
     * @param label Label for items (e.g., "items")
     */
    public void update(int completed, int total, String label) {
        if (total <= 0) {
            labelText.setText("No items");
            percentText.setText("");
            progressBar.setProgress(0);
            return;
        }

        int percent = (int) (completed * 100.0f / total);
        labelText.setText(completed + " of " + total + " " + label);
        percentText.setText(percent + "%");
        progressBar.setMax(100);
        progressBar.setProgress(percent);
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    public boolean isComplete(int completed, int total) {
        return total > 0 && completed >= total;
    }
}
