/*
 * Gives typed access to the dialog_doc_mensaje layout: a ScrollView containing a confirmation
 * checkbox, two text fields, one spinner and one label. Both inflate overloads funnel into bind,
 * which checks the five required children in order. bind returns a binding only if all five exist;
 * otherwise it throws with the name of the first one missing. The checkbox, fields and spinner are
 * read or set through the public final fields, and getRoot supplies the view to show.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

public final class DialogDocMensajeBinding implements ViewBinding {
  /**
   * Exposed through getRoot, which returns it as a ScrollView rather than a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox cbMsgConfirmar;

  @NonNull
  public final EditText etMsgCuerpo;

  @NonNull
  public final EditText etMsgTitulo;

  @NonNull
  public final Spinner spMsgCurso;

  @NonNull
  public final TextView tvMsgDestinoLabel;

  /**
   * Private, so objects are made only by bind once each of the five views has been found.
   */
  private DialogDocMensajeBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox cbMsgConfirmar, @NonNull EditText etMsgCuerpo,
      @NonNull EditText etMsgTitulo, @NonNull Spinner spMsgCurso,
      @NonNull TextView tvMsgDestinoLabel) {
    this.rootView = rootView;
    this.cbMsgConfirmar = cbMsgConfirmar;
    this.etMsgCuerpo = etMsgCuerpo;
    this.etMsgTitulo = etMsgTitulo;
    this.spMsgCurso = spMsgCurso;
    this.tvMsgDestinoLabel = tvMsgDestinoLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDocMensajeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDocMensajeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned value as the layout root instead of parent, and parent,
    // when present, lends its layout params. Attaching is handled on the next lines. A true flag
    // requires a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_doc_mensaje, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDocMensajeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // The first null lookup breaks out with id still holding that view's id. For example, a layout
    // lacking cbMsgConfirmar is reported as cbMsgConfirmar even if later views are also missing.
    missingId: {
      id = R.id.cbMsgConfirmar;
      CheckBox cbMsgConfirmar = ViewBindings.findChildViewById(rootView, id);
      if (cbMsgConfirmar == null) {
        break missingId;
      }

      id = R.id.etMsgCuerpo;
      EditText etMsgCuerpo = ViewBindings.findChildViewById(rootView, id);
      if (etMsgCuerpo == null) {
        break missingId;
      }

      id = R.id.etMsgTitulo;
      EditText etMsgTitulo = ViewBindings.findChildViewById(rootView, id);
      if (etMsgTitulo == null) {
        break missingId;
      }

      id = R.id.spMsgCurso;
      Spinner spMsgCurso = ViewBindings.findChildViewById(rootView, id);
      if (spMsgCurso == null) {
        break missingId;
      }

      id = R.id.tvMsgDestinoLabel;
      TextView tvMsgDestinoLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMsgDestinoLabel == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast to succeed; otherwise ClassCastException is
      // thrown after the lookups.
      return new DialogDocMensajeBinding((ScrollView) rootView, cbMsgConfirmar, etMsgCuerpo,
          etMsgTitulo, spMsgCurso, tvMsgDestinoLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
