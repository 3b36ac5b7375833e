/*
 * Binds popup_tool_switcher, whose LinearLayout root is itself the toolSwitcherContainer. No child
 * lookups take place, so the missing-view error used by the other bindings cannot arise here.
 * inflate builds the tree and bind wraps its root.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalnezo.scanner.R;

public final class PopupToolSwitcherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView, so views added here go straight into the root.
   */
  @NonNull
  public final LinearLayout toolSwitcherContainer;

  private PopupToolSwitcherBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout toolSwitcherContainer) {
    this.rootView = rootView;
    this.toolSwitcherContainer = toolSwitcherContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupToolSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupToolSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the popup root, not the parent, is returned and cast in bind.
    View root = inflater.inflate(R.layout.popup_tool_switcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupToolSwitcherBinding bind(@NonNull View rootView) {
    // Checked explicitly because the @NonNull annotation is not enforced at run time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    LinearLayout toolSwitcherContainer = (LinearLayout) rootView;

    return new PopupToolSwitcherBinding((LinearLayout) rootView, toolSwitcherContainer);
  }
}
