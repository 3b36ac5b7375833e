/*
 * Binds view_slim_header, a LinearLayout root that is also exposed as slimHeader. It holds a nav
 * bar, a set of header views and a status strip. The header views are a back button, tool title,
 * dropdown arrow text, user name, task badge and two plain dot Views; the strip has an arrow logo
 * plus connection and PTT dots with labels. inflate builds the tree without attaching, adds it to
 * the parent on request, and calls bind. bind resolves fourteen children in field order, casting
 * the root to slimHeader partway through, and throws with the name of the first missing id.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;

public final class ViewSlimHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton headerBackButton;

  /**
   * A TextView, not an image view, so the arrow is shown as text.
   */
  @NonNull
  public final TextView headerDropdownArrow;

  /**
   * The dot fields here and below are plain Views, exposing only the base View API.
   */
  @NonNull
  public final View headerPttDot;

  @NonNull
  public final View headerStatusDot;

  @NonNull
  public final TextView headerTaskBadge;

  @NonNull
  public final TextView headerToolTitle;

  @NonNull
  public final TextView headerUserName;

  /**
   * Looked up as a LinearLayout; a view of another class with this id throws ClassCastException on
   * assignment.
   */
  @NonNull
  public final LinearLayout navBar;

  /**
   * The same object as the root returned by getRoot.
   */
  @NonNull
  public final LinearLayout slimHeader;

  @NonNull
  public final ImageView statusArrowLogo;

  @NonNull
  public final View statusConnDot;

  @NonNull
  public final TextView statusConnLabel;

  @NonNull
  public final View statusPttDot;

  @NonNull
  public final TextView statusPttLabel;

  @NonNull
  public final LinearLayout statusStrip;

  /**
   * Only bind calls this. Many arguments share the types View, TextView and LinearLayout, so a
   * misordered call still compiles while binding the wrong views; the order must match the field
   * order.
   */
  private ViewSlimHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton headerBackButton, @NonNull TextView headerDropdownArrow,
      @NonNull View headerPttDot, @NonNull View headerStatusDot, @NonNull TextView headerTaskBadge,
      @NonNull TextView headerToolTitle, @NonNull TextView headerUserName,
      @NonNull LinearLayout navBar, @NonNull LinearLayout slimHeader,
      @NonNull ImageView statusArrowLogo, @NonNull View statusConnDot,
      @NonNull TextView statusConnLabel, @NonNull View statusPttDot,
      @NonNull TextView statusPttLabel, @NonNull LinearLayout statusStrip) {
    this.rootView = rootView;
    this.headerBackButton = headerBackButton;
    this.headerDropdownArrow = headerDropdownArrow;
    this.headerPttDot = headerPttDot;
    this.headerStatusDot = headerStatusDot;
    this.headerTaskBadge = headerTaskBadge;
    this.headerToolTitle = headerToolTitle;
    this.headerUserName = headerUserName;
    this.navBar = navBar;
    this.slimHeader = slimHeader;
    this.statusArrowLogo = statusArrowLogo;
    this.statusConnDot = statusConnDot;
    this.statusConnLabel = statusConnLabel;
    this.statusPttDot = statusPttDot;
    this.statusPttLabel = statusPttLabel;
    this.statusStrip = statusStrip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSlimHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the header root gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSlimHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the header root, which bind casts twice;
    // attaching is done by the addView below.
    View root = inflater.inflate(R.layout.view_slim_header, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSlimHeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // Lookups follow field order, so the first missing view in that order is the one reported.
      id = R.id.headerBackButton;
      ImageButton headerBackButton = ViewBindings.findChildViewById(rootView, id);
      if (headerBackButton == null) {
        break missingId;
      }

      id = R.id.headerDropdownArrow;
      TextView headerDropdownArrow = ViewBindings.findChildViewById(rootView, id);
      if (headerDropdownArrow == null) {
        break missingId;
      }

      id = R.id.headerPttDot;
      View headerPttDot = ViewBindings.findChildViewById(rootView, id);
      if (headerPttDot == null) {
        break missingId;
      }

      id = R.id.headerStatusDot;
      View headerStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (headerStatusDot == null) {
        break missingId;
      }

      id = R.id.headerTaskBadge;
      TextView headerTaskBadge = ViewBindings.findChildViewById(rootView, id);
      if (headerTaskBadge == null) {
        break missingId;
      }

      id = R.id.headerToolTitle;
      TextView headerToolTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerToolTitle == null) {
        break missingId;
      }

      id = R.id.headerUserName;
      TextView headerUserName = ViewBindings.findChildViewById(rootView, id);
      if (headerUserName == null) {
        break missingId;
      }

      id = R.id.navBar;
      // Assigning to LinearLayout casts the generic result, so a nav bar of another view class
      // throws ClassCastException, not the missing-view error.
      LinearLayout navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      // This cast sits between lookups. If the root is not a LinearLayout, a ClassCastException is
      // thrown after the eight header lookups have already succeeded.
      LinearLayout slimHeader = (LinearLayout) rootView;

      id = R.id.statusArrowLogo;
      ImageView statusArrowLogo = ViewBindings.findChildViewById(rootView, id);
      if (statusArrowLogo == null) {
        break missingId;
      }

      id = R.id.statusConnDot;
      View statusConnDot = ViewBindings.findChildViewById(rootView, id);
      if (statusConnDot == null) {
        break missingId;
      }

      id = R.id.statusConnLabel;
      TextView statusConnLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusConnLabel == null) {
        break missingId;
      }

      id = R.id.statusPttDot;
      View statusPttDot = ViewBindings.findChildViewById(rootView, id);
      if (statusPttDot == null) {
        break missingId;
      }

      id = R.id.statusPttLabel;
      TextView statusPttLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusPttLabel == null) {
        break missingId;
      }

      id = R.id.statusStrip;
      // Like navBar, this lookup casts its result to LinearLayout on assignment.
      LinearLayout statusStrip = ViewBindings.findChildViewById(rootView, id);
      if (statusStrip == null) {
        break missingId;
      }

      // rootView is cast again here; slimHeader and the root field end up holding the same object.
      return new ViewSlimHeaderBinding((LinearLayout) rootView, headerBackButton,
          headerDropdownArrow, headerPttDot, headerStatusDot, headerTaskBadge, headerToolTitle,
          headerUserName, navBar, slimHeader, statusArrowLogo, statusConnDot, statusConnLabel,
          statusPttDot, statusPttLabel, statusStrip);
    }
    // If navBar is missing, id holds R.id.navBar at the break, so the slimHeader cast and the
    // status-strip lookups never run, and the message names navBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
