/*
 * Inflates the put-away screen layout and keeps typed references to its eleven required child
 * views alongside the LinearLayout root. The child views include three LinearLayout steps and
 * three step-number TextViews. Instances come only from bind, reached directly or through either
 * inflate overload. bind checks every id in a fixed order and constructs the holder only if none
 * is missing, so each field is non-null and fixed afterwards.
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

public final class ActivityPutAwayBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it with its LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton paConfirmButton;

  @NonNull
  public final TextView paInstructionText;

  @NonNull
  public final MaterialButton paResetButton;

  @NonNull
  public final TextView paScannedInfo;

  @NonNull
  public final LinearLayout paStep1;

  @NonNull
  public final TextView paStep1Number;

  @NonNull
  public final LinearLayout paStep2;

  @NonNull
  public final TextView paStep2Number;

  @NonNull
  public final LinearLayout paStep3;

  @NonNull
  public final TextView paStep3Number;

  @NonNull
  public final TextView paSuggestedBin;

  private ActivityPutAwayBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton paConfirmButton, @NonNull TextView paInstructionText,
      @NonNull MaterialButton paResetButton, @NonNull TextView paScannedInfo,
      @NonNull LinearLayout paStep1, @NonNull TextView paStep1Number, @NonNull LinearLayout paStep2,
      @NonNull TextView paStep2Number, @NonNull LinearLayout paStep3,
      @NonNull TextView paStep3Number, @NonNull TextView paSuggestedBin) {
    this.rootView = rootView;
    this.paConfirmButton = paConfirmButton;
    this.paInstructionText = paInstructionText;
    this.paResetButton = paResetButton;
    this.paScannedInfo = paScannedInfo;
    this.paStep1 = paStep1;
    this.paStep1Number = paStep1Number;
    this.paStep2 = paStep2;
    this.paStep2Number = paStep2Number;
    this.paStep3 = paStep3;
    this.paStep3Number = paStep3Number;
    this.paSuggestedBin = paSuggestedBin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument inflate with a null parent and no attaching.
   */
  @NonNull
  public static ActivityPutAwayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPutAwayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false so the inflater returns the layout's root rather than parent. parent
    // still lets the root receive matching LayoutParams.
    View root = inflater.inflate(R.layout.activity_put_away, parent, false);
    // Manual attach; parent must be non-null whenever this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPutAwayBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id, then breaks out of the labeled block on null. Control
    // therefore reaches the throw with id naming the view that was not found.
    missingId: {
      id = R.id.paConfirmButton;
      MaterialButton paConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (paConfirmButton == null) {
        break missingId;
      }

      id = R.id.paInstructionText;
      TextView paInstructionText = ViewBindings.findChildViewById(rootView, id);
      if (paInstructionText == null) {
        break missingId;
      }

      id = R.id.paResetButton;
      MaterialButton paResetButton = ViewBindings.findChildViewById(rootView, id);
      if (paResetButton == null) {
        break missingId;
      }

      id = R.id.paScannedInfo;
      TextView paScannedInfo = ViewBindings.findChildViewById(rootView, id);
      if (paScannedInfo == null) {
        break missingId;
      }

      id = R.id.paStep1;
      // The assignment casts the found view to LinearLayout. A view of another class under this id
      // throws ClassCastException rather than the missing-view exception.
      LinearLayout paStep1 = ViewBindings.findChildViewById(rootView, id);
      if (paStep1 == null) {
        break missingId;
      }

      id = R.id.paStep1Number;
      TextView paStep1Number = ViewBindings.findChildViewById(rootView, id);
      if (paStep1Number == null) {
        break missingId;
      }

      id = R.id.paStep2;
      LinearLayout paStep2 = ViewBindings.findChildViewById(rootView, id);
      if (paStep2 == null) {
        break missingId;
      }

      id = R.id.paStep2Number;
      TextView paStep2Number = ViewBindings.findChildViewById(rootView, id);
      if (paStep2Number == null) {
        break missingId;
      }

      id = R.id.paStep3;
      LinearLayout paStep3 = ViewBindings.findChildViewById(rootView, id);
      if (paStep3 == null) {
        break missingId;
      }

      id = R.id.paStep3Number;
      TextView paStep3Number = ViewBindings.findChildViewById(rootView, id);
      if (paStep3Number == null) {
        break missingId;
      }

      id = R.id.paSuggestedBin;
      TextView paSuggestedBin = ViewBindings.findChildViewById(rootView, id);
      if (paSuggestedBin == null) {
        break missingId;
      }

      // Runs only when all eleven lookups succeeded; casting the root requires a LinearLayout top
      // element.
      return new ActivityPutAwayBinding((LinearLayout) rootView, paConfirmButton, paInstructionText,
          paResetButton, paScannedInfo, paStep1, paStep1Number, paStep2, paStep2Number, paStep3,
          paStep3Number, paSuggestedBin);
    }
    // Example: if only paSuggestedBin is absent, ten lookups pass, id ends as R.id.paSuggestedBin,
    // and the exception message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
