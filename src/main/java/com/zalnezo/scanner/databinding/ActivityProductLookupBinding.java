/*
 * Inflates the product lookup layout and exposes typed references to its ten required child views:
 * mostly TextViews, plus a card and a button. The LinearLayout root is available through getRoot.
 * Control always passes from inflate to bind, which resolves every id before calling the private
 * constructor. An instance exists only when all ten views were found, and each field then stays
 * fixed.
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

public final class ActivityProductLookupBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lookupAvailableQty;

  @NonNull
  public final TextView lookupBinLocation;

  @NonNull
  public final TextView lookupBrand;

  @NonNull
  public final TextView lookupCost;

  @NonNull
  public final TextView lookupMpn;

  @NonNull
  public final TextView lookupPrice;

  @NonNull
  public final MaterialCardView lookupProductCard;

  @NonNull
  public final TextView lookupProductName;

  @NonNull
  public final TextView lookupPrompt;

  @NonNull
  public final MaterialButton lookupScanAnotherButton;

  private ActivityProductLookupBinding(@NonNull LinearLayout rootView,
      @NonNull TextView lookupAvailableQty, @NonNull TextView lookupBinLocation,
      @NonNull TextView lookupBrand, @NonNull TextView lookupCost, @NonNull TextView lookupMpn,
      @NonNull TextView lookupPrice, @NonNull MaterialCardView lookupProductCard,
      @NonNull TextView lookupProductName, @NonNull TextView lookupPrompt,
      @NonNull MaterialButton lookupScanAnotherButton) {
    this.rootView = rootView;
    this.lookupAvailableQty = lookupAvailableQty;
    this.lookupBinLocation = lookupBinLocation;
    this.lookupBrand = lookupBrand;
    this.lookupCost = lookupCost;
    this.lookupMpn = lookupMpn;
    this.lookupPrice = lookupPrice;
    this.lookupProductCard = lookupProductCard;
    this.lookupProductName = lookupProductName;
    this.lookupPrompt = lookupPrompt;
    this.lookupScanAnotherButton = lookupScanAnotherButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching. Under LayoutInflater rules, the
   * root's layout attributes then get no LayoutParams from a parent until someone adds it.
   */
  @NonNull
  public static ActivityProductLookupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProductLookupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, even when attachToParent is true, so the returned view is
    // the layout's own top view and can be bound.
    View root = inflater.inflate(R.layout.activity_product_lookup, parent, false);
    // Only here is the root added to parent, and parent must then be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProductLookupBinding bind(@NonNull View rootView) {
    int id;
    // Each missing view breaks out of this block with id still set to the failed lookup, skipping
    // the constructor and falling through to the throw below.
    missingId: {
      id = R.id.lookupAvailableQty;
      // The generic lookup casts its result to the declared type on assignment. A view with this
      // id but a different class throws ClassCastException instead of reaching the null check.
      TextView lookupAvailableQty = ViewBindings.findChildViewById(rootView, id);
      if (lookupAvailableQty == null) {
        break missingId;
      }

      id = R.id.lookupBinLocation;
      TextView lookupBinLocation = ViewBindings.findChildViewById(rootView, id);
      if (lookupBinLocation == null) {
        break missingId;
      }

      id = R.id.lookupBrand;
      TextView lookupBrand = ViewBindings.findChildViewById(rootView, id);
      if (lookupBrand == null) {
        break missingId;
      }

      id = R.id.lookupCost;
      TextView lookupCost = ViewBindings.findChildViewById(rootView, id);
      if (lookupCost == null) {
        break missingId;
      }

      id = R.id.lookupMpn;
      TextView lookupMpn = ViewBindings.findChildViewById(rootView, id);
      if (lookupMpn == null) {
        break missingId;
      }

      id = R.id.lookupPrice;
      TextView lookupPrice = ViewBindings.findChildViewById(rootView, id);
      if (lookupPrice == null) {
        break missingId;
      }

      id = R.id.lookupProductCard;
      MaterialCardView lookupProductCard = ViewBindings.findChildViewById(rootView, id);
      if (lookupProductCard == null) {
        break missingId;
      }

      id = R.id.lookupProductName;
      TextView lookupProductName = ViewBindings.findChildViewById(rootView, id);
      if (lookupProductName == null) {
        break missingId;
      }

      id = R.id.lookupPrompt;
      TextView lookupPrompt = ViewBindings.findChildViewById(rootView, id);
      if (lookupPrompt == null) {
        break missingId;
      }

      id = R.id.lookupScanAnotherButton;
      MaterialButton lookupScanAnotherButton = ViewBindings.findChildViewById(rootView, id);
      if (lookupScanAnotherButton == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed; the cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new ActivityProductLookupBinding((LinearLayout) rootView, lookupAvailableQty,
          lookupBinLocation, lookupBrand, lookupCost, lookupMpn, lookupPrice, lookupProductCard,
          lookupProductName, lookupPrompt, lookupScanAnotherButton);
    }
    // For example, with lookupMpn absent but the four views checked before it present, id holds
    // R.id.lookupMpn here and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
