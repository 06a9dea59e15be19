/*
 * Binds the splash layout, whose root ConstraintLayout is exposed both through getRoot and as the
 * splashRoot field, along with a logo, a progress bar and two text views. inflate builds the tree
 * and passes its root to bind. bind looks up the four child views by id and throws on the first
 * missing one. It takes splashRoot from the root by cast instead of by lookup.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

/**
 * ViewBinding para activity_splash.xml.
 */
public final class ActivitySplashBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivSplashLogo;

    @NonNull
    public final ProgressBar pbSplash;

    /**
     * Refers to the same object as rootView; bind assigns it from the root rather than searching
     * for it.
     */
    @NonNull
    public final ConstraintLayout splashRoot;

    @NonNull
    public final TextView tvSplashSubtitle;

    @NonNull
    public final TextView tvSplashTitle;

    /**
     * Private; bind passes the root twice, once as rootView and once as splashRoot.
     */
    private ActivitySplashBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ImageView ivSplashLogo,
            @NonNull ProgressBar pbSplash,
            @NonNull ConstraintLayout splashRoot,
            @NonNull TextView tvSplashSubtitle,
            @NonNull TextView tvSplashTitle) {
        this.rootView = rootView;
        this.ivSplashLogo = ivSplashLogo;
        this.pbSplash = pbSplash;
        this.splashRoot = splashRoot;
        this.tvSplashSubtitle = tvSplashSubtitle;
        this.tvSplashTitle = tvSplashTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating unattached keeps the returned view the ConstraintLayout root; attachToParent
        // true requires a non-null parent for addView.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySplashBinding bind(@NonNull View rootView) {
        // The four child lookups run in order and stop at the first missing id, which the
        // exception then names.
        int id = R.id.ivSplashLogo;
        ImageView ivSplashLogo = ViewBindings.findChildViewById(rootView, id);
        if (ivSplashLogo == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.pbSplash;
        ProgressBar pbSplash = ViewBindings.findChildViewById(rootView, id);
        if (pbSplash == null) {
            throw buildNullPointerException(rootView, id);
        }

        // Taken by cast instead of lookup, so it never hits a missing-id check. If the root is not
        // a ConstraintLayout, ClassCastException is thrown here before the last two lookups.
        ConstraintLayout splashRoot = (ConstraintLayout) rootView;

        id = R.id.tvSplashSubtitle;
        TextView tvSplashSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSplashSubtitle == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvSplashTitle;
        TextView tvSplashTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSplashTitle == null) {
            throw buildNullPointerException(rootView, id);
        }

        // Casts the same root a second time, so both ConstraintLayout arguments end up holding one
        // object.
        return new ActivitySplashBinding(
                (ConstraintLayout) rootView,
                ivSplashLogo,
                pbSplash,
                splashRoot,
                tvSplashSubtitle,
                tvSplashTitle);
    }

    /**
     * Example message: "Missing required view with ID: cl.evdato.familia:id/pbSplash".
     */
    private static NullPointerException buildNullPointerException(View rootView, int viewId) {
        String missingId = rootView.getResources().getResourceName(viewId);
        return new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
