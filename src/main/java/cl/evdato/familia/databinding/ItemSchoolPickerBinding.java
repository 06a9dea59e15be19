/*
 * Binds the school picker row layout to typed view fields. Both inflate overloads build the view
 * tree from the layout and pass its root to bind. bind looks up each required child by ID and,
 * when all are found, wraps them together with the root card. If a child is absent, bind stops at
 * the first missing one and throws with that ID's resource name.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.card.MaterialCardView;

/**
 * View binding for the school picker row: logo, name, badge and a short metadata line.
 */
public final class ItemSchoolPickerBinding implements ViewBinding {
    /**
     * Set from the view passed to bind, cast to MaterialCardView, so the layout's root must be a
     * card of that type or the cast fails.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageView ivItemSchoolLogo;

    @NonNull
    public final TextView tvItemSchoolBadge;

    @NonNull
    public final TextView tvItemSchoolMeta;

    @NonNull
    public final TextView tvItemSchoolName;

    private ItemSchoolPickerBinding(@NonNull MaterialCardView rootView,
            @NonNull ImageView ivItemSchoolLogo,
            @NonNull TextView tvItemSchoolBadge,
            @NonNull TextView tvItemSchoolMeta,
            @NonNull TextView tvItemSchoolName) {
        this.rootView = rootView;
        this.ivItemSchoolLogo = ivItemSchoolLogo;
        this.tvItemSchoolBadge = tvItemSchoolBadge;
        this.tvItemSchoolMeta = tvItemSchoolMeta;
        this.tvItemSchoolName = tvItemSchoolName;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSchoolPickerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSchoolPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, so it returns the inflated root rather than
        // the parent. Attaching is done by hand below, which needs a non-null parent whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.item_school_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSchoolPickerBinding bind(@NonNull View rootView) {
        // Holds the ID looked up most recently. After a break out of the labeled block, it
        // therefore names the first missing view for the error message.
        int id;
        missingId: {
            id = R.id.ivItemSchoolLogo;
            ImageView ivItemSchoolLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivItemSchoolLogo == null) {
                break missingId;
            }

            id = R.id.tvItemSchoolBadge;
            TextView tvItemSchoolBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvItemSchoolBadge == null) {
                break missingId;
            }

            id = R.id.tvItemSchoolMeta;
            TextView tvItemSchoolMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvItemSchoolMeta == null) {
                break missingId;
            }

            id = R.id.tvItemSchoolName;
            TextView tvItemSchoolName = ViewBindings.findChildViewById(rootView, id);
            if (tvItemSchoolName == null) {
                break missingId;
            }

            // Reached only when all four lookups returned a view.
            return new ItemSchoolPickerBinding((MaterialCardView) rootView, ivItemSchoolLogo, tvItemSchoolBadge,
                    tvItemSchoolMeta, tvItemSchoolName);
        }
        // The ID's resource name makes the exception point to the layout entry that is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
