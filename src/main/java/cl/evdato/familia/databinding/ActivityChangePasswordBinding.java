/*
 * Wraps the change-password screen's inflated layout and exposes its root LinearLayout, the save
 * button, three password inputs, a progress bar and a toolbar as final fields. Both inflate
 * methods funnel into bind, and bind can also be called on a view that was inflated elsewhere.
 * bind checks every required child by id before it constructs the object, so a finished instance
 * never carries a null view. A missing id surfaces as a NullPointerException that names it.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * ViewBinding para activity_change_password.xml.
 */
public final class ActivityChangePasswordBinding implements ViewBinding {

    /**
     * Kept private and returned by getRoot, which is the single way the ViewBinding interface
     * exposes the layout root.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnSavePassword;

    @NonNull
    public final TextInputEditText etConfirmPass;

    @NonNull
    public final TextInputEditText etCurrentPass;

    @NonNull
    public final TextInputEditText etNewPass;

    @NonNull
    public final ProgressBar pbChangePass;

    @NonNull
    public final Toolbar toolbarChangePass;

    /**
     * Private, so every instance is built by bind after each argument has passed its null check.
     */
    private ActivityChangePasswordBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton btnSavePassword,
            @NonNull TextInputEditText etConfirmPass,
            @NonNull TextInputEditText etCurrentPass,
            @NonNull TextInputEditText etNewPass,
            @NonNull ProgressBar pbChangePass,
            @NonNull Toolbar toolbarChangePass) {
        this.rootView = rootView;
        this.btnSavePassword = btnSavePassword;
        this.etConfirmPass = etConfirmPass;
        this.etCurrentPass = etCurrentPass;
        this.etNewPass = etNewPass;
        this.pbChangePass = pbChangePass;
        this.toolbarChangePass = toolbarChangePass;
    }

    /**
     * Narrows the interface's View return type to LinearLayout, so callers get the root without
     * casting.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, nothing is attached and the root's XML layout params have no container
        // to be resolved against.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChangePasswordBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps the return value the layout root rather than the parent, which bind
        // needs for its cast, while a non-null parent still shapes the layout params. When
        // attachToParent is true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_change_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityChangePasswordBinding bind(@NonNull View rootView) {
        // Lookups run in this order and stop at the first missing id. `id` always holds the
        // id being checked, so the exception names that id.
        int id = R.id.btnSavePassword;
        // findChildViewById is generic, so the cast to MaterialButton happens on this assignment.
        // A view with this id but another type fails with ClassCastException instead of reaching
        // the null check.
        MaterialButton btnSavePassword = ViewBindings.findChildViewById(rootView, id);
        if (btnSavePassword == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.etConfirmPass;
        TextInputEditText etConfirmPass = ViewBindings.findChildViewById(rootView, id);
        if (etConfirmPass == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.etCurrentPass;
        TextInputEditText etCurrentPass = ViewBindings.findChildViewById(rootView, id);
        if (etCurrentPass == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.etNewPass;
        TextInputEditText etNewPass = ViewBindings.findChildViewById(rootView, id);
        if (etNewPass == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.pbChangePass;
        ProgressBar pbChangePass = ViewBindings.findChildViewById(rootView, id);
        if (pbChangePass == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.toolbarChangePass;
        Toolbar toolbarChangePass = ViewBindings.findChildViewById(rootView, id);
        if (toolbarChangePass == null) {
            throw buildNullPointerException(rootView, id);
        }

        // Runs only after all six lookups succeeded; the cast still requires the layout root to be
        // a LinearLayout.
        return new ActivityChangePasswordBinding(
                (LinearLayout) rootView,
                btnSavePassword,
                etConfirmPass,
                etCurrentPass,
                etNewPass,
                pbChangePass,
                toolbarChangePass);
    }

    /**
     * Builds a message such as "Missing required view with ID: cl.evdato.familia:id/etNewPass"
     * from the resource name of the id.
     */
    private static NullPointerException buildNullPointerException(View rootView, int viewId) {
        String missingId = rootView.getResources().getResourceName(viewId);
        return new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
