/*
 * Inflates the activity_ptt_settings layout and binds its eight required child views and its
 * LinearLayout root into final fields. Each inflate overload funnels into bind. bind looks each id
 * up in a fixed order and either returns a complete holder or throws a NullPointerException naming
 * the first id not found.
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

public final class ActivityPttSettingsBinding implements ViewBinding {
  /**
   * Root exposed through getRoot; bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout pttChannelList;

  @NonNull
  public final MaterialButton pttConnectButton;

  /**
   * Declared as plain View, so bind accepts whatever view type carries this id, and only its
   * absence can fail. The same holds for pttTransmitDot.
   */
  @NonNull
  public final View pttConnectionDot;

  @NonNull
  public final TextView pttConnectionText;

  @NonNull
  public final TextView pttDeviceName;

  @NonNull
  public final LinearLayout pttTransmitBar;

  @NonNull
  public final View pttTransmitDot;

  @NonNull
  public final TextView pttTransmitText;

  private ActivityPttSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout pttChannelList, @NonNull MaterialButton pttConnectButton,
      @NonNull View pttConnectionDot, @NonNull TextView pttConnectionText,
      @NonNull TextView pttDeviceName, @NonNull LinearLayout pttTransmitBar,
      @NonNull View pttTransmitDot, @NonNull TextView pttTransmitText) {
    this.rootView = rootView;
    this.pttChannelList = pttChannelList;
    this.pttConnectButton = pttConnectButton;
    this.pttConnectionDot = pttConnectionDot;
    this.pttConnectionText = pttConnectionText;
    this.pttDeviceName = pttDeviceName;
    this.pttTransmitBar = pttTransmitBar;
    this.pttTransmitDot = pttTransmitDot;
    this.pttTransmitText = pttTransmitText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent to supply LayoutParams for the root.
   */
  @NonNull
  public static ActivityPttSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPttSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here; the optional addView below does the attaching, so bind still
    // gets the inflated root.
    View root = inflater.inflate(R.layout.activity_ptt_settings, parent, false);
    // Requires a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPttSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the view currently being looked up, so after a break it identifies which required
    // view was absent.
    missingId: {
      id = R.id.pttChannelList;
      LinearLayout pttChannelList = ViewBindings.findChildViewById(rootView, id);
      if (pttChannelList == null) {
        break missingId;
      }

      id = R.id.pttConnectButton;
      MaterialButton pttConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (pttConnectButton == null) {
        break missingId;
      }

      id = R.id.pttConnectionDot;
      View pttConnectionDot = ViewBindings.findChildViewById(rootView, id);
      if (pttConnectionDot == null) {
        break missingId;
      }

      id = R.id.pttConnectionText;
      TextView pttConnectionText = ViewBindings.findChildViewById(rootView, id);
      if (pttConnectionText == null) {
        break missingId;
      }

      id = R.id.pttDeviceName;
      TextView pttDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (pttDeviceName == null) {
        break missingId;
      }

      id = R.id.pttTransmitBar;
      LinearLayout pttTransmitBar = ViewBindings.findChildViewById(rootView, id);
      if (pttTransmitBar == null) {
        break missingId;
      }

      id = R.id.pttTransmitDot;
      View pttTransmitDot = ViewBindings.findChildViewById(rootView, id);
      if (pttTransmitDot == null) {
        break missingId;
      }

      id = R.id.pttTransmitText;
      TextView pttTransmitText = ViewBindings.findChildViewById(rootView, id);
      if (pttTransmitText == null) {
        break missingId;
      }

      // Only reached when all eight views were found; the cast to LinearLayout throws
      // ClassCastException for any other root type.
      return new ActivityPttSettingsBinding((LinearLayout) rootView, pttChannelList,
          pttConnectButton, pttConnectionDot, pttConnectionText, pttDeviceName, pttTransmitBar,
          pttTransmitDot, pttTransmitText);
    }
    // getResourceName converts the failing id to its full resource name, giving a message such as
    // Missing required view with ID: package:id/pttDeviceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
