/*
 * Binds item_tool_card, a MaterialCardView root holding an icon ImageView and a label TextView.
 * Inflation leaves attaching to an explicit addView, so bind always gets the card root. bind
 * checks the icon and then the label, and throws with the resource name of whichever is missing
 * first.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemToolCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView toolIcon;

  @NonNull
  public final TextView toolLabel;

  private ItemToolCardBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView toolIcon, @NonNull TextView toolLabel) {
    // The only caller is bind, which passes non-null views.
    this.rootView = rootView;
    this.toolIcon = toolIcon;
    this.toolLabel = toolLabel;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemToolCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemToolCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the card, not the parent, comes back from inflate for bind to
    // cast.
    View root = inflater.inflate(R.layout.item_tool_card, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemToolCardBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.toolIcon;
      // Cast to ImageView on assignment, so a view of another class with this id throws
      // ClassCastException.
      ImageView toolIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolIcon == null) {
        break missingId;
      }

      id = R.id.toolLabel;
      TextView toolLabel = ViewBindings.findChildViewById(rootView, id);
      if (toolLabel == null) {
        break missingId;
      }

      // The cast requires a MaterialCardView root; another root type throws ClassCastException.
      return new ItemToolCardBinding((MaterialCardView) rootView, toolIcon, toolLabel);
    }
    // If only toolLabel is missing, toolIcon is found, id is then set to R.id.toolLabel, the check
    // breaks out, and the message names toolLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
