/*
 * Binds the smart scan result screen, R.layout.activity_smart_scan_result, to an object holding
 * its ConstraintLayout root and 36 required child views: buttons, condition chips and their group,
 * value text views with their row containers, validity indicators, an image with a
 * LabelRegionOverlay, and a loading overlay. inflate creates the tree and passes it to bind; bind
 * also accepts an existing tree. bind looks up the 36 ids one by one in alphabetical order of name
 * and builds the binding only when all are found. On the first missing id it stops and throws a
 * NullPointerException carrying that id's resource name.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.smartscan.LabelRegionOverlay;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class ActivitySmartScanResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton acceptButton;

  @NonNull
  public final LinearLayout actionButtons;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout brandRow;

  @NonNull
  public final TextView brandValue;

  /**
   * The six Chip fields are bound one by one, each by its own id, in addition to the ChipGroup
   * conditionChips, so a single chip can be reached without walking the group's children.
   */
  @NonNull
  public final Chip chipCos;

  @NonNull
  public final Chip chipFun;

  @NonNull
  public final Chip chipNew;

  @NonNull
  public final Chip chipObx;

  @NonNull
  public final Chip chipPar;

  @NonNull
  public final Chip chipRef;

  @NonNull
  public final ChipGroup conditionChips;

  @NonNull
  public final HorizontalScrollView conditionScroll;

  @NonNull
  public final TextView confidenceBadge;

  @NonNull
  public final LinearLayout conflictsContainer;

  @NonNull
  public final TextView conflictsText;

  @NonNull
  public final LinearLayout extendedMpnRow;

  @NonNull
  public final TextView extendedMpnValue;

  @NonNull
  public final MaterialCardView extractionCard;

  /**
   * The id name header is also used by the setup layout; this is not a conflict, because each bind
   * searches only below its own root.
   */
  @NonNull
  public final LinearLayout header;

  @NonNull
  public final FrameLayout imageContainer;

  /**
   * Typed to the app's own LabelRegionOverlay class, so the view carrying this id must be of that
   * class or a subclass.
   */
  @NonNull
  public final LabelRegionOverlay labelOverlay;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final TextView loadingText;

  /**
   * Typed as plain View, so a view of any class with this id satisfies bind, but callers get only
   * View methods without a cast; serialValidIndicator is handled the same way.
   */
  @NonNull
  public final View mpnValidIndicator;

  @NonNull
  public final TextView mpnValue;

  @NonNull
  public final LinearLayout msrpRow;

  @NonNull
  public final TextView msrpValue;

  @NonNull
  public final LinearLayout recommendationBanner;

  @NonNull
  public final ImageView recommendationIcon;

  @NonNull
  public final TextView recommendationText;

  @NonNull
  public final MaterialButton rescanButton;

  @NonNull
  public final ImageView scannedImage;

  @NonNull
  public final LinearLayout serialRow;

  @NonNull
  public final View serialValidIndicator;

  @NonNull
  public final TextView serialValue;

  /**
   * Private and only called by bind with 36 views that are already checked, so every public field
   * is non-null and fixed for the binding's life.
   */
  private ActivitySmartScanResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton acceptButton, @NonNull LinearLayout actionButtons,
      @NonNull ImageButton backButton, @NonNull LinearLayout brandRow, @NonNull TextView brandValue,
      @NonNull Chip chipCos, @NonNull Chip chipFun, @NonNull Chip chipNew, @NonNull Chip chipObx,
      @NonNull Chip chipPar, @NonNull Chip chipRef, @NonNull ChipGroup conditionChips,
      @NonNull HorizontalScrollView conditionScroll, @NonNull TextView confidenceBadge,
      @NonNull LinearLayout conflictsContainer, @NonNull TextView conflictsText,
      @NonNull LinearLayout extendedMpnRow, @NonNull TextView extendedMpnValue,
      @NonNull MaterialCardView extractionCard, @NonNull LinearLayout header,
      @NonNull FrameLayout imageContainer, @NonNull LabelRegionOverlay labelOverlay,
      @NonNull FrameLayout loadingOverlay, @NonNull TextView loadingText,
      @NonNull View mpnValidIndicator, @NonNull TextView mpnValue, @NonNull LinearLayout msrpRow,
      @NonNull TextView msrpValue, @NonNull LinearLayout recommendationBanner,
      @NonNull ImageView recommendationIcon, @NonNull TextView recommendationText,
      @NonNull MaterialButton rescanButton, @NonNull ImageView scannedImage,
      @NonNull LinearLayout serialRow, @NonNull View serialValidIndicator,
      @NonNull TextView serialValue) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.actionButtons = actionButtons;
    this.backButton = backButton;
    this.brandRow = brandRow;
    this.brandValue = brandValue;
    this.chipCos = chipCos;
    this.chipFun = chipFun;
    this.chipNew = chipNew;
    this.chipObx = chipObx;
    this.chipPar = chipPar;
    this.chipRef = chipRef;
    this.conditionChips = conditionChips;
    this.conditionScroll = conditionScroll;
    this.confidenceBadge = confidenceBadge;
    this.conflictsContainer = conflictsContainer;
    this.conflictsText = conflictsText;
    this.extendedMpnRow = extendedMpnRow;
    this.extendedMpnValue = extendedMpnValue;
    this.extractionCard = extractionCard;
    this.header = header;
    this.imageContainer = imageContainer;
    this.labelOverlay = labelOverlay;
    this.loadingOverlay = loadingOverlay;
    this.loadingText = loadingText;
    this.mpnValidIndicator = mpnValidIndicator;
    this.mpnValue = mpnValue;
    this.msrpRow = msrpRow;
    this.msrpValue = msrpValue;
    this.recommendationBanner = recommendationBanner;
    this.recommendationIcon = recommendationIcon;
    this.recommendationText = recommendationText;
    this.rescanButton = rescanButton;
    this.scannedImage = scannedImage;
    this.serialRow = serialRow;
    this.serialValidIndicator = serialValidIndicator;
    this.serialValue = serialValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySmartScanResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached and receives no parent-specific layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySmartScanResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attaching even when a parent is given, since LayoutInflater with true would
    // return parent instead of the new root, which bind must receive.
    View root = inflater.inflate(R.layout.activity_smart_scan_result, parent, false);
    if (attachToParent) {
      // attachToParent set to true with a null parent reaches addView on null; callers that attach
      // must supply the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySmartScanResultBinding bind(@NonNull View rootView) {
    // Every child view is required; the first one missing is reported by its resource name.
    int id;
    // Each of the 36 lookups either assigns its local or breaks out of this labeled block;
    // breaking skips the return and reaches the throw, with id still set to the last id tried.
    missingId: {
      id = R.id.acceptButton;
      // findChildViewById is generic, so the assignment casts its result to MaterialButton; a view
      // with this id but of another class throws ClassCastException here instead of reaching the
      // missing-id message.
      MaterialButton acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.actionButtons;
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.brandRow;
      LinearLayout brandRow = ViewBindings.findChildViewById(rootView, id);
      if (brandRow == null) {
        break missingId;
      }

      id = R.id.brandValue;
      TextView brandValue = ViewBindings.findChildViewById(rootView, id);
      if (brandValue == null) {
        break missingId;
      }

      // Every chip is required: if any one of the six is missing, bind fails even when the others
      // and conditionChips are present.
      id = R.id.chipCos;
      Chip chipCos = ViewBindings.findChildViewById(rootView, id);
      if (chipCos == null) {
        break missingId;
      }

      id = R.id.chipFun;
      Chip chipFun = ViewBindings.findChildViewById(rootView, id);
      if (chipFun == null) {
        break missingId;
      }

      id = R.id.chipNew;
      Chip chipNew = ViewBindings.findChildViewById(rootView, id);
      if (chipNew == null) {
        break missingId;
      }

      id = R.id.chipObx;
      Chip chipObx = ViewBindings.findChildViewById(rootView, id);
      if (chipObx == null) {
        break missingId;
      }

      id = R.id.chipPar;
      Chip chipPar = ViewBindings.findChildViewById(rootView, id);
      if (chipPar == null) {
        break missingId;
      }

      id = R.id.chipRef;
      Chip chipRef = ViewBindings.findChildViewById(rootView, id);
      if (chipRef == null) {
        break missingId;
      }

      id = R.id.conditionChips;
      ChipGroup conditionChips = ViewBindings.findChildViewById(rootView, id);
      if (conditionChips == null) {
        break missingId;
      }

      id = R.id.conditionScroll;
      HorizontalScrollView conditionScroll = ViewBindings.findChildViewById(rootView, id);
      if (conditionScroll == null) {
        break missingId;
      }

      id = R.id.confidenceBadge;
      TextView confidenceBadge = ViewBindings.findChildViewById(rootView, id);
      if (confidenceBadge == null) {
        break missingId;
      }

      id = R.id.conflictsContainer;
      LinearLayout conflictsContainer = ViewBindings.findChildViewById(rootView, id);
      if (conflictsContainer == null) {
        break missingId;
      }

      id = R.id.conflictsText;
      TextView conflictsText = ViewBindings.findChildViewById(rootView, id);
      if (conflictsText == null) {
        break missingId;
      }

      id = R.id.extendedMpnRow;
      LinearLayout extendedMpnRow = ViewBindings.findChildViewById(rootView, id);
      if (extendedMpnRow == null) {
        break missingId;
      }

      id = R.id.extendedMpnValue;
      TextView extendedMpnValue = ViewBindings.findChildViewById(rootView, id);
      if (extendedMpnValue == null) {
        break missingId;
      }

      id = R.id.extractionCard;
      MaterialCardView extractionCard = ViewBindings.findChildViewById(rootView, id);
      if (extractionCard == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.imageContainer;
      FrameLayout imageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.labelOverlay;
      // A view with this id that is not a LabelRegionOverlay fails at this cast, so the layout and
      // this field type must change together.
      LabelRegionOverlay labelOverlay = ViewBindings.findChildViewById(rootView, id);
      if (labelOverlay == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.mpnValidIndicator;
      // Any view class with this id passes, since the local is plain View; only absence stops bind
      // here.
      View mpnValidIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mpnValidIndicator == null) {
        break missingId;
      }

      id = R.id.mpnValue;
      TextView mpnValue = ViewBindings.findChildViewById(rootView, id);
      if (mpnValue == null) {
        break missingId;
      }

      id = R.id.msrpRow;
      LinearLayout msrpRow = ViewBindings.findChildViewById(rootView, id);
      if (msrpRow == null) {
        break missingId;
      }

      id = R.id.msrpValue;
      TextView msrpValue = ViewBindings.findChildViewById(rootView, id);
      if (msrpValue == null) {
        break missingId;
      }

      id = R.id.recommendationBanner;
      LinearLayout recommendationBanner = ViewBindings.findChildViewById(rootView, id);
      if (recommendationBanner == null) {
        break missingId;
      }

      id = R.id.recommendationIcon;
      ImageView recommendationIcon = ViewBindings.findChildViewById(rootView, id);
      if (recommendationIcon == null) {
        break missingId;
      }

      id = R.id.recommendationText;
      TextView recommendationText = ViewBindings.findChildViewById(rootView, id);
      if (recommendationText == null) {
        break missingId;
      }

      id = R.id.rescanButton;
      MaterialButton rescanButton = ViewBindings.findChildViewById(rootView, id);
      if (rescanButton == null) {
        break missingId;
      }

      id = R.id.scannedImage;
      ImageView scannedImage = ViewBindings.findChildViewById(rootView, id);
      if (scannedImage == null) {
        break missingId;
      }

      id = R.id.serialRow;
      LinearLayout serialRow = ViewBindings.findChildViewById(rootView, id);
      if (serialRow == null) {
        break missingId;
      }

      id = R.id.serialValidIndicator;
      View serialValidIndicator = ViewBindings.findChildViewById(rootView, id);
      if (serialValidIndicator == null) {
        break missingId;
      }

      id = R.id.serialValue;
      TextView serialValue = ViewBindings.findChildViewById(rootView, id);
      if (serialValue == null) {
        break missingId;
      }

      // The cast of the root happens last, after all 36 children are found, so a wrong root class
      // throws ClassCastException even though every child exists.
      return new ActivitySmartScanResultBinding((ConstraintLayout) rootView, acceptButton,
          actionButtons, backButton, brandRow, brandValue, chipCos, chipFun, chipNew, chipObx,
          chipPar, chipRef, conditionChips, conditionScroll, confidenceBadge, conflictsContainer,
          conflictsText, extendedMpnRow, extendedMpnValue, extractionCard, header, imageContainer,
          labelOverlay, loadingOverlay, loadingText, mpnValidIndicator, mpnValue, msrpRow, msrpValue,
          recommendationBanner, recommendationIcon, recommendationText, rescanButton, scannedImage,
          serialRow, serialValidIndicator, serialValue);
    }
    // Example: if both chipFun and serialValue are missing, the break happens at chipFun, which is
    // reached first in the order, so only R.id.chipFun is named and serialValue is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
