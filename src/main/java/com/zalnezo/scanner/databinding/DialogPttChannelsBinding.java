/*
 * Binds the channel dialog layout to five typed fields: a channel list container, a connection
 * dot, two status texts and a status row. Both inflate overloads build the tree from
 * R.layout.dialog_ptt_channels and pass it through bind. bind checks the children one by one in a
 * fixed order and constructs the binding only if every one is present. A missing child ends
 * binding with a NullPointerException that carries the child's resource name.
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

public final class DialogPttChannelsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout channelListContainer;

  /**
   * Typed as plain View, so only presence is checked for this ID and any view class is accepted.
   */
  @NonNull
  public final View connectionDot;

  @NonNull
  public final TextView connectionStatusText;

  @NonNull
  public final TextView onlineCountText;

  @NonNull
  public final LinearLayout pttConnectionStatus;

  /**
   * The sole constructor is private and receives views that bind has already found, so a binding
   * cannot hold a partial set.
   */
  private DialogPttChannelsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout channelListContainer, @NonNull View connectionDot,
      @NonNull TextView connectionStatusText, @NonNull TextView onlineCountText,
      @NonNull LinearLayout pttConnectionStatus) {
    this.rootView = rootView;
    this.channelListContainer = channelListContainer;
    this.connectionDot = connectionDot;
    this.connectionStatusText = connectionStatusText;
    this.onlineCountText = onlineCountText;
    this.pttConnectionStatus = pttConnectionStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The root cast in bind means getRoot always returns the LinearLayout passed to bind.
    return rootView;
  }

  @NonNull
  public static DialogPttChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the tree comes back detached and the root's layout attributes do not
    // become layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPttChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given for building layout parameters only. Attaching happens below, and it
    // needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.dialog_ptt_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPttChannelsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup that returns null breaks out here, skipping the constructor and leaving id set
    // to the lookup that failed.
    missingId: {
      // The order of checks fixes what is reported. If channelListContainer and connectionDot are
      // both present but connectionStatusText is missing, the error names connectionStatusText and
      // the last two IDs go unchecked.
      id = R.id.channelListContainer;
      LinearLayout channelListContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelListContainer == null) {
        break missingId;
      }

      id = R.id.connectionDot;
      View connectionDot = ViewBindings.findChildViewById(rootView, id);
      if (connectionDot == null) {
        break missingId;
      }

      id = R.id.connectionStatusText;
      TextView connectionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusText == null) {
        break missingId;
      }

      id = R.id.onlineCountText;
      TextView onlineCountText = ViewBindings.findChildViewById(rootView, id);
      if (onlineCountText == null) {
        break missingId;
      }

      id = R.id.pttConnectionStatus;
      LinearLayout pttConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (pttConnectionStatus == null) {
        break missingId;
      }

      // Only reached when all five children were found. The cast still throws ClassCastException
      // for a root that is not a LinearLayout.
      return new DialogPttChannelsBinding((LinearLayout) rootView, channelListContainer,
          connectionDot, connectionStatusText, onlineCountText, pttConnectionStatus);
    }
    // getResourceName supplies a name of the form package:id/entry for the message thrown next.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
