/*
 * Binds the login screen layout, whose root is a ScrollView, and exposes fifteen views from it:
 * two buttons, a card, two text inputs, a logo, a header row, a progress bar and seven text views.
 * Callers reach bind either directly or through inflate, which builds the tree from activity_login
 * and passes its root on. bind looks up the fifteen ids one after another and stops with a
 * NullPointerException at the first missing one. Otherwise it hands every view to the private
 * constructor in the same order as the fields.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

/**
 * ViewBinding para activity_login.xml.
 */
public final class ActivityLoginBinding implements ViewBinding {

    /**
     * Typed as ScrollView, so getRoot returns the scrolling container; the other fields are all
     * views found beneath it.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnDetectSchool;

    @NonNull
    public final MaterialButton btnLoginSubmit;

    /**
     * Declared as MaterialCardView, so the layout must use that class, or a subclass of it, under
     * this id.
     */
    @NonNull
    public final MaterialCardView cardSelectedSchool;

    @NonNull
    public final TextInputEditText etLoginPassword;

    @NonNull
    public final TextInputEditText etLoginRut;

    @NonNull
    public final ImageView ivLoginLogo;

    @NonNull
    public final LinearLayout loginHeader;

    @NonNull
    public final ProgressBar pbLogin;

    @NonNull
    public final TextView tvLoginError;

    @NonNull
    public final TextView tvLoginSchoolName;

    @NonNull
    public final TextView tvLoginSchoolSubtitle;

    @NonNull
    public final TextView tvLoginVersion;

    @NonNull
    public final TextView tvPickerDomain;

    @NonNull
    public final TextView tvPickerTitle;

    @NonNull
    public final TextView tvRoleHintBadge;

    /**
     * Private. The argument order here must match the order bind passes the views in, since
     * several parameters share the TextView type and a swap would compile without error.
     */
    private ActivityLoginBinding(
            @NonNull ScrollView rootView,
            @NonNull MaterialButton btnDetectSchool,
            @NonNull MaterialButton btnLoginSubmit,
            @NonNull MaterialCardView cardSelectedSchool,
            @NonNull TextInputEditText etLoginPassword,
            @NonNull TextInputEditText etLoginRut,
            @NonNull ImageView ivLoginLogo,
            @NonNull LinearLayout loginHeader,
            @NonNull ProgressBar pbLogin,
            @NonNull TextView tvLoginError,
            @NonNull TextView tvLoginSchoolName,
            @NonNull TextView tvLoginSchoolSubtitle,
            @NonNull TextView tvLoginVersion,
            @NonNull TextView tvPickerDomain,
            @NonNull TextView tvPickerTitle,
            @NonNull TextView tvRoleHintBadge) {
        this.rootView = rootView;
        this.btnDetectSchool = btnDetectSchool;
        this.btnLoginSubmit = btnLoginSubmit;
        this.cardSelectedSchool = cardSelectedSchool;
        this.etLoginPassword = etLoginPassword;
        this.etLoginRut = etLoginRut;
        this.ivLoginLogo = ivLoginLogo;
        this.loginHeader = loginHeader;
        this.pbLogin = pbLogin;
        this.tvLoginError = tvLoginError;
        this.tvLoginSchoolName = tvLoginSchoolName;
        this.tvLoginSchoolSubtitle = tvLoginSchoolSubtitle;
        this.tvLoginVersion = tvLoginVersion;
        this.tvPickerDomain = tvPickerDomain;
        this.tvPickerTitle = tvPickerTitle;
        this.tvRoleHintBadge = tvRoleHintBadge;
    }

    /**
     * Covariant override: the ViewBinding contract declares View, and this returns the ScrollView
     * root directly.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and leaves attaching to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the returned view is the ScrollView itself, which bind casts.
        // Attachment then happens through addView, which requires parent to be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Lookups stop at the first absent id; `id` is updated before each one so the exception
        // reports the id that was being searched.
        int id = R.id.btnDetectSchool;
        MaterialButton btnDetectSchool = ViewBindings.findChildViewById(rootView, id);
        if (btnDetectSchool == null) {
            throw buildNullPointerException(rootView, id);
        }

        // The two MaterialButtons are found separately by their own ids; order matters only for
        // which missing id is reported first.
        id = R.id.btnLoginSubmit;
        MaterialButton btnLoginSubmit = ViewBindings.findChildViewById(rootView, id);
        if (btnLoginSubmit == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.cardSelectedSchool;
        MaterialCardView cardSelectedSchool = ViewBindings.findChildViewById(rootView, id);
        if (cardSelectedSchool == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.etLoginPassword;
        // Both text inputs are TextInputEditText, and the assignment performs the generic cast, so
        // a plain EditText under this id would throw ClassCastException.
        TextInputEditText etLoginPassword = ViewBindings.findChildViewById(rootView, id);
        if (etLoginPassword == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.etLoginRut;
        TextInputEditText etLoginRut = ViewBindings.findChildViewById(rootView, id);
        if (etLoginRut == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.ivLoginLogo;
        ImageView ivLoginLogo = ViewBindings.findChildViewById(rootView, id);
        if (ivLoginLogo == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.loginHeader;
        // loginHeader is a LinearLayout under the ScrollView, looked up by id like the rest; it is
        // not the root.
        LinearLayout loginHeader = ViewBindings.findChildViewById(rootView, id);
        if (loginHeader == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.pbLogin;
        ProgressBar pbLogin = ViewBindings.findChildViewById(rootView, id);
        if (pbLogin == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvLoginError;
        // Every TextView from here on is required; if any id is missing, the views after it are
        // never searched.
        TextView tvLoginError = ViewBindings.findChildViewById(rootView, id);
        if (tvLoginError == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvLoginSchoolName;
        TextView tvLoginSchoolName = ViewBindings.findChildViewById(rootView, id);
        if (tvLoginSchoolName == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvLoginSchoolSubtitle;
        TextView tvLoginSchoolSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvLoginSchoolSubtitle == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvLoginVersion;
        // tvLoginVersion is looked up and stored like the others. bind sets no text, so filling it
        // is left to the caller.
        TextView tvLoginVersion = ViewBindings.findChildViewById(rootView, id);
        if (tvLoginVersion == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvPickerDomain;
        TextView tvPickerDomain = ViewBindings.findChildViewById(rootView, id);
        if (tvPickerDomain == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvPickerTitle;
        TextView tvPickerTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvPickerTitle == null) {
            throw buildNullPointerException(rootView, id);
        }

        // Last lookup; if it succeeds, every field of the binding is known to be non-null.
        id = R.id.tvRoleHintBadge;
        TextView tvRoleHintBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvRoleHintBadge == null) {
            throw buildNullPointerException(rootView, id);
        }

        // Reached only when all fifteen lookups succeeded; the cast requires the layout's
        // top-level element to be a ScrollView.
        return new ActivityLoginBinding(
                (ScrollView) rootView,
                btnDetectSchool,
                btnLoginSubmit,
                cardSelectedSchool,
                etLoginPassword,
                etLoginRut,
                ivLoginLogo,
                loginHeader,
                pbLogin,
                tvLoginError,
                tvLoginSchoolName,
                tvLoginSchoolSubtitle,
                tvLoginVersion,
                tvPickerDomain,
                tvPickerTitle,
                tvRoleHintBadge);
    }

    /**
     * Example message: "Missing required view with ID: cl.evdato.familia:id/etLoginRut".
     */
    private static NullPointerException buildNullPointerException(View rootView, int viewId) {
        String missingId = rootView.getResources().getResourceName(viewId);
        return new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
