/*
 * Binds a single order-line row layout, exposing its title, subtitle, quantity badge and status
 * icon as typed fields. Inflate builds the row from R.layout.item_order_line and bind resolves the
 * four children before constructing. bind also accepts an existing row view whose root is a
 * LinearLayout, so a row can be rebound without inflating again. A missing child ends binding with
 * a NullPointerException naming it.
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

public final class ItemOrderLineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lineQuantityBadge;

  @NonNull
  public final ImageView lineStatusIcon;

  @NonNull
  public final TextView lineSubtitle;

  @NonNull
  public final TextView lineTitle;

  /**
   * Private, and called only by bind after all four lookups returned non-null views.
   */
  private ItemOrderLineBinding(@NonNull LinearLayout rootView,
      @NonNull TextView lineQuantityBadge, @NonNull ImageView lineStatusIcon,
      @NonNull TextView lineSubtitle, @NonNull TextView lineTitle) {
    this.rootView = rootView;
    this.lineQuantityBadge = lineQuantityBadge;
    this.lineStatusIcon = lineStatusIcon;
    this.lineSubtitle = lineSubtitle;
    this.lineTitle = lineTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the row's LinearLayout, the same object bind received and cast.
    return rootView;
  }

  @NonNull
  public static ItemOrderLineBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row's root layout attributes do not become layout parameters
    // and the row is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while deferring attachment gives the row layout parameters for that
    // container. With attachToParent false, the row comes back detached, leaving attachment to
    // whatever container receives it.
    View root = inflater.inflate(R.layout.item_order_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderLineBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks here and skips the constructor, with id still set to the ID that was
    // not found.
    missingId: {
      // Lookups go lineQuantityBadge, lineStatusIcon, lineSubtitle, lineTitle. If lineStatusIcon
      // is missing, the error names it, and the subtitle and title are not checked.
      id = R.id.lineQuantityBadge;
      TextView lineQuantityBadge = ViewBindings.findChildViewById(rootView, id);
      if (lineQuantityBadge == null) {
        break missingId;
      }

      id = R.id.lineStatusIcon;
      ImageView lineStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (lineStatusIcon == null) {
        break missingId;
      }

      id = R.id.lineSubtitle;
      TextView lineSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (lineSubtitle == null) {
        break missingId;
      }

      id = R.id.lineTitle;
      TextView lineTitle = ViewBindings.findChildViewById(rootView, id);
      if (lineTitle == null) {
        break missingId;
      }

      // A row whose root is not a LinearLayout fails this cast with ClassCastException.
      return new ItemOrderLineBinding((LinearLayout) rootView, lineQuantityBadge, lineStatusIcon,
          lineSubtitle, lineTitle);
    }
    // getResourceName turns the failing integer ID into its package:id/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
