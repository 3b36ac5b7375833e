/*
 * Binds the transfer-order layout, a line list, a mode badge, a scan prompt and a select button,
 * to typed fields in one step. Either inflate overload produces the view tree, and bind fills all
 * four child references before constructing the object. bind can also wrap a tree inflated
 * elsewhere, provided its root is a LinearLayout. The first child ID that cannot be found ends
 * binding with a NullPointerException naming that ID.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityTransferOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView toLineList;

  @NonNull
  public final TextView toModeBadge;

  @NonNull
  public final TextView toScanPrompt;

  @NonNull
  public final MaterialButton toSelectButton;

  /**
   * Private, so bind is the only route to an instance, and it passes only non-null, already-found
   * views.
   */
  private ActivityTransferOrderBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView toLineList, @NonNull TextView toModeBadge,
      @NonNull TextView toScanPrompt, @NonNull MaterialButton toSelectButton) {
    this.rootView = rootView;
    this.toLineList = toLineList;
    this.toModeBadge = toModeBadge;
    this.toScanPrompt = toScanPrompt;
    this.toSelectButton = toSelectButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransferOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a tree attached to nothing, with no parent available to derive the root's layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransferOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout parameters for that
    // parent, while attachment is decided by the flag below.
    View root = inflater.inflate(R.layout.activity_transfer_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransferOrderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block by break is the only path to the exception, and id then holds the failing
    // lookup's ID.
    missingId: {
      // IDs are checked in order: toLineList, toModeBadge, toScanPrompt, toSelectButton. If both
      // toModeBadge and toScanPrompt are missing, only toModeBadge is reported.
      id = R.id.toLineList;
      RecyclerView toLineList = ViewBindings.findChildViewById(rootView, id);
      if (toLineList == null) {
        break missingId;
      }

      id = R.id.toModeBadge;
      TextView toModeBadge = ViewBindings.findChildViewById(rootView, id);
      if (toModeBadge == null) {
        break missingId;
      }

      id = R.id.toScanPrompt;
      TextView toScanPrompt = ViewBindings.findChildViewById(rootView, id);
      if (toScanPrompt == null) {
        break missingId;
      }

      id = R.id.toSelectButton;
      MaterialButton toSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (toSelectButton == null) {
        break missingId;
      }

      // The root cast throws ClassCastException for any root that is not a LinearLayout.
      return new ActivityTransferOrderBinding((LinearLayout) rootView, toLineList, toModeBadge,
          toScanPrompt, toSelectButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
