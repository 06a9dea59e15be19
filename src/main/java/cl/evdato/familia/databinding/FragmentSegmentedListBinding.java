/*
 * Binds eight child views of the fragment_segmented_list layout under a LinearLayout root: two
 * MaterialButtons, a ChipGroup, a HorizontalScrollView, a RecyclerView, a SwipeRefreshLayout, a
 * LinearLayout and a TextView. inflate builds the tree and hands its root to bind. bind looks up
 * each child by ID and throws a NullPointerException naming the first one absent.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

/**
 * The SwipeRefreshLayout here is a child found by ID rather than the root, so the root is a plain
 * LinearLayout exposed only through getRoot.
 */
public final class FragmentSegmentedListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSecondaryAction;

  @NonNull
  public final MaterialButton btnTopAction;

  @NonNull
  public final ChipGroup chipGroupSegments;

  @NonNull
  public final HorizontalScrollView hsvSegments;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final LinearLayout topActionBar;

  @NonNull
  public final TextView tvEmptyState;

  /**
   * Only bind calls this, after confirming each view is non-null.
   */
  private FragmentSegmentedListBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSecondaryAction, @NonNull MaterialButton btnTopAction,
      @NonNull ChipGroup chipGroupSegments, @NonNull HorizontalScrollView hsvSegments,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull LinearLayout topActionBar, @NonNull TextView tvEmptyState) {
    this.rootView = rootView;
    this.btnSecondaryAction = btnSecondaryAction;
    this.btnTopAction = btnTopAction;
    this.chipGroupSegments = chipGroupSegments;
    this.hsvSegments = hsvSegments;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.topActionBar = topActionBar;
    this.tvEmptyState = tvEmptyState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSegmentedListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSegmentedListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root that bind expects; attachment, if
    // requested, is done by addView next.
    View root = inflater.inflate(R.layout.fragment_segmented_list, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSegmentedListBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so after a break it names the view that was not found. For
    // example, if btnTopAction is absent, the block is left at that check with id equal to
    // R.id.btnTopAction, and the later lookups never run.
    missingId: {
      id = R.id.btnSecondaryAction;
      MaterialButton btnSecondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondaryAction == null) {
        break missingId;
      }

      id = R.id.btnTopAction;
      MaterialButton btnTopAction = ViewBindings.findChildViewById(rootView, id);
      if (btnTopAction == null) {
        break missingId;
      }

      id = R.id.chipGroupSegments;
      ChipGroup chipGroupSegments = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupSegments == null) {
        break missingId;
      }

      id = R.id.hsvSegments;
      HorizontalScrollView hsvSegments = ViewBindings.findChildViewById(rootView, id);
      if (hsvSegments == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.topActionBar;
      LinearLayout topActionBar = ViewBindings.findChildViewById(rootView, id);
      if (topActionBar == null) {
        break missingId;
      }

      id = R.id.tvEmptyState;
      TextView tvEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyState == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type fails with
      // ClassCastException even when all eight children were found.
      return new FragmentSegmentedListBinding((LinearLayout) rootView, btnSecondaryAction,
          btnTopAction, chipGroupSegments, hsvSegments, recyclerView, swipeRefresh, topActionBar,
          tvEmptyState);
    }
    // Resolves the numeric ID to its resource name so the exception message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
