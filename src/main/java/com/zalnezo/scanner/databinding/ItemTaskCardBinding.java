/*
 * Binds the item_task_card layout, whose root must be a MaterialCardView, exposing a title, a
 * description, a time text, a priority badge and a plain View used as a priority strip. inflate
 * builds the tree using the parent's layout params and hands the card root to bind. bind resolves
 * the five children by id in a fixed order and throws on the first missing one, giving its
 * resource name.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemTaskCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView taskDescription;

  @NonNull
  public final TextView taskPriorityBadge;

  /**
   * Typed as plain View, so only the base View API is available on it without a cast.
   */
  @NonNull
  public final View taskPriorityStrip;

  @NonNull
  public final TextView taskTimeAgo;

  @NonNull
  public final TextView taskTitle;

  /**
   * Only bind calls this, after every lookup has succeeded. The argument order must match the
   * field order, because four of the arguments are TextViews and a swap would still compile.
   */
  private ItemTaskCardBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView taskDescription, @NonNull TextView taskPriorityBadge,
      @NonNull View taskPriorityStrip, @NonNull TextView taskTimeAgo, @NonNull TextView taskTitle) {
    this.rootView = rootView;
    this.taskDescription = taskDescription;
    this.taskPriorityBadge = taskPriorityBadge;
    this.taskPriorityStrip = taskPriorityStrip;
    this.taskTimeAgo = taskTimeAgo;
    this.taskTitle = taskTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, no parent-specific layout params are built for the card root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the card itself, which bind casts; any
    // attaching is done by the addView below.
    View root = inflater.inflate(R.layout.item_task_card, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskCardBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.taskDescription;
      TextView taskDescription = ViewBindings.findChildViewById(rootView, id);
      if (taskDescription == null) {
        break missingId;
      }

      id = R.id.taskPriorityBadge;
      TextView taskPriorityBadge = ViewBindings.findChildViewById(rootView, id);
      if (taskPriorityBadge == null) {
        break missingId;
      }

      id = R.id.taskPriorityStrip;
      // Looked up as a plain View, so a view of any class with this id passes the check.
      View taskPriorityStrip = ViewBindings.findChildViewById(rootView, id);
      if (taskPriorityStrip == null) {
        break missingId;
      }

      id = R.id.taskTimeAgo;
      TextView taskTimeAgo = ViewBindings.findChildViewById(rootView, id);
      if (taskTimeAgo == null) {
        break missingId;
      }

      id = R.id.taskTitle;
      TextView taskTitle = ViewBindings.findChildViewById(rootView, id);
      if (taskTitle == null) {
        break missingId;
      }

      // The cast requires a MaterialCardView root; otherwise a ClassCastException escapes instead
      // of the missing-view error.
      return new ItemTaskCardBinding((MaterialCardView) rootView, taskDescription,
          taskPriorityBadge, taskPriorityStrip, taskTimeAgo, taskTitle);
    }
    // Lookups run in field order, so if both taskTimeAgo and taskTitle are missing the message
    // names only taskTimeAgo, the first one reached.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
