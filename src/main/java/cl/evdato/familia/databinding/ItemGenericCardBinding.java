/*
 * Binds the views of the item_generic_card layout: three MaterialButtons, a LinearLayout and five
 * TextViews under a MaterialCardView root. Either inflate overload builds the tree and hands the
 * root to bind. bind looks up each of the nine children by ID, stops at the first one missing and
 * reports it in a NullPointerException. When all nine are present, bind returns an instance
 * holding final references to them.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * The three buttons and five text views are required views; a layout lacking any of them cannot be
 * bound at all.
 */
public final class ItemGenericCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnCard1;

  @NonNull
  public final MaterialButton btnCard2;

  @NonNull
  public final MaterialButton btnCard3;

  @NonNull
  public final LinearLayout llCardActions;

  @NonNull
  public final TextView tvCardBadge;

  @NonNull
  public final TextView tvCardBody;

  @NonNull
  public final TextView tvCardFooter;

  @NonNull
  public final TextView tvCardSubtitle;

  @NonNull
  public final TextView tvCardTitle;

  /**
   * Only bind constructs instances, after checking each child view is non-null.
   */
  private ItemGenericCardBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnCard1,
      @NonNull MaterialButton btnCard2, @NonNull MaterialButton btnCard3,
      @NonNull LinearLayout llCardActions, @NonNull TextView tvCardBadge,
      @NonNull TextView tvCardBody, @NonNull TextView tvCardFooter,
      @NonNull TextView tvCardSubtitle, @NonNull TextView tvCardTitle) {
    this.rootView = rootView;
    this.btnCard1 = btnCard1;
    this.btnCard2 = btnCard2;
    this.btnCard3 = btnCard3;
    this.llCardActions = llCardActions;
    this.tvCardBadge = tvCardBadge;
    this.tvCardBody = tvCardBody;
    this.tvCardFooter = tvCardFooter;
    this.tvCardSubtitle = tvCardSubtitle;
    this.tvCardTitle = tvCardTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGenericCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false, so the returned card is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGenericCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the returned view is the card root that bind needs;
    // parent only shapes the card's LayoutParams.
    View root = inflater.inflate(R.layout.item_generic_card, parent, false);
    // Passing true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGenericCardBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before searching and leaves the block on null. For example, if
    // tvCardBody is absent, id remains R.id.tvCardBody and the footer, subtitle and title lookups
    // are skipped.
    missingId: {
      id = R.id.btnCard1;
      MaterialButton btnCard1 = ViewBindings.findChildViewById(rootView, id);
      if (btnCard1 == null) {
        break missingId;
      }

      id = R.id.btnCard2;
      MaterialButton btnCard2 = ViewBindings.findChildViewById(rootView, id);
      if (btnCard2 == null) {
        break missingId;
      }

      id = R.id.btnCard3;
      MaterialButton btnCard3 = ViewBindings.findChildViewById(rootView, id);
      if (btnCard3 == null) {
        break missingId;
      }

      id = R.id.llCardActions;
      LinearLayout llCardActions = ViewBindings.findChildViewById(rootView, id);
      if (llCardActions == null) {
        break missingId;
      }

      id = R.id.tvCardBadge;
      TextView tvCardBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvCardBadge == null) {
        break missingId;
      }

      id = R.id.tvCardBody;
      TextView tvCardBody = ViewBindings.findChildViewById(rootView, id);
      if (tvCardBody == null) {
        break missingId;
      }

      id = R.id.tvCardFooter;
      TextView tvCardFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvCardFooter == null) {
        break missingId;
      }

      id = R.id.tvCardSubtitle;
      TextView tvCardSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCardSubtitle == null) {
        break missingId;
      }

      id = R.id.tvCardTitle;
      TextView tvCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCardTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; the root must be a MaterialCardView or the
      // cast throws ClassCastException.
      return new ItemGenericCardBinding((MaterialCardView) rootView, btnCard1, btnCard2, btnCard3,
          llCardActions, tvCardBadge, tvCardBody, tvCardFooter, tvCardSubtitle, tvCardTitle);
    }
    // Turns the integer ID into its resource name so the message identifies the view that is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as a NullPointerException, so callers binding this card should expect
    // this exception type when the layout and this class disagree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
