/*
 * Wraps an inflated task-queue layout and gives callers typed references to its five named child
 * views. Both inflate overloads build the tree from R.layout.activity_task_queue and pass it to
 * bind. bind can also be called on its own with a tree that already exists. bind finds every child
 * before the private constructor runs, so a returned instance never holds a null view reference.
 * If a child is missing, a NullPointerException names the absent ID.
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

public final class ActivityTaskQueueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout taskEmptyState;

  @NonNull
  public final RecyclerView taskList;

  @NonNull
  public final MaterialButton taskRefreshButton;

  @NonNull
  public final LinearLayout taskSummaryBar;

  @NonNull
  public final TextView taskSummaryText;

  private ActivityTaskQueueBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout taskEmptyState, @NonNull RecyclerView taskList,
      @NonNull MaterialButton taskRefreshButton, @NonNull LinearLayout taskSummaryBar,
      @NonNull TextView taskSummaryText) {
    this.rootView = rootView;
    this.taskEmptyState = taskEmptyState;
    this.taskList = taskList;
    this.taskRefreshButton = taskRefreshButton;
    this.taskSummaryBar = taskSummaryBar;
    this.taskSummaryText = taskSummaryText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskQueueBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into layout parameters, and the
    // tree comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout parameters for
    // that parent type. Attaching is left to the lines below. If attachToParent is true and parent
    // is null, addView fails with a NullPointerException.
    View root = inflater.inflate(R.layout.activity_task_queue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskQueueBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets any failed lookup jump to the error path below while id still holds
    // the ID that was not found.
    missingId: {
      id = R.id.taskEmptyState;
      LinearLayout taskEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (taskEmptyState == null) {
        break missingId;
      }

      // Lookups run in a fixed order and stop at the first miss. If taskEmptyState is found but
      // taskList is not, id is R.id.taskList when the block exits, and later IDs are never
      // checked.
      id = R.id.taskList;
      RecyclerView taskList = ViewBindings.findChildViewById(rootView, id);
      if (taskList == null) {
        break missingId;
      }

      id = R.id.taskRefreshButton;
      MaterialButton taskRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (taskRefreshButton == null) {
        break missingId;
      }

      id = R.id.taskSummaryBar;
      LinearLayout taskSummaryBar = ViewBindings.findChildViewById(rootView, id);
      if (taskSummaryBar == null) {
        break missingId;
      }

      id = R.id.taskSummaryText;
      TextView taskSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (taskSummaryText == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other root type throws
      // ClassCastException here, even when every child was found.
      return new ActivityTaskQueueBinding((LinearLayout) rootView, taskEmptyState, taskList,
          taskRefreshButton, taskSummaryBar, taskSummaryText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
