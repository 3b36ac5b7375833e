/*
 * Builds a drop-down list with one inflated row per ToolRegistry index and opens the chosen tool's
 * activity when a row is tapped. show works as a toggle: a call while the popup is open only
 * closes it, and otherwise it builds a fresh PopupWindow and stores it in the field that the row
 * listeners and dismiss also use.
 */
package com.zalnezo.scanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnezo.scanner.R;

/**
 * Popup menu showing all tools.
 * Highlights the current tool and navigates to another tool on tap.
 */
public class ToolSwitcherPopup {

    private final Activity activity;
    /**
     * Replaced on each show and null until the first one, which is why both dismiss paths check it
     * before use.
     */
    private PopupWindow popupWindow;
    public ToolSwitcherPopup(Activity activity) {
        this.activity = activity;
    }

    /**
     * Show the tool switcher popup anchored to the given view.
     * If the popup is already showing, it is dismissed instead.
     *
     * @param anchor View to anchor the popup below
     * @param currentToolIndex Index of the current tool (ToolRegistry), -1 if none
     */
    public void show(View anchor, int currentToolIndex) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the PopupWindow, not an activity view, becomes its
        // container.
        LinearLayout popupView = (LinearLayout) inflater.inflate(R.layout.popup_tool_switcher, null);

        for (int i = 0; i < ToolRegistry.TOOL_COUNT; i++) {
            // Passing the parent with attachToRoot false resolves the row's layout params against
            // the LinearLayout while leaving the add to the explicit addView below.
            View row = inflater.inflate(R.layout.item_tool_switcher_row, popupView, false);

            ImageView icon = row.findViewById(R.id.switcherToolIcon);
            TextView toolName = row.findViewById(R.id.switcherToolName);
            TextView currentLabel = row.findViewById(R.id.switcherCurrentLabel);

            icon.setImageResource(ToolRegistry.ICONS[i]);
            icon.setColorFilter(ContextCompat.getColor(activity, ToolRegistry.COLORS[i]));
            toolName.setText(ToolRegistry.NAMES[i]);

            // A currentToolIndex of -1 or any other out-of-range value matches no row, so every
            // row is then tappable.
            if (i == currentToolIndex) {
                currentLabel.setVisibility(View.VISIBLE);
                toolName.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                row.setClickable(false);
                row.setFocusable(false);
                row.setBackground(null);
            } else {
                final int index = i;
                // The listener reads popupWindow when tapped, which by then holds the window
                // created below.
                row.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    Intent intent = new Intent(activity, ToolRegistry.ACTIVITIES[index]);
                    // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity
                    // forward instead of stacking a duplicate, and finish() then removes the
                    // screen being left.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                });
            }

            popupView.addView(row);
        }

        popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        popupWindow.setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(activity, R.color.surface)));
        popupWindow.setElevation(8f);
        // With the focusable flag passed above, a touch outside the popup or the back key closes
        // it.
        popupWindow.setOutsideTouchable(true);

        // Anchor below the given view
        popupWindow.showAsDropDown(anchor, 0, 0);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
