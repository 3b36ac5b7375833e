/*
 * Binds item_tool_switcher_row: a LinearLayout root with a tool icon, a tool name and a
 * current-tool label. inflate creates the tree without attaching, attaches it on request, and
 * passes the root to bind. bind looks up the three children in field order and throws an error
 * naming the first id it cannot find, so a returned instance has every field set.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;

public final class ItemToolSwitcherRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView switcherCurrentLabel;

  @NonNull
  public final ImageView switcherToolIcon;

  @NonNull
  public final TextView switcherToolName;

  /**
   * Private, so instances come only from bind. Two of the three arguments are TextViews, so their
   * order matters and a swap would compile.
   */
  private ItemToolSwitcherRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView switcherCurrentLabel, @NonNull ImageView switcherToolIcon,
      @NonNull TextView switcherToolName) {
    this.rootView = rootView;
    this.switcherCurrentLabel = switcherCurrentLabel;
    this.switcherToolIcon = switcherToolIcon;
    this.switcherToolName = switcherToolName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemToolSwitcherRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: no layout params are derived for the row root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemToolSwitcherRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the row itself, which bind needs for its
    // LinearLayout cast; attaching happens below instead.
    View root = inflater.inflate(R.layout.item_tool_switcher_row, parent, false);
    if (attachToParent) {
      // A null parent here throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemToolSwitcherRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // switcherCurrentLabel is checked first, so if it and later children are all absent, only it
      // is reported.
      id = R.id.switcherCurrentLabel;
      TextView switcherCurrentLabel = ViewBindings.findChildViewById(rootView, id);
      if (switcherCurrentLabel == null) {
        break missingId;
      }

      id = R.id.switcherToolIcon;
      ImageView switcherToolIcon = ViewBindings.findChildViewById(rootView, id);
      if (switcherToolIcon == null) {
        break missingId;
      }

      id = R.id.switcherToolName;
      TextView switcherToolName = ViewBindings.findChildViewById(rootView, id);
      if (switcherToolName == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root throws ClassCastException rather
      // than the missing-view error.
      return new ItemToolSwitcherRowBinding((LinearLayout) rootView, switcherCurrentLabel,
          switcherToolIcon, switcherToolName);
    }
    // With switcherToolIcon missing, id holds R.id.switcherToolIcon, switcherToolName is never
    // looked up, and the message names the icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
