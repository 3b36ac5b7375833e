/*
 * Binds view_progress_aggregator: a LinearLayout root, also exposed as progressAggregator, holding
 * a ProgressBar and two TextViews for a label and a percent. inflate builds the tree without
 * attaching, optionally adds it to the parent, and calls bind. bind takes the root as the
 * aggregator, then finds the three children by id and throws with the name of the first one
 * missing.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;

public final class ViewProgressAggregatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as the root returned by getRoot.
   */
  @NonNull
  public final LinearLayout progressAggregator;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressLabel;

  @NonNull
  public final TextView progressPercent;

  /**
   * Only bind calls this. progressLabel and progressPercent are both TextViews, so their argument
   * order must match the field order.
   */
  private ViewProgressAggregatorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout progressAggregator, @NonNull ProgressBar progressBar,
      @NonNull TextView progressLabel, @NonNull TextView progressPercent) {
    this.rootView = rootView;
    this.progressAggregator = progressAggregator;
    this.progressBar = progressBar;
    this.progressLabel = progressLabel;
    this.progressPercent = progressPercent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewProgressAggregatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewProgressAggregatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the root itself for bind to cast.
    View root = inflater.inflate(R.layout.view_progress_aggregator, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewProgressAggregatorBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // The cast runs before any id is assigned. It cannot take the missing-view path; a root of
      // another type throws ClassCastException here.
      LinearLayout progressAggregator = (LinearLayout) rootView;

      id = R.id.progressBar;
      // Cast to ProgressBar on assignment, so a different view class carrying this id throws
      // ClassCastException.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressLabel;
      TextView progressLabel = ViewBindings.findChildViewById(rootView, id);
      if (progressLabel == null) {
        break missingId;
      }

      id = R.id.progressPercent;
      TextView progressPercent = ViewBindings.findChildViewById(rootView, id);
      if (progressPercent == null) {
        break missingId;
      }

      return new ViewProgressAggregatorBinding((LinearLayout) rootView, progressAggregator,
          progressBar, progressLabel, progressPercent);
    }
    // If progressBar is found but progressLabel is missing, id holds R.id.progressLabel,
    // progressPercent is never checked, and the message names progressLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
