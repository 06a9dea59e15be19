/*
 * Binds the dialog_school_picker layout, a LinearLayout holding a search field, a RecyclerView
 * list, a title label and an empty-state label. inflate builds the layout and passes the root to
 * bind. bind looks up the four children in order and either returns a binding with all of them or
 * throws with the first missing id's name. Callers feed the list and read the search text through
 * the public final fields, and show getRoot.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

public final class DialogSchoolPickerBinding implements ViewBinding {
  /**
   * Unlike the dialog bindings with a scrolling root, this root is a LinearLayout, and getRoot
   * returns that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etSearchSchool;

  /**
   * RecyclerView comes from the AndroidX recyclerview library, so the layout needs that class, or
   * a subclass, at this id.
   */
  @NonNull
  public final RecyclerView rvSchools;

  @NonNull
  public final TextView tvDialogSchoolTitle;

  @NonNull
  public final TextView tvSchoolsEmpty;

  /**
   * Called only from bind after all four lookups have succeeded.
   */
  private DialogSchoolPickerBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etSearchSchool, @NonNull RecyclerView rvSchools,
      @NonNull TextView tvDialogSchoolTitle, @NonNull TextView tvSchoolsEmpty) {
    this.rootView = rootView;
    this.etSearchSchool = etSearchSchool;
    this.rvSchools = rvSchools;
    this.tvDialogSchoolTitle = tvDialogSchoolTitle;
    this.tvSchoolsEmpty = tvSchoolsEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSchoolPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSchoolPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root, with parent's layout params
    // applied when parent is given. Attaching happens below and requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_school_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSchoolPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // A null lookup breaks out with id naming that view. For example, a missing rvSchools is
    // reported even if tvSchoolsEmpty is also absent, since the search stops at the first gap.
    missingId: {
      id = R.id.etSearchSchool;
      EditText etSearchSchool = ViewBindings.findChildViewById(rootView, id);
      if (etSearchSchool == null) {
        break missingId;
      }

      id = R.id.rvSchools;
      RecyclerView rvSchools = ViewBindings.findChildViewById(rootView, id);
      if (rvSchools == null) {
        break missingId;
      }

      id = R.id.tvDialogSchoolTitle;
      TextView tvDialogSchoolTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogSchoolTitle == null) {
        break missingId;
      }

      id = R.id.tvSchoolsEmpty;
      TextView tvSchoolsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSchoolsEmpty == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or ClassCastException is thrown.
      return new DialogSchoolPickerBinding((LinearLayout) rootView, etSearchSchool, rvSchools,
          tvDialogSchoolTitle, tvSchoolsEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
