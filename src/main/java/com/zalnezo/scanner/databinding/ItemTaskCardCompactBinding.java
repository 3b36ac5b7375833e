/*
 * Binds item_task_card_compact: a LinearLayout root holding a priority strip View, a title and a
 * subtitle. The one-argument inflate delegates to the three-argument form. That form inflates
 * without attaching, adds the root to the parent if asked, and calls bind. bind fills the three
 * fields or throws with the name of the first id it cannot find.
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

public final class ItemTaskCardCompactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Plain View, so callers get only the View methods without casting.
   */
  @NonNull
  public final View taskPriorityStrip;

  @NonNull
  public final TextView taskSubtitle;

  @NonNull
  public final TextView taskTitle;

  private ItemTaskCardCompactBinding(@NonNull LinearLayout rootView,
      @NonNull View taskPriorityStrip, @NonNull TextView taskSubtitle,
      @NonNull TextView taskTitle) {
    this.rootView = rootView;
    this.taskPriorityStrip = taskPriorityStrip;
    this.taskSubtitle = taskSubtitle;
    this.taskTitle = taskTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskCardCompactBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskCardCompactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the row root rather than the parent, which
    // keeps the LinearLayout cast in bind valid.
    View root = inflater.inflate(R.layout.item_task_card_compact, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskCardCompactBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // The strip is checked first, so a tree missing every child reports taskPriorityStrip.
      id = R.id.taskPriorityStrip;
      View taskPriorityStrip = ViewBindings.findChildViewById(rootView, id);
      if (taskPriorityStrip == null) {
        break missingId;
      }

      id = R.id.taskSubtitle;
      TextView taskSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (taskSubtitle == null) {
        break missingId;
      }

      id = R.id.taskTitle;
      TextView taskTitle = ViewBindings.findChildViewById(rootView, id);
      if (taskTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other type throws ClassCastException, not the
      // missing-view error.
      return new ItemTaskCardCompactBinding((LinearLayout) rootView, taskPriorityStrip,
          taskSubtitle, taskTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
