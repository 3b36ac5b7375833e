/*
 * Binds the login screen: header and footer containers, a card, username and password fields with
 * their TextInputLayout wrappers, an error label, a loading indicator, a company name label, and
 * login and change-company buttons. inflate builds R.layout.activity_login without attaching and
 * optionally adds it to a parent. bind then resolves all twelve children in order, raises through
 * missingViewException at the first absent one, and wraps them with the ConstraintLayout root.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Immutable holder: each view is looked up once in bind and then reused from these fields.
 */
public final class ActivityLoginBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton changeCompanyButton;

    @NonNull
    public final TextView companyNameText;

    @NonNull
    public final TextView errorText;

    @NonNull
    public final LinearLayout footer;

    @NonNull
    public final LinearLayout header;

    @NonNull
    public final ProgressBar loadingIndicator;

    @NonNull
    public final MaterialButton loginButton;

    @NonNull
    public final MaterialCardView loginCard;

    /**
     * The edit text and its TextInputLayout wrapper are bound under separate ids, so code can
     * reach the entered text directly and the wrapper separately.
     */
    @NonNull
    public final TextInputEditText passwordInput;

    @NonNull
    public final TextInputLayout passwordLayout;

    @NonNull
    public final TextInputEditText usernameInput;

    @NonNull
    public final TextInputLayout usernameLayout;

    /**
     * Private and reached only from bind. Several parameters share a type (two MaterialButtons,
     * two LinearLayouts, two TextInputEditTexts, two TextInputLayouts), and all are matched by
     * position, so a reordered argument compiles yet binds the wrong view.
     */
    private ActivityLoginBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull MaterialButton changeCompanyButton,
            @NonNull TextView companyNameText,
            @NonNull TextView errorText,
            @NonNull LinearLayout footer,
            @NonNull LinearLayout header,
            @NonNull ProgressBar loadingIndicator,
            @NonNull MaterialButton loginButton,
            @NonNull MaterialCardView loginCard,
            @NonNull TextInputEditText passwordInput,
            @NonNull TextInputLayout passwordLayout,
            @NonNull TextInputEditText usernameInput,
            @NonNull TextInputLayout usernameLayout
    ) {
        this.rootView = rootView;
        this.changeCompanyButton = changeCompanyButton;
        this.companyNameText = companyNameText;
        this.errorText = errorText;
        this.footer = footer;
        this.header = header;
        this.loadingIndicator = loadingIndicator;
        this.loginButton = loginButton;
        this.loginCard = loginCard;
        this.passwordInput = passwordInput;
        this.passwordLayout = passwordLayout;
        this.usernameInput = usernameInput;
        this.usernameLayout = usernameLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Standalone inflation: the parent is null and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // With attachToRoot false the call returns the layout root itself. Passing parent still
        // lets the inflater turn the root's layout attributes into params suited to that parent.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        // Attachment happens after inflation. A null parent with attachToParent true throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Views are checked in this order, and the first missing one stops bind, so later absences
        // only surface once earlier ones are present.
        int id = R.id.changeCompanyButton;
        // The lookup's type comes from this variable, so a plain Button under this id fails with
        // ClassCastException rather than returning null.
        MaterialButton changeCompanyButton =
                ViewBindings.findChildViewById(rootView, id);
        if (changeCompanyButton == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.companyNameText;
        TextView companyNameText = ViewBindings.findChildViewById(rootView, id);
        if (companyNameText == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.footer;
        LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
        if (footer == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.header;
        LinearLayout header = ViewBindings.findChildViewById(rootView, id);
        if (header == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.loadingIndicator;
        ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
        if (loadingIndicator == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.loginButton;
        MaterialButton loginButton =
                ViewBindings.findChildViewById(rootView, id);
        if (loginButton == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.loginCard;
        MaterialCardView loginCard =
                ViewBindings.findChildViewById(rootView, id);
        if (loginCard == null) {
            throw missingViewException(rootView, id);
        }

        // passwordInput and passwordLayout need their own ids; a layout that gives only the
        // wrapper an id fails at this check.
        id = R.id.passwordInput;
        TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
        if (passwordInput == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.passwordLayout;
        TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
        if (passwordLayout == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.usernameInput;
        TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
        if (usernameInput == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.usernameLayout;
        TextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
        if (usernameLayout == null) {
            throw missingViewException(rootView, id);
        }

        // Reached only when all twelve views exist. A root that is not a ConstraintLayout throws
        // ClassCastException here.
        return new ActivityLoginBinding(
                (ConstraintLayout) rootView,
                changeCompanyButton,
                companyNameText,
                errorText,
                footer,
                header,
                loadingIndicator,
                loginButton,
                loginCard,
                passwordInput,
                passwordLayout,
                usernameInput,
                usernameLayout
        );
    }

    /**
     * Builds the exception without throwing it, so call sites read throw
     * missingViewException(...). getResourceName turns the int id into its full name, for example
     * package:id/usernameLayout, so the message names the view.
     */
    @NonNull
    private static NullPointerException missingViewException(
            @NonNull View rootView,
            int id
    ) {
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
