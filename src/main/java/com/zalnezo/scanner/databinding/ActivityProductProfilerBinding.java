/*
 * Inflates the product profiler layout and holds typed references to its eleven required child
 * views, plus the LinearLayout root. Among the child views are three buttons, a text input and
 * three LinearLayout containers. Every path to an instance goes through bind, which fetches the
 * views one by one in a fixed order. It calls the private constructor only when none is missing;
 * otherwise it throws, naming the first absent id.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityProductProfilerBinding implements ViewBinding {
  /**
   * Root view handed back by getRoot; its LinearLayout type is enforced only by the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton profilerAiDescButton;

  @NonNull
  public final LinearLayout profilerDescSection;

  /**
   * Typed as EditText, so bind accepts a view with this id only if it is an EditText or a subclass
   * of it.
   */
  @NonNull
  public final EditText profilerDescriptionInput;

  @NonNull
  public final TextView profilerMpn;

  @NonNull
  public final LinearLayout profilerPhotoRow;

  @NonNull
  public final LinearLayout profilerPhotoSection;

  @NonNull
  public final MaterialCardView profilerProductCard;

  @NonNull
  public final TextView profilerProductName;

  @NonNull
  public final TextView profilerPrompt;

  @NonNull
  public final MaterialButton profilerSaveButton;

  @NonNull
  public final MaterialButton profilerTakePhotoButton;

  private ActivityProductProfilerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton profilerAiDescButton, @NonNull LinearLayout profilerDescSection,
      @NonNull EditText profilerDescriptionInput, @NonNull TextView profilerMpn,
      @NonNull LinearLayout profilerPhotoRow, @NonNull LinearLayout profilerPhotoSection,
      @NonNull MaterialCardView profilerProductCard, @NonNull TextView profilerProductName,
      @NonNull TextView profilerPrompt, @NonNull MaterialButton profilerSaveButton,
      @NonNull MaterialButton profilerTakePhotoButton) {
    this.rootView = rootView;
    this.profilerAiDescButton = profilerAiDescButton;
    this.profilerDescSection = profilerDescSection;
    this.profilerDescriptionInput = profilerDescriptionInput;
    this.profilerMpn = profilerMpn;
    this.profilerPhotoRow = profilerPhotoRow;
    this.profilerPhotoSection = profilerPhotoSection;
    this.profilerProductCard = profilerProductCard;
    this.profilerProductName = profilerProductName;
    this.profilerPrompt = profilerPrompt;
    this.profilerSaveButton = profilerSaveButton;
    this.profilerTakePhotoButton = profilerTakePhotoButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so nothing is attached and the caller
   * places getRoot itself.
   */
  @NonNull
  public static ActivityProductProfilerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProductProfilerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build LayoutParams for that parent
    // without adding the view. This keeps the return value the layout's root rather than parent.
    View root = inflater.inflate(R.layout.activity_product_profiler, parent, false);
    // Adding is manual: with a true flag and a null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProductProfilerBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block used as an early exit. Any null lookup breaks out with id naming that view,
    // skipping the return and landing on the exception below.
    missingId: {
      id = R.id.profilerAiDescButton;
      MaterialButton profilerAiDescButton = ViewBindings.findChildViewById(rootView, id);
      if (profilerAiDescButton == null) {
        break missingId;
      }

      id = R.id.profilerDescSection;
      LinearLayout profilerDescSection = ViewBindings.findChildViewById(rootView, id);
      if (profilerDescSection == null) {
        break missingId;
      }

      id = R.id.profilerDescriptionInput;
      // If a view with this id exists but is not an EditText, the implicit cast on this generic
      // assignment throws ClassCastException. A type mismatch therefore fails differently from a
      // missing id.
      EditText profilerDescriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (profilerDescriptionInput == null) {
        break missingId;
      }

      id = R.id.profilerMpn;
      TextView profilerMpn = ViewBindings.findChildViewById(rootView, id);
      if (profilerMpn == null) {
        break missingId;
      }

      id = R.id.profilerPhotoRow;
      LinearLayout profilerPhotoRow = ViewBindings.findChildViewById(rootView, id);
      if (profilerPhotoRow == null) {
        break missingId;
      }

      id = R.id.profilerPhotoSection;
      LinearLayout profilerPhotoSection = ViewBindings.findChildViewById(rootView, id);
      if (profilerPhotoSection == null) {
        break missingId;
      }

      id = R.id.profilerProductCard;
      MaterialCardView profilerProductCard = ViewBindings.findChildViewById(rootView, id);
      if (profilerProductCard == null) {
        break missingId;
      }

      id = R.id.profilerProductName;
      TextView profilerProductName = ViewBindings.findChildViewById(rootView, id);
      if (profilerProductName == null) {
        break missingId;
      }

      id = R.id.profilerPrompt;
      TextView profilerPrompt = ViewBindings.findChildViewById(rootView, id);
      if (profilerPrompt == null) {
        break missingId;
      }

      id = R.id.profilerSaveButton;
      MaterialButton profilerSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (profilerSaveButton == null) {
        break missingId;
      }

      id = R.id.profilerTakePhotoButton;
      MaterialButton profilerTakePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (profilerTakePhotoButton == null) {
        break missingId;
      }

      // All eleven lookups succeeded; the root is cast to LinearLayout for the typed getRoot.
      return new ActivityProductProfilerBinding((LinearLayout) rootView, profilerAiDescButton,
          profilerDescSection, profilerDescriptionInput, profilerMpn, profilerPhotoRow,
          profilerPhotoSection, profilerProductCard, profilerProductName, profilerPrompt,
          profilerSaveButton, profilerTakePhotoButton);
    }
    // For example, if profilerPhotoRow and profilerSaveButton are both absent, the checks stop at
    // profilerPhotoRow first, so only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
