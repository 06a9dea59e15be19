/*
 * Binds the dialog_doc_evaluacion layout, a ScrollView holding four text fields, three spinners
 * and two labels, to typed final fields. inflate builds the view tree and passes it to bind. bind
 * resolves all nine children by id one after another and constructs the binding only when every
 * one is present; otherwise it throws an exception naming the first id that is absent. Callers
 * then read and fill the fields directly and show getRoot as the dialog body.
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

public final class DialogDocEvaluacionBinding implements ViewBinding {
  /**
   * Root of the inflated tree. getRoot returns it typed as ScrollView, which narrows the View type
   * that the interface promises.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText etEvalDesc;

  @NonNull
  public final EditText etEvalFecha;

  @NonNull
  public final EditText etEvalHora;

  @NonNull
  public final EditText etEvalTitulo;

  @NonNull
  public final Spinner spEvalAsignatura;

  @NonNull
  public final Spinner spEvalCurso;

  @NonNull
  public final Spinner spEvalTipo;

  @NonNull
  public final TextView tvLblAsigEval;

  @NonNull
  public final TextView tvLblCursoEval;

  /**
   * Reached only from bind after all nine lookups have returned non-null views, so every public
   * field is set and non-null for the object's whole life.
   */
  private DialogDocEvaluacionBinding(@NonNull ScrollView rootView, @NonNull EditText etEvalDesc,
      @NonNull EditText etEvalFecha, @NonNull EditText etEvalHora, @NonNull EditText etEvalTitulo,
      @NonNull Spinner spEvalAsignatura, @NonNull Spinner spEvalCurso, @NonNull Spinner spEvalTipo,
      @NonNull TextView tvLblAsigEval, @NonNull TextView tvLblCursoEval) {
    this.rootView = rootView;
    this.etEvalDesc = etEvalDesc;
    this.etEvalFecha = etEvalFecha;
    this.etEvalHora = etEvalHora;
    this.etEvalTitulo = etEvalTitulo;
    this.spEvalAsignatura = spEvalAsignatura;
    this.spEvalCurso = spEvalCurso;
    this.spEvalTipo = spEvalTipo;
    this.tvLblAsigEval = tvLblAsigEval;
    this.tvLblCursoEval = tvLblCursoEval;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDocEvaluacionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, leaving the caller to place the root,
    // for instance as a dialog's view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDocEvaluacionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the method gets the root back rather than the
    // parent. When a parent is given, its layout params still shape the root before the explicit
    // addView below.
    View root = inflater.inflate(R.layout.dialog_doc_evaluacion, parent, false);
    // Only a caller that passes a non-null parent may set this to true. With a null parent,
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDocEvaluacionBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Lookups run in declaration order, from etEvalDesc down to tvLblCursoEval, and the first null
    // breaks out. If both spEvalCurso and tvLblAsigEval are absent, only spEvalCurso is reported,
    // because the loop never reaches the label.
    missingId: {
      id = R.id.etEvalDesc;
      EditText etEvalDesc = ViewBindings.findChildViewById(rootView, id);
      if (etEvalDesc == null) {
        break missingId;
      }

      id = R.id.etEvalFecha;
      EditText etEvalFecha = ViewBindings.findChildViewById(rootView, id);
      if (etEvalFecha == null) {
        break missingId;
      }

      id = R.id.etEvalHora;
      EditText etEvalHora = ViewBindings.findChildViewById(rootView, id);
      if (etEvalHora == null) {
        break missingId;
      }

      id = R.id.etEvalTitulo;
      EditText etEvalTitulo = ViewBindings.findChildViewById(rootView, id);
      if (etEvalTitulo == null) {
        break missingId;
      }

      id = R.id.spEvalAsignatura;
      Spinner spEvalAsignatura = ViewBindings.findChildViewById(rootView, id);
      if (spEvalAsignatura == null) {
        break missingId;
      }

      id = R.id.spEvalCurso;
      Spinner spEvalCurso = ViewBindings.findChildViewById(rootView, id);
      if (spEvalCurso == null) {
        break missingId;
      }

      id = R.id.spEvalTipo;
      Spinner spEvalTipo = ViewBindings.findChildViewById(rootView, id);
      if (spEvalTipo == null) {
        break missingId;
      }

      id = R.id.tvLblAsigEval;
      TextView tvLblAsigEval = ViewBindings.findChildViewById(rootView, id);
      if (tvLblAsigEval == null) {
        break missingId;
      }

      id = R.id.tvLblCursoEval;
      TextView tvLblCursoEval = ViewBindings.findChildViewById(rootView, id);
      if (tvLblCursoEval == null) {
        break missingId;
      }

      // The constructor receives all nine views already checked. The cast requires the root of the
      // layout to be a ScrollView, and a different root type throws ClassCastException.
      return new DialogDocEvaluacionBinding((ScrollView) rootView, etEvalDesc, etEvalFecha,
          etEvalHora, etEvalTitulo, spEvalAsignatura, spEvalCurso, spEvalTipo, tvLblAsigEval,
          tvLblCursoEval);
    }
    // Turns the integer id left over from the block into its resource name, so the
    // NullPointerException message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
