/*
 * Wraps the dialog_doc_anotacion layout, whose root is a ScrollView, so callers reach its three
 * text fields, two spinners and one label through typed final fields instead of repeated id
 * lookups. Both inflate overloads end in bind, which looks up each required child by id in a fixed
 * order and either builds the object or throws, naming the first id it could not find. The view
 * references are fixed at construction, and getRoot hands back the ScrollView to be used as the
 * dialog content.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

public final class DialogDocAnotacionBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which declares the ScrollView type so the
   * caller does not need to cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText etAnotMedida;

  @NonNull
  public final EditText etAnotMotivo;

  @NonNull
  public final EditText etAnotObservacion;

  @NonNull
  public final Spinner spAnotClasif;

  @NonNull
  public final Spinner spAnotEstudiante;

  @NonNull
  public final TextView tvAnotEstLabel;

  /**
   * Private, so instances come only from bind, which has already checked that every view argument
   * was found.
   */
  private DialogDocAnotacionBinding(@NonNull ScrollView rootView, @NonNull EditText etAnotMedida,
      @NonNull EditText etAnotMotivo, @NonNull EditText etAnotObservacion,
      @NonNull Spinner spAnotClasif, @NonNull Spinner spAnotEstudiante,
      @NonNull TextView tvAnotEstLabel) {
    this.rootView = rootView;
    this.etAnotMedida = etAnotMedida;
    this.etAnotMotivo = etAnotMotivo;
    this.etAnotObservacion = etAnotObservacion;
    this.spAnotClasif = spAnotClasif;
    this.spAnotEstudiante = spAnotEstudiante;
    this.tvAnotEstLabel = tvAnotEstLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDocAnotacionBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching. This suits dialog content whose root is handed to
    // the dialog afterwards.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDocAnotacionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the layout root rather than parent,
    // while a non-null parent still supplies layout params. Attaching is then done by hand. A true
    // attachToParent with a null parent fails with NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_doc_anotacion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDocAnotacionBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Each failed lookup breaks out of this labeled block and skips the return, so control falls
    // through to the throw below. For example, if etAnotMedida is found but etAnotMotivo is not,
    // id holds R.id.etAnotMotivo and the message names that entry.
    missingId: {
      id = R.id.etAnotMedida;
      EditText etAnotMedida = ViewBindings.findChildViewById(rootView, id);
      if (etAnotMedida == null) {
        break missingId;
      }

      id = R.id.etAnotMotivo;
      EditText etAnotMotivo = ViewBindings.findChildViewById(rootView, id);
      if (etAnotMotivo == null) {
        break missingId;
      }

      id = R.id.etAnotObservacion;
      EditText etAnotObservacion = ViewBindings.findChildViewById(rootView, id);
      if (etAnotObservacion == null) {
        break missingId;
      }

      id = R.id.spAnotClasif;
      Spinner spAnotClasif = ViewBindings.findChildViewById(rootView, id);
      if (spAnotClasif == null) {
        break missingId;
      }

      id = R.id.spAnotEstudiante;
      Spinner spAnotEstudiante = ViewBindings.findChildViewById(rootView, id);
      if (spAnotEstudiante == null) {
        break missingId;
      }

      id = R.id.tvAnotEstLabel;
      TextView tvAnotEstLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAnotEstLabel == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView. Any other root type throws
      // ClassCastException here, and only after all six lookups have succeeded.
      return new DialogDocAnotacionBinding((ScrollView) rootView, etAnotMedida, etAnotMotivo,
          etAnotObservacion, spAnotClasif, spAnotEstudiante, tvAnotEstLabel);
    }
    // getResourceName yields the full package:type/entry name, so the message shows a readable id
    // instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
