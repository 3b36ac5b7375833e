/*
 * Gives the cycle count screen typed access to its bin, expected and product labels, its line
 * list, its quantity panel with its input, and its select and submit buttons. inflate builds
 * R.layout.activity_cycle_count and hands the root to bind. bind looks up each child id in turn,
 * raises through missingViewException at the first gap, and wraps the results around a
 * LinearLayout root.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityCycleCountBinding implements ViewBinding {
    /**
     * Private root behind getRoot. Because it is bind's own argument, it contains the eight child
     * views held below.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView ccBinLabel;

    @NonNull
    public final TextView ccExpectedLabel;

    @NonNull
    public final RecyclerView ccLineList;

    @NonNull
    public final TextView ccProductName;

    @NonNull
    public final EditText ccQuantityInput;

    @NonNull
    public final LinearLayout ccQuantityPanel;

    @NonNull
    public final MaterialButton ccSelectButton;

    @NonNull
    public final MaterialButton ccSubmitButton;

    private ActivityCycleCountBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView ccBinLabel,
            @NonNull TextView ccExpectedLabel,
            @NonNull RecyclerView ccLineList,
            @NonNull TextView ccProductName,
            @NonNull EditText ccQuantityInput,
            @NonNull LinearLayout ccQuantityPanel,
            @NonNull MaterialButton ccSelectButton,
            @NonNull MaterialButton ccSubmitButton
    ) {
        this.rootView = rootView;
        this.ccBinLabel = ccBinLabel;
        this.ccExpectedLabel = ccExpectedLabel;
        this.ccLineList = ccLineList;
        this.ccProductName = ccProductName;
        this.ccQuantityInput = ccQuantityInput;
        this.ccQuantityPanel = ccQuantityPanel;
        this.ccSelectButton = ccSelectButton;
        this.ccSubmitButton = ccSubmitButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCycleCountBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed, so the result stands alone and its root gets no container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCycleCountBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach stays false so that the returned view is the layout root bind expects, not
        // parent.
        View root = inflater.inflate(R.layout.activity_cycle_count, parent, false);
        // parent is marked @Nullable, but this branch dereferences it, so attachToParent true
        // needs a real parent or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCycleCountBinding bind(@NonNull View rootView) {
        // ccBinLabel is checked first. When several views are missing, only the earliest one in
        // this order is reported.
        int id = R.id.ccBinLabel;
        TextView ccBinLabel = ViewBindings.findChildViewById(rootView, id);
        if (ccBinLabel == null) throw missingViewException(rootView, id);

        id = R.id.ccExpectedLabel;
        TextView ccExpectedLabel = ViewBindings.findChildViewById(rootView, id);
        if (ccExpectedLabel == null) throw missingViewException(rootView, id);

        id = R.id.ccLineList;
        RecyclerView ccLineList = ViewBindings.findChildViewById(rootView, id);
        if (ccLineList == null) throw missingViewException(rootView, id);

        id = R.id.ccProductName;
        TextView ccProductName = ViewBindings.findChildViewById(rootView, id);
        if (ccProductName == null) throw missingViewException(rootView, id);

        id = R.id.ccQuantityInput;
        // The declared type drives the cast: a plain TextView under ccQuantityInput would throw
        // ClassCastException here instead of reaching the null check.
        EditText ccQuantityInput = ViewBindings.findChildViewById(rootView, id);
        if (ccQuantityInput == null) throw missingViewException(rootView, id);

        id = R.id.ccQuantityPanel;
        LinearLayout ccQuantityPanel = ViewBindings.findChildViewById(rootView, id);
        if (ccQuantityPanel == null) throw missingViewException(rootView, id);

        id = R.id.ccSelectButton;
        MaterialButton ccSelectButton = ViewBindings.findChildViewById(rootView, id);
        if (ccSelectButton == null) throw missingViewException(rootView, id);

        id = R.id.ccSubmitButton;
        MaterialButton ccSubmitButton = ViewBindings.findChildViewById(rootView, id);
        if (ccSubmitButton == null) throw missingViewException(rootView, id);

        // Requires the layout root to be a LinearLayout; any other root class throws
        // ClassCastException here.
        return new ActivityCycleCountBinding(
                (LinearLayout) rootView,
                ccBinLabel,
                ccExpectedLabel,
                ccLineList,
                ccProductName,
                ccQuantityInput,
                ccQuantityPanel,
                ccSelectButton,
                ccSubmitButton
        );
    }

    /**
     * Returns the exception rather than throwing it, so each call site can write throw
     * missingViewException(...) and the compiler knows that branch cannot fall through. The
     * message carries the full resource name, such as package:id/ccSubmitButton, instead of the
     * raw int id.
     */
    @NonNull
    private static NullPointerException missingViewException(
            @NonNull View rootView,
            int id
    ) {
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
