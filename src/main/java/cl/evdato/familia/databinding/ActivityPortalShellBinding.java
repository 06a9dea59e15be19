/*
 * Binds the portal shell layout and exposes its parts as final fields: a root LinearLayout, a
 * header LinearLayout, a logo, three text views, a FrameLayout and a BottomNavigationView. inflate
 * builds the tree from activity_portal_shell and forwards the root to bind, which can also be
 * called on an existing tree. bind requires all seven ids to be present and throws a
 * NullPointerException for the first one it cannot find. Only then does it construct the binding.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * ViewBinding para activity_portal_shell.xml.
 */
public final class ActivityPortalShellBinding implements ViewBinding {

    /**
     * The layout root, returned by getRoot and distinct from portalHeader, another LinearLayout
     * found beneath it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BottomNavigationView bottomNav;

    /**
     * Held as a plain FrameLayout; the binding only locates it and adds nothing to it.
     */
    @NonNull
    public final FrameLayout fragmentContainer;

    @NonNull
    public final ImageView ivHeaderLogo;

    @NonNull
    public final LinearLayout portalHeader;

    @NonNull
    public final TextView tvHeaderPill;

    @NonNull
    public final TextView tvHeaderSubtitle;

    @NonNull
    public final TextView tvHeaderTitle;

    /**
     * Only bind calls this, after every view has passed its null check.
     */
    private ActivityPortalShellBinding(
            @NonNull LinearLayout rootView,
            @NonNull BottomNavigationView bottomNav,
            @NonNull FrameLayout fragmentContainer,
            @NonNull ImageView ivHeaderLogo,
            @NonNull LinearLayout portalHeader,
            @NonNull TextView tvHeaderPill,
            @NonNull TextView tvHeaderSubtitle,
            @NonNull TextView tvHeaderTitle) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.fragmentContainer = fragmentContainer;
        this.ivHeaderLogo = ivHeaderLogo;
        this.portalHeader = portalHeader;
        this.tvHeaderPill = tvHeaderPill;
        this.tvHeaderSubtitle = tvHeaderSubtitle;
        this.tvHeaderTitle = tvHeaderTitle;
    }

    /**
     * Returns the root as a LinearLayout instead of the View type ViewBinding declares.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPortalShellBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attaching: the caller places the returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPortalShellBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates unattached so the returned view is the layout root that bind casts. With
        // attachToParent true the parent must be non-null, or addView throws.
        View root = inflater.inflate(R.layout.activity_portal_shell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPortalShellBinding bind(@NonNull View rootView) {
        // Lookups run in this order and stop at the first missing id; reusing `id` lets the
        // exception name exactly that id.
        int id = R.id.bottomNav;
        // The generic lookup casts on assignment, so a view of a different class under this id
        // throws ClassCastException rather than reaching the null check.
        BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
        if (bottomNav == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.fragmentContainer;
        FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
        if (fragmentContainer == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.ivHeaderLogo;
        ImageView ivHeaderLogo = ViewBindings.findChildViewById(rootView, id);
        if (ivHeaderLogo == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.portalHeader;
        LinearLayout portalHeader = ViewBindings.findChildViewById(rootView, id);
        if (portalHeader == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvHeaderPill;
        TextView tvHeaderPill = ViewBindings.findChildViewById(rootView, id);
        if (tvHeaderPill == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvHeaderSubtitle;
        TextView tvHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvHeaderSubtitle == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvHeaderTitle;
        TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvHeaderTitle == null) {
            throw buildNullPointerException(rootView, id);
        }

        // Reached only after all seven lookups succeed; the cast still needs the top-level element
        // to be a LinearLayout.
        return new ActivityPortalShellBinding(
                (LinearLayout) rootView,
                bottomNav,
                fragmentContainer,
                ivHeaderLogo,
                portalHeader,
                tvHeaderPill,
                tvHeaderSubtitle,
                tvHeaderTitle);
    }

    /**
     * The message ends with the full resource name, e.g. "cl.evdato.familia:id/bottomNav".
     */
    private static NullPointerException buildNullPointerException(View rootView, int viewId) {
        String missingId = rootView.getResources().getResourceName(viewId);
        return new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
