/*
 * Holds direct references to the views of the fragment_home_dashboard layout so callers reach them
 * without repeated lookups. The inflate overloads build the view tree and pass its root to bind.
 * bind finds each required child by ID and throws a NullPointerException naming the first ID it
 * cannot find. Otherwise it packs the views into an immutable instance whose root, a
 * SwipeRefreshLayout, is exposed both through getRoot and through the swipeHome field.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Every field is final and set once in the private constructor, so an instance describes one
 * inflated view tree; a freshly inflated tree needs a new instance from bind.
 */
public final class FragmentHomeDashboardBinding implements ViewBinding {
  /**
   * Same object as swipeHome, because bind passes the root view for both constructor arguments.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialButton btnHomeQuick1;

  @NonNull
  public final MaterialButton btnHomeQuick2;

  @NonNull
  public final MaterialButton btnHomeQuick3;

  @NonNull
  public final MaterialButton btnHomeQuick4;

  @NonNull
  public final MaterialCardView cardHomeChatBanner;

  @NonNull
  public final ImageView ivStudentAvatar;

  @NonNull
  public final LinearLayout llHomeUpcomingEvals;

  @NonNull
  public final SwipeRefreshLayout swipeHome;

  @NonNull
  public final TextView tvHomeAsistencia;

  @NonNull
  public final TextView tvHomeAsistenciaHint;

  @NonNull
  public final TextView tvHomeChatBannerSub;

  @NonNull
  public final TextView tvHomeChatBannerTitle;

  @NonNull
  public final TextView tvHomeGreeting;

  @NonNull
  public final TextView tvHomePromedio;

  @NonNull
  public final TextView tvHomePromedioHint;

  @NonNull
  public final TextView tvHomeStudentMeta;

  @NonNull
  public final TextView tvHomeStudentName;

  /**
   * Reachable only through bind, which has already null-checked every looked-up view, so the
   * arguments are stored without further checks.
   */
  private FragmentHomeDashboardBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnHomeQuick1, @NonNull MaterialButton btnHomeQuick2,
      @NonNull MaterialButton btnHomeQuick3, @NonNull MaterialButton btnHomeQuick4,
      @NonNull MaterialCardView cardHomeChatBanner, @NonNull ImageView ivStudentAvatar,
      @NonNull LinearLayout llHomeUpcomingEvals, @NonNull SwipeRefreshLayout swipeHome,
      @NonNull TextView tvHomeAsistencia, @NonNull TextView tvHomeAsistenciaHint,
      @NonNull TextView tvHomeChatBannerSub, @NonNull TextView tvHomeChatBannerTitle,
      @NonNull TextView tvHomeGreeting, @NonNull TextView tvHomePromedio,
      @NonNull TextView tvHomePromedioHint, @NonNull TextView tvHomeStudentMeta,
      @NonNull TextView tvHomeStudentName) {
    this.rootView = rootView;
    this.btnHomeQuick1 = btnHomeQuick1;
    this.btnHomeQuick2 = btnHomeQuick2;
    this.btnHomeQuick3 = btnHomeQuick3;
    this.btnHomeQuick4 = btnHomeQuick4;
    this.cardHomeChatBanner = cardHomeChatBanner;
    this.ivStudentAvatar = ivStudentAvatar;
    this.llHomeUpcomingEvals = llHomeUpcomingEvals;
    this.swipeHome = swipeHome;
    this.tvHomeAsistencia = tvHomeAsistencia;
    this.tvHomeAsistenciaHint = tvHomeAsistenciaHint;
    this.tvHomeChatBannerSub = tvHomeChatBannerSub;
    this.tvHomeChatBannerTitle = tvHomeChatBannerTitle;
    this.tvHomeGreeting = tvHomeGreeting;
    this.tvHomePromedio = tvHomePromedio;
    this.tvHomePromedioHint = tvHomePromedioHint;
    this.tvHomeStudentMeta = tvHomeStudentMeta;
    this.tvHomeStudentName = tvHomeStudentName;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no parent to build LayoutParams from, so layout attributes
    // on the root that depend on a parent are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so the call returns the layout's own root rather than the
    // parent, which is what bind needs; parent is still passed so the root gets LayoutParams
    // suited to it.
    View root = inflater.inflate(R.layout.fragment_home_dashboard, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView is called on null
    // and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeDashboardBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break out of this labeled block
    // leaves id holding the first missing view in lookup order; only a full pass reaches the
    // return inside.
    missingId: {
      id = R.id.btnHomeQuick1;
      // findChildViewById returns null rather than throwing when no child has the ID, which is why
      // every lookup is followed by a null check.
      MaterialButton btnHomeQuick1 = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeQuick1 == null) {
        break missingId;
      }

      id = R.id.btnHomeQuick2;
      MaterialButton btnHomeQuick2 = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeQuick2 == null) {
        break missingId;
      }

      id = R.id.btnHomeQuick3;
      MaterialButton btnHomeQuick3 = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeQuick3 == null) {
        break missingId;
      }

      id = R.id.btnHomeQuick4;
      MaterialButton btnHomeQuick4 = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeQuick4 == null) {
        break missingId;
      }

      id = R.id.cardHomeChatBanner;
      MaterialCardView cardHomeChatBanner = ViewBindings.findChildViewById(rootView, id);
      if (cardHomeChatBanner == null) {
        break missingId;
      }

      id = R.id.ivStudentAvatar;
      ImageView ivStudentAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivStudentAvatar == null) {
        break missingId;
      }

      id = R.id.llHomeUpcomingEvals;
      LinearLayout llHomeUpcomingEvals = ViewBindings.findChildViewById(rootView, id);
      if (llHomeUpcomingEvals == null) {
        break missingId;
      }

      // The swipe container is the root view itself, so it is taken by cast instead of a child
      // lookup and cannot be missing; a root of any other type throws ClassCastException here.
      SwipeRefreshLayout swipeHome = (SwipeRefreshLayout) rootView;

      id = R.id.tvHomeAsistencia;
      TextView tvHomeAsistencia = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeAsistencia == null) {
        break missingId;
      }

      id = R.id.tvHomeAsistenciaHint;
      TextView tvHomeAsistenciaHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeAsistenciaHint == null) {
        break missingId;
      }

      id = R.id.tvHomeChatBannerSub;
      TextView tvHomeChatBannerSub = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeChatBannerSub == null) {
        break missingId;
      }

      id = R.id.tvHomeChatBannerTitle;
      TextView tvHomeChatBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeChatBannerTitle == null) {
        break missingId;
      }

      id = R.id.tvHomeGreeting;
      TextView tvHomeGreeting = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeGreeting == null) {
        break missingId;
      }

      id = R.id.tvHomePromedio;
      TextView tvHomePromedio = ViewBindings.findChildViewById(rootView, id);
      if (tvHomePromedio == null) {
        break missingId;
      }

      id = R.id.tvHomePromedioHint;
      TextView tvHomePromedioHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHomePromedioHint == null) {
        break missingId;
      }

      id = R.id.tvHomeStudentMeta;
      TextView tvHomeStudentMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeStudentMeta == null) {
        break missingId;
      }

      id = R.id.tvHomeStudentName;
      TextView tvHomeStudentName = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeStudentName == null) {
        break missingId;
      }

      // Reached only when all sixteen child lookups succeeded, so every field of the new binding
      // is non-null.
      return new FragmentHomeDashboardBinding((SwipeRefreshLayout) rootView, btnHomeQuick1,
          btnHomeQuick2, btnHomeQuick3, btnHomeQuick4, cardHomeChatBanner, ivStudentAvatar,
          llHomeUpcomingEvals, swipeHome, tvHomeAsistencia, tvHomeAsistenciaHint,
          tvHomeChatBannerSub, tvHomeChatBannerTitle, tvHomeGreeting, tvHomePromedio,
          tvHomePromedioHint, tvHomeStudentMeta, tvHomeStudentName);
    }
    // The label and this String can share the name missingId because Java keeps labels in their
    // own namespace. getResourceName turns the integer ID into package:type/name form, so a
    // missing tvHomeGreeting gives a name ending in id/tvHomeGreeting.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so a layout change that drops or
    // renames one of these IDs shows up here when bind runs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
