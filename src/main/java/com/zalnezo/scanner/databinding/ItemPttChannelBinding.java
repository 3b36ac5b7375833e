/*
 * Wraps the item_ptt_channel view tree so callers reach its LinearLayout root, two Switch controls
 * and three TextViews through final fields instead of repeated id lookups. Both inflate overloads
 * build the tree and pass its root to bind. bind can also wrap a tree inflated elsewhere. It finds
 * each child by id in field order and, if one is absent, throws an error naming that id, so a
 * returned binding never holds a null field.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;

public final class ItemPttChannelBinding implements ViewBinding {
  /**
   * Private so that getRoot is the way to reach the root; it is the same object bind received.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch broadcastSwitch;

  @NonNull
  public final TextView channelDescription;

  @NonNull
  public final TextView channelMemberCount;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final Switch listenSwitch;

  /**
   * Private, so bind is the only path that creates an instance; the five children must be passed
   * in this exact order, and because several share a type, swapping two still compiles.
   */
  private ItemPttChannelBinding(@NonNull LinearLayout rootView, @NonNull Switch broadcastSwitch,
      @NonNull TextView channelDescription, @NonNull TextView channelMemberCount,
      @NonNull TextView channelName, @NonNull Switch listenSwitch) {
    this.rootView = rootView;
    this.broadcastSwitch = broadcastSwitch;
    this.channelDescription = channelDescription;
    this.channelMemberCount = channelMemberCount;
    this.channelName = channelName;
    this.listenSwitch = listenSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPttChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes produce no layout params, so a caller
    // adding the root later must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPttChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for it, but attachToRoot stays
    // false so inflate returns this layout's root, which bind needs, rather than the parent.
    View root = inflater.inflate(R.layout.item_ptt_channel, parent, false);
    if (attachToParent) {
      // parent is nullable, so passing attachToParent as true with a null parent throws a
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPttChannelBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.broadcastSwitch;
      // The generic result is cast to Switch on assignment, so a view of another class carrying
      // this id throws ClassCastException rather than taking the missing-view path.
      Switch broadcastSwitch = ViewBindings.findChildViewById(rootView, id);
      if (broadcastSwitch == null) {
        break missingId;
      }

      id = R.id.channelDescription;
      TextView channelDescription = ViewBindings.findChildViewById(rootView, id);
      if (channelDescription == null) {
        break missingId;
      }

      id = R.id.channelMemberCount;
      TextView channelMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (channelMemberCount == null) {
        break missingId;
      }

      id = R.id.channelName;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.listenSwitch;
      Switch listenSwitch = ViewBindings.findChildViewById(rootView, id);
      if (listenSwitch == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException instead of the missing-view error.
      return new ItemPttChannelBinding((LinearLayout) rootView, broadcastSwitch, channelDescription,
          channelMemberCount, channelName, listenSwitch);
    }
    // If channelName is absent, the first three lookups succeed, id still holds R.id.channelName
    // at the break, and the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
