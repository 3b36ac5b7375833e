/*
 * Wraps the launcher layout and exposes eleven typed child views: a greeting, a channel status
 * bar, a settings button, a tool grid and an up-next section. Both inflate overloads create the
 * tree from R.layout.activity_tool_launcher and hand it to bind. bind resolves each child by ID in
 * turn before building the instance. The instance is immutable after construction, so callers can
 * hold the views for the life of the tree. A child absent from the layout stops binding with a
 * NullPointerException carrying its resource name.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;

public final class ActivityToolLauncherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView greetingText;

  @NonNull
  public final LinearLayout launcherPttBar;

  @NonNull
  public final TextView launcherPttChannelBadge;

  /**
   * Declared as a plain View, so any view class placed under this ID satisfies the lookup. The
   * other fields need a matching subclass.
   */
  @NonNull
  public final View launcherPttDot;

  @NonNull
  public final TextView launcherPttText;

  @NonNull
  public final ImageButton launcherSettingsButton;

  @NonNull
  public final RecyclerView toolGrid;

  @NonNull
  public final TextView toolsSectionHeader;

  @NonNull
  public final LinearLayout upNextCards;

  @NonNull
  public final TextView upNextMoreLink;

  @NonNull
  public final LinearLayout upNextSection;

  /**
   * Receives views already checked for null in bind, so nothing here validates its arguments.
   */
  private ActivityToolLauncherBinding(@NonNull LinearLayout rootView,
      @NonNull TextView greetingText, @NonNull LinearLayout launcherPttBar,
      @NonNull TextView launcherPttChannelBadge, @NonNull View launcherPttDot,
      @NonNull TextView launcherPttText, @NonNull ImageButton launcherSettingsButton,
      @NonNull RecyclerView toolGrid, @NonNull TextView toolsSectionHeader,
      @NonNull LinearLayout upNextCards, @NonNull TextView upNextMoreLink,
      @NonNull LinearLayout upNextSection) {
    this.rootView = rootView;
    this.greetingText = greetingText;
    this.launcherPttBar = launcherPttBar;
    this.launcherPttChannelBadge = launcherPttChannelBadge;
    this.launcherPttDot = launcherPttDot;
    this.launcherPttText = launcherPttText;
    this.launcherSettingsButton = launcherSettingsButton;
    this.toolGrid = toolGrid;
    this.toolsSectionHeader = toolsSectionHeader;
    this.upNextCards = upNextCards;
    this.upNextMoreLink = upNextMoreLink;
    this.upNextSection = upNextSection;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind cast from its argument, so getRoot and the child
    // fields always belong to one tree.
    return rootView;
  }

  @NonNull
  public static ActivityToolLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields a detached tree. The caller must attach getRoot to a window or container before any
    // of it shows.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityToolLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent while passing false keeps parent-typed layout parameters on the root, but
    // defers attachment to the explicit addView call.
    View root = inflater.inflate(R.layout.activity_tool_launcher, parent, false);
    if (attachToParent) {
      // A true flag with a null parent reaches addView on null and throws a NullPointerException
      // before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityToolLauncherBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed check breaks out of this block, skipping the constructor, and falls through to
    // the exception built from the last ID assigned.
    missingId: {
      id = R.id.greetingText;
      // findChildViewById returns a value of whatever type the variable asks for. A view that
      // exists under this ID but has another class fails at this assignment with
      // ClassCastException, not at the null check.
      TextView greetingText = ViewBindings.findChildViewById(rootView, id);
      if (greetingText == null) {
        break missingId;
      }

      // The check order decides which ID is reported. If greetingText is present and
      // launcherPttBar is absent, the message names launcherPttBar and the nine lookups after it
      // never run.
      id = R.id.launcherPttBar;
      LinearLayout launcherPttBar = ViewBindings.findChildViewById(rootView, id);
      if (launcherPttBar == null) {
        break missingId;
      }

      id = R.id.launcherPttChannelBadge;
      TextView launcherPttChannelBadge = ViewBindings.findChildViewById(rootView, id);
      if (launcherPttChannelBadge == null) {
        break missingId;
      }

      id = R.id.launcherPttDot;
      View launcherPttDot = ViewBindings.findChildViewById(rootView, id);
      if (launcherPttDot == null) {
        break missingId;
      }

      id = R.id.launcherPttText;
      TextView launcherPttText = ViewBindings.findChildViewById(rootView, id);
      if (launcherPttText == null) {
        break missingId;
      }

      id = R.id.launcherSettingsButton;
      ImageButton launcherSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (launcherSettingsButton == null) {
        break missingId;
      }

      id = R.id.toolGrid;
      RecyclerView toolGrid = ViewBindings.findChildViewById(rootView, id);
      if (toolGrid == null) {
        break missingId;
      }

      id = R.id.toolsSectionHeader;
      TextView toolsSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (toolsSectionHeader == null) {
        break missingId;
      }

      id = R.id.upNextCards;
      LinearLayout upNextCards = ViewBindings.findChildViewById(rootView, id);
      if (upNextCards == null) {
        break missingId;
      }

      id = R.id.upNextMoreLink;
      TextView upNextMoreLink = ViewBindings.findChildViewById(rootView, id);
      if (upNextMoreLink == null) {
        break missingId;
      }

      id = R.id.upNextSection;
      LinearLayout upNextSection = ViewBindings.findChildViewById(rootView, id);
      if (upNextSection == null) {
        break missingId;
      }

      // Casting the root to LinearLayout is a precondition on bind's argument. A tree whose top
      // view is another class is rejected here even with every child present.
      return new ActivityToolLauncherBinding((LinearLayout) rootView, greetingText, launcherPttBar,
          launcherPttChannelBadge, launcherPttDot, launcherPttText, launcherSettingsButton,
          toolGrid, toolsSectionHeader, upNextCards, upNextMoreLink, upNextSection);
    }
    // getResourceName gives the full name in the form package:id/entry, so the message reads, for
    // instance, "Missing required view with ID: " followed by something ending in id/toolGrid.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
