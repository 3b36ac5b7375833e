/*
 * Wraps the inflated receiving screen and holds typed, non-null references to 11 of its child
 * views, so callers need no findViewById calls. Control enters through inflate, which builds the
 * tree from R.layout.activity_receiving and passes it to bind, or through bind directly for a tree
 * that already exists. bind looks up every child under the root and returns a binding only when
 * all 11 are present; otherwise it throws and names the first absent id. Each instance holds the
 * views of a single tree.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityReceivingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rcvActionButtons;

  @NonNull
  public final TextView rcvBarcodeText;

  @NonNull
  public final LinearLayout rcvConditionChips;

  @NonNull
  public final MaterialButton rcvConfirmButton;

  @NonNull
  public final TextView rcvItemDetails;

  @NonNull
  public final TextView rcvItemTitle;

  @NonNull
  public final MaterialButton rcvPrintButton;

  @NonNull
  public final MaterialCardView rcvScanCard;

  @NonNull
  public final TextView rcvScanPrompt;

  @NonNull
  public final MaterialButton rcvSelectReceiptButton;

  @NonNull
  public final MaterialButton rcvSmartScanButton;

  /**
   * Private, so bind is the only way to get an instance; bind passes only views it has already
   * checked, so no field ever holds null.
   */
  private ActivityReceivingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rcvActionButtons, @NonNull TextView rcvBarcodeText,
      @NonNull LinearLayout rcvConditionChips, @NonNull MaterialButton rcvConfirmButton,
      @NonNull TextView rcvItemDetails, @NonNull TextView rcvItemTitle,
      @NonNull MaterialButton rcvPrintButton, @NonNull MaterialCardView rcvScanCard,
      @NonNull TextView rcvScanPrompt, @NonNull MaterialButton rcvSelectReceiptButton,
      @NonNull MaterialButton rcvSmartScanButton) {
    this.rootView = rootView;
    this.rcvActionButtons = rcvActionButtons;
    this.rcvBarcodeText = rcvBarcodeText;
    this.rcvConditionChips = rcvConditionChips;
    this.rcvConfirmButton = rcvConfirmButton;
    this.rcvItemDetails = rcvItemDetails;
    this.rcvItemTitle = rcvItemTitle;
    this.rcvPrintButton = rcvPrintButton;
    this.rcvScanCard = rcvScanCard;
    this.rcvScanPrompt = rcvScanPrompt;
    this.rcvSelectReceiptButton = rcvSelectReceiptButton;
    this.rcvSmartScanButton = rcvSmartScanButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReceivingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReceivingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false here: with true, LayoutInflater returns the parent instead of the
    // new root, and bind would search the wrong tree. Passing parent still lets the root take
    // layout params from it.
    View root = inflater.inflate(R.layout.activity_receiving, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or addView is called on null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReceivingBinding bind(@NonNull View rootView) {
    // Every child view is required; the first one missing is reported by its resource name.
    int id;
    // A failed lookup breaks out of this labeled block and skips the return, so control falls
    // through to the throw while id still holds the id just tried.
    missingId: {
      id = R.id.rcvActionButtons;
      // The generic result is cast to the local's type, so a view with this id but another class
      // throws ClassCastException here rather than breaking out.
      LinearLayout rcvActionButtons = ViewBindings.findChildViewById(rootView, id);
      if (rcvActionButtons == null) {
        break missingId;
      }

      id = R.id.rcvBarcodeText;
      TextView rcvBarcodeText = ViewBindings.findChildViewById(rootView, id);
      if (rcvBarcodeText == null) {
        break missingId;
      }

      id = R.id.rcvConditionChips;
      LinearLayout rcvConditionChips = ViewBindings.findChildViewById(rootView, id);
      if (rcvConditionChips == null) {
        break missingId;
      }

      id = R.id.rcvConfirmButton;
      MaterialButton rcvConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (rcvConfirmButton == null) {
        break missingId;
      }

      id = R.id.rcvItemDetails;
      TextView rcvItemDetails = ViewBindings.findChildViewById(rootView, id);
      if (rcvItemDetails == null) {
        break missingId;
      }

      id = R.id.rcvItemTitle;
      TextView rcvItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (rcvItemTitle == null) {
        break missingId;
      }

      id = R.id.rcvPrintButton;
      MaterialButton rcvPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (rcvPrintButton == null) {
        break missingId;
      }

      id = R.id.rcvScanCard;
      MaterialCardView rcvScanCard = ViewBindings.findChildViewById(rootView, id);
      if (rcvScanCard == null) {
        break missingId;
      }

      id = R.id.rcvScanPrompt;
      TextView rcvScanPrompt = ViewBindings.findChildViewById(rootView, id);
      if (rcvScanPrompt == null) {
        break missingId;
      }

      id = R.id.rcvSelectReceiptButton;
      MaterialButton rcvSelectReceiptButton = ViewBindings.findChildViewById(rootView, id);
      if (rcvSelectReceiptButton == null) {
        break missingId;
      }

      id = R.id.rcvSmartScanButton;
      MaterialButton rcvSmartScanButton = ViewBindings.findChildViewById(rootView, id);
      if (rcvSmartScanButton == null) {
        break missingId;
      }

      return new ActivityReceivingBinding((LinearLayout) rootView, rcvActionButtons, rcvBarcodeText,
          rcvConditionChips, rcvConfirmButton, rcvItemDetails, rcvItemTitle, rcvPrintButton,
          rcvScanCard, rcvScanPrompt, rcvSelectReceiptButton, rcvSmartScanButton);
    }
    // Example: if rcvConfirmButton is absent, id was last set to R.id.rcvConfirmButton, the seven
    // ids after it are never looked up, and the message carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
