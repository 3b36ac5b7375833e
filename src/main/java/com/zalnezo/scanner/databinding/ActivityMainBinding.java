/*
 * Binds the main scanning screen: barcode, title, details and quantity labels in a scan result
 * card area, condition chips, buttons for receipt, label printing, photo, video and smart scan, a
 * manual entry control, a ptt status bar with badge and indicator, a status line, four nav buttons
 * and a loading overlay. inflate builds R.layout.activity_main and passes the root to bind. bind
 * resolves all twenty-six children one after another and throws NullPointerException naming the
 * first one missing. It then hands the views to the private constructor with the root cast to
 * ConstraintLayout. Every field is final, so the binding stays tied to one tree.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root behind getRoot. It is the view given to bind, so every field below was found inside it.
     */
    private final ConstraintLayout rootView;
    public final LinearLayout actionButtons;
    public final MaterialButton addToReceiptButton;
    public final TextView barcodeText;
    public final LinearLayout conditionChips;
    public final LinearLayout header;
    public final TextView itemDetails;
    public final TextView itemTitle;
    /**
     * Typed as FrameLayout, so the view with the loadingOverlay id must be a FrameLayout or a
     * subclass for bind to succeed.
     */
    public final FrameLayout loadingOverlay;
    public final ImageButton manualEntryButton;
    public final ImageButton navCamera;
    public final ImageButton navHistory;
    public final ImageButton navScan;
    public final ImageButton navSettings;
    public final MaterialButton printLabelButton;
    public final TextView pttChannelBadge;
    public final View pttIndicator;
    public final LinearLayout pttStatusBar;
    public final TextView pttStatusText;
    public final TextView quantityText;
    public final MaterialButton recordVideoButton;
    public final MaterialCardView scanResultCard;
    public final ImageButton settingsButton;
    public final MaterialButton smartScanButton;
    public final View statusIndicator;
    public final TextView statusText;
    public final MaterialButton takePhotoButton;

    /**
     * Private; bind is the only caller. There are twenty-six positional parameters with many
     * repeated types: seven TextViews, six ImageButtons, five MaterialButtons and four
     * LinearLayouts. The argument order in bind must match this list exactly, because a swap
     * between two views of the same type compiles and wires the wrong view.
     */
    private ActivityMainBinding(
        @NonNull ConstraintLayout rootView,
        LinearLayout actionButtons,
        MaterialButton addToReceiptButton,
        TextView barcodeText,
        LinearLayout conditionChips,
        LinearLayout header,
        TextView itemDetails,
        TextView itemTitle,
        FrameLayout loadingOverlay,
        ImageButton manualEntryButton,
        ImageButton navCamera,
        ImageButton navHistory,
        ImageButton navScan,
        ImageButton navSettings,
        MaterialButton printLabelButton,
        TextView pttChannelBadge,
        View pttIndicator,
        LinearLayout pttStatusBar,
        TextView pttStatusText,
        TextView quantityText,
        MaterialButton recordVideoButton,
        MaterialCardView scanResultCard,
        ImageButton settingsButton,
        MaterialButton smartScanButton,
        View statusIndicator,
        TextView statusText,
        MaterialButton takePhotoButton
    ) {
        this.rootView = rootView;
        this.actionButtons = actionButtons;
        this.addToReceiptButton = addToReceiptButton;
        this.barcodeText = barcodeText;
        this.conditionChips = conditionChips;
        this.header = header;
        this.itemDetails = itemDetails;
        this.itemTitle = itemTitle;
        this.loadingOverlay = loadingOverlay;
        this.manualEntryButton = manualEntryButton;
        this.navCamera = navCamera;
        this.navHistory = navHistory;
        this.navScan = navScan;
        this.navSettings = navSettings;
        this.printLabelButton = printLabelButton;
        this.pttChannelBadge = pttChannelBadge;
        this.pttIndicator = pttIndicator;
        this.pttStatusBar = pttStatusBar;
        this.pttStatusText = pttStatusText;
        this.quantityText = quantityText;
        this.recordVideoButton = recordVideoButton;
        this.scanResultCard = scanResultCard;
        this.settingsButton = settingsButton;
        this.smartScanButton = smartScanButton;
        this.statusIndicator = statusIndicator;
        this.statusText = statusText;
        this.takePhotoButton = takePhotoButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the result is detached and the root's layout attributes are not turned
        // into layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
        @NonNull LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // attachToRoot stays false so inflate returns the layout's ConstraintLayout root, which
        // bind then casts. With true, parent would come back instead and bind would search and
        // cast the wrong view.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Manual attach; attachToParent true with a null parent throws NullPointerException at
        // addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Twenty-six lookups follow, each with the same shape: find by id, then throw if null. The
        // first missing view ends bind, so a layout lacking several views reports them one call at
        // a time, starting with actionButtons.
        int id = R.id.actionButtons;
        // The generic lookup takes its type from this variable, so a view of another class under
        // actionButtons throws ClassCastException here instead of reaching the null check.
        LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
        if (actionButtons == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.addToReceiptButton;
        MaterialButton addToReceiptButton = ViewBindings.findChildViewById(rootView, id);
        if (addToReceiptButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.barcodeText;
        TextView barcodeText = ViewBindings.findChildViewById(rootView, id);
        if (barcodeText == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.conditionChips;
        LinearLayout conditionChips = ViewBindings.findChildViewById(rootView, id);
        if (conditionChips == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // The message uses getResourceName, so it reads as a full name such as package:id/header
        // rather than a raw int.
        id = R.id.header;
        LinearLayout header = ViewBindings.findChildViewById(rootView, id);
        if (header == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.itemDetails;
        TextView itemDetails = ViewBindings.findChildViewById(rootView, id);
        if (itemDetails == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.itemTitle;
        TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
        if (itemTitle == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // A view of another class under loadingOverlay, such as a LinearLayout, fails here with
        // ClassCastException.
        id = R.id.loadingOverlay;
        FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
        if (loadingOverlay == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.manualEntryButton;
        ImageButton manualEntryButton = ViewBindings.findChildViewById(rootView, id);
        if (manualEntryButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // The four nav buttons have separate ids, and each must exist; removing any one from the
        // layout makes every bind fail at its check.
        id = R.id.navCamera;
        ImageButton navCamera = ViewBindings.findChildViewById(rootView, id);
        if (navCamera == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.navHistory;
        ImageButton navHistory = ViewBindings.findChildViewById(rootView, id);
        if (navHistory == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.navScan;
        ImageButton navScan = ViewBindings.findChildViewById(rootView, id);
        if (navScan == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.navSettings;
        ImageButton navSettings = ViewBindings.findChildViewById(rootView, id);
        if (navSettings == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.printLabelButton;
        MaterialButton printLabelButton = ViewBindings.findChildViewById(rootView, id);
        if (printLabelButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.pttChannelBadge;
        TextView pttChannelBadge = ViewBindings.findChildViewById(rootView, id);
        if (pttChannelBadge == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // Declared as plain View, so this check only demands that some view carries pttIndicator;
        // its class is not constrained.
        id = R.id.pttIndicator;
        View pttIndicator = ViewBindings.findChildViewById(rootView, id);
        if (pttIndicator == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.pttStatusBar;
        LinearLayout pttStatusBar = ViewBindings.findChildViewById(rootView, id);
        if (pttStatusBar == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.pttStatusText;
        TextView pttStatusText = ViewBindings.findChildViewById(rootView, id);
        if (pttStatusText == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.quantityText;
        TextView quantityText = ViewBindings.findChildViewById(rootView, id);
        if (quantityText == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.recordVideoButton;
        MaterialButton recordVideoButton = ViewBindings.findChildViewById(rootView, id);
        if (recordVideoButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // MaterialCardView is required; a plain CardView under scanResultCard would throw
        // ClassCastException at this assignment.
        id = R.id.scanResultCard;
        MaterialCardView scanResultCard = ViewBindings.findChildViewById(rootView, id);
        if (scanResultCard == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.settingsButton;
        ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
        if (settingsButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.smartScanButton;
        MaterialButton smartScanButton = ViewBindings.findChildViewById(rootView, id);
        if (smartScanButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // As with pttIndicator, only presence is checked here, and any View class passes.
        id = R.id.statusIndicator;
        View statusIndicator = ViewBindings.findChildViewById(rootView, id);
        if (statusIndicator == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // Last check; once past it, all twenty-six locals are non-null.
        id = R.id.takePhotoButton;
        MaterialButton takePhotoButton = ViewBindings.findChildViewById(rootView, id);
        if (takePhotoButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // Arguments follow the constructor's order exactly. The cast requires the layout root to
        // be a ConstraintLayout and throws ClassCastException otherwise, even though every child
        // lookup has already succeeded.
        return new ActivityMainBinding(
            (ConstraintLayout) rootView,
            actionButtons,
            addToReceiptButton,
            barcodeText,
            conditionChips,
            header,
            itemDetails,
            itemTitle,
            loadingOverlay,
            manualEntryButton,
            navCamera,
            navHistory,
            navScan,
            navSettings,
            printLabelButton,
            pttChannelBadge,
            pttIndicator,
            pttStatusBar,
            pttStatusText,
            quantityText,
            recordVideoButton,
            scanResultCard,
            settingsButton,
            smartScanButton,
            statusIndicator,
            statusText,
            takePhotoButton
        );
    }
}
