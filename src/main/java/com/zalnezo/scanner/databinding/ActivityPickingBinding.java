/*
 * Inflates the picking screen layout and holds typed references to its six required child views
 * and its LinearLayout root. Both inflate overloads end in bind. bind looks up each id in a fixed
 * order and either builds the holder or throws on the first id it cannot find. Every field of a
 * built instance is therefore non-null and set once.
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
import com.google.android.material.card.MaterialCardView;

public final class ActivityPickingBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the inflated root to LinearLayout, so the layout's top element
   * must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pickBinLocation;

  @NonNull
  public final RecyclerView pickLineList;

  @NonNull
  public final TextView pickProductName;

  @NonNull
  public final TextView pickQuantity;

  @NonNull
  public final MaterialButton pickSelectButton;

  @NonNull
  public final MaterialCardView pickTargetCard;

  private ActivityPickingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pickBinLocation, @NonNull RecyclerView pickLineList,
      @NonNull TextView pickProductName, @NonNull TextView pickQuantity,
      @NonNull MaterialButton pickSelectButton, @NonNull MaterialCardView pickTargetCard) {
    this.rootView = rootView;
    this.pickBinLocation = pickBinLocation;
    this.pickLineList = pickLineList;
    this.pickProductName = pickProductName;
    this.pickQuantity = pickQuantity;
    this.pickSelectButton = pickSelectButton;
    this.pickTargetCard = pickTargetCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPickingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPickingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets LayoutParams suited to it. Attaching is done by
    // the addView below, so bind always receives the inflated root itself and not the parent that
    // an attaching inflate would return.
    View root = inflater.inflate(R.layout.activity_picking, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPickingBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break out of this labeled block leaves it holding
    // the id that was not found. Because lookups run in a fixed order, the first missing view in
    // that order is the one reported.
    missingId: {
      id = R.id.pickBinLocation;
      TextView pickBinLocation = ViewBindings.findChildViewById(rootView, id);
      if (pickBinLocation == null) {
        break missingId;
      }

      id = R.id.pickLineList;
      RecyclerView pickLineList = ViewBindings.findChildViewById(rootView, id);
      if (pickLineList == null) {
        break missingId;
      }

      id = R.id.pickProductName;
      TextView pickProductName = ViewBindings.findChildViewById(rootView, id);
      if (pickProductName == null) {
        break missingId;
      }

      id = R.id.pickQuantity;
      TextView pickQuantity = ViewBindings.findChildViewById(rootView, id);
      if (pickQuantity == null) {
        break missingId;
      }

      id = R.id.pickSelectButton;
      MaterialButton pickSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (pickSelectButton == null) {
        break missingId;
      }

      id = R.id.pickTargetCard;
      MaterialCardView pickTargetCard = ViewBindings.findChildViewById(rootView, id);
      if (pickTargetCard == null) {
        break missingId;
      }

      return new ActivityPickingBinding((LinearLayout) rootView, pickBinLocation, pickLineList,
          pickProductName, pickQuantity, pickSelectButton, pickTargetCard);
    }
    // Reached only through a break; getResourceName turns the int id into a name of the form
    // package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
