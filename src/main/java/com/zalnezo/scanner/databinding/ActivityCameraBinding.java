/*
 * Wraps the camera screen's layout so callers reach its preview surface, buttons, mode and product
 * labels and recording marker through typed fields instead of repeated id lookups. Both inflate
 * overloads build the tree from R.layout.activity_camera and pass its root to bind. bind resolves
 * every child by id, throws on the first one absent, and only then constructs the holder. The
 * fields are final and set once, so a binding keeps pointing at the tree it was built from;
 * inflating again gives a new tree and a new binding.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;

public final class ActivityCameraBinding implements ViewBinding {

    /**
     * Private and exposed through getRoot. It is the view handed to bind, cast to FrameLayout, so
     * every public field below was found inside it.
     */
    private final FrameLayout rootView;
    public final TextureView cameraPreview;
    public final Button captureButton;
    public final ImageButton closeButton;
    public final TextView modeText;
    public final TextView productNameText;
    public final View recordingDot;
    public final TextView recordingIndicator;
    public final ImageButton switchModeButton;

    /**
     * Private, so instances come only from bind, which has already rejected every null view. Three
     * parameters share TextView and two share ImageButton, and arguments match by position only:
     * swapping two of the same type still compiles but wires the wrong view to a field.
     */
    private ActivityCameraBinding(
        @NonNull FrameLayout rootView,
        TextureView cameraPreview,
        Button captureButton,
        ImageButton closeButton,
        TextView modeText,
        TextView productNameText,
        View recordingDot,
        TextView recordingIndicator,
        ImageButton switchModeButton
    ) {
        this.rootView = rootView;
        this.cameraPreview = cameraPreview;
        this.captureButton = captureButton;
        this.closeButton = closeButton;
        this.modeText = modeText;
        this.productNameText = productNameText;
        this.recordingDot = recordingDot;
        this.recordingIndicator = recordingIndicator;
        this.switchModeButton = switchModeButton;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCameraBinding inflate(
        @NonNull LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // attachToRoot is always false, so inflate returns the layout's own root, which bind must
        // receive; with true it would return parent instead. A non-null parent still lets the
        // inflater build matching layout params for the root.
        View root = inflater.inflate(R.layout.activity_camera, parent, false);
        // Attachment is done by hand after inflating. If attachToParent is true and parent is
        // null, addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCameraBinding bind(@NonNull View rootView) {
        // Checks run in this fixed order, and the first missing id aborts the whole bind, so each
        // call reports only one absent view. The id variable is reused so that the message names
        // the view that failed, in the form package:id/cameraPreview.
        int id = R.id.cameraPreview;
        // The view type is inferred from this variable. If the layout puts another view class
        // under this id, the assignment fails with ClassCastException rather than reaching the
        // null check.
        TextureView cameraPreview = ViewBindings.findChildViewById(rootView, id);
        if (cameraPreview == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.captureButton;
        Button captureButton = ViewBindings.findChildViewById(rootView, id);
        if (captureButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.closeButton;
        ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
        if (closeButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.modeText;
        TextView modeText = ViewBindings.findChildViewById(rootView, id);
        if (modeText == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.productNameText;
        TextView productNameText = ViewBindings.findChildViewById(rootView, id);
        if (productNameText == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.recordingDot;
        View recordingDot = ViewBindings.findChildViewById(rootView, id);
        if (recordingDot == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.recordingIndicator;
        TextView recordingIndicator = ViewBindings.findChildViewById(rootView, id);
        if (recordingIndicator == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        id = R.id.switchModeButton;
        ImageButton switchModeButton = ViewBindings.findChildViewById(rootView, id);
        if (switchModeButton == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // Runs only after all eight children were found. A root that is not a FrameLayout throws
        // ClassCastException at this cast.
        return new ActivityCameraBinding(
            (FrameLayout) rootView,
            cameraPreview,
            captureButton,
            closeButton,
            modeText,
            productNameText,
            recordingDot,
            recordingIndicator,
            switchModeButton
        );
    }
}
