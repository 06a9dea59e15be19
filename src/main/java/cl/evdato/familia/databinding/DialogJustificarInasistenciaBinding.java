/*
 * Binds the dialog_justificar_inasistencia layout, a ScrollView whose children are an attach
 * button from the Material Components library, three text fields, one spinner and a file-name
 * label. inflate produces the view tree and always hands it to bind. bind finds the six children
 * by id in sequence and either returns a binding holding them all or throws a NullPointerException
 * carrying the name of the first id it could not find. Callers wire the button and fields through
 * the public final references and use getRoot as the dialog's view.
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

import com.google.android.material.button.MaterialButton;

public final class DialogJustificarInasistenciaBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as ScrollView, so callers can use scroll methods without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as MaterialButton, so the layout must declare that class or a subclass at this id. The
   * unchecked generic return from findChildViewById would otherwise fail with ClassCastException
   * on assignment.
   */
  @NonNull
  public final MaterialButton btnJustAttach;

  @NonNull
  public final EditText etJustFecha;

  @NonNull
  public final EditText etJustFechaFin;

  @NonNull
  public final EditText etJustMotivo;

  @NonNull
  public final Spinner spJustTipo;

  @NonNull
  public final TextView tvJustFileName;

  /**
   * Only bind calls this, after confirming that each of the six views is present.
   */
  private DialogJustificarInasistenciaBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnJustAttach, @NonNull EditText etJustFecha,
      @NonNull EditText etJustFechaFin, @NonNull EditText etJustMotivo,
      @NonNull Spinner spJustTipo, @NonNull TextView tvJustFileName) {
    this.rootView = rootView;
    this.btnJustAttach = btnJustAttach;
    this.etJustFecha = etJustFecha;
    this.etJustFechaFin = etJustFechaFin;
    this.etJustMotivo = etJustMotivo;
    this.spJustTipo = spJustTipo;
    this.tvJustFileName = tvJustFileName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogJustificarInasistenciaBinding inflate(@NonNull LayoutInflater inflater) {
    // Variant with no parent and no attaching; the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogJustificarInasistenciaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the result the layout root instead of parent, while
    // a supplied parent still provides layout params. The attach step follows explicitly, and it
    // throws NullPointerException if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.dialog_justificar_inasistencia, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogJustificarInasistenciaBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Breaking at the first null leaves id set to that view, so only one missing view is reported
    // per call. If btnJustAttach is absent, the lookup stops there and the message names
    // btnJustAttach.
    missingId: {
      id = R.id.btnJustAttach;
      MaterialButton btnJustAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnJustAttach == null) {
        break missingId;
      }

      id = R.id.etJustFecha;
      EditText etJustFecha = ViewBindings.findChildViewById(rootView, id);
      if (etJustFecha == null) {
        break missingId;
      }

      id = R.id.etJustFechaFin;
      EditText etJustFechaFin = ViewBindings.findChildViewById(rootView, id);
      if (etJustFechaFin == null) {
        break missingId;
      }

      id = R.id.etJustMotivo;
      EditText etJustMotivo = ViewBindings.findChildViewById(rootView, id);
      if (etJustMotivo == null) {
        break missingId;
      }

      id = R.id.spJustTipo;
      Spinner spJustTipo = ViewBindings.findChildViewById(rootView, id);
      if (spJustTipo == null) {
        break missingId;
      }

      id = R.id.tvJustFileName;
      TextView tvJustFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvJustFileName == null) {
        break missingId;
      }

      // Requires a ScrollView at the layout root. Another root type makes this cast throw
      // ClassCastException.
      return new DialogJustificarInasistenciaBinding((ScrollView) rootView, btnJustAttach,
          etJustFecha, etJustFechaFin, etJustMotivo, spJustTipo, tvJustFileName);
    }
    // Converts the failing id into its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
