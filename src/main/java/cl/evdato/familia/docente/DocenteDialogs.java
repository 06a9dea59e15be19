/*
 * Builds the teacher-side dialogs that open a parent chat, send a communiqué, publish or edit an
 * evaluation, and record a student annotation, each turning form input into a JSON payload that
 * goes to the backend through ApiClient. Each form dialog is created with a null positive-button
 * listener, and the real click handler is attached once the dialog is shown, so a failed
 * validation leaves the dialog open. While a request is in flight the button is disabled, and it
 * is re-enabled on failure. Course lists arrive as JSONObjects with "curso" and "asignaturas"
 * keys, and extractCourseNames turns them into spinner labels.
 */
package cl.evdato.familia.docente;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cl.evdato.familia.R;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.shared.ChatThreadActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor prevents instances, and all state lives in locals
 * captured by each dialog's lambdas.
 */
public final class DocenteDialogs {
    private DocenteDialogs() {}

    // ── Chat con apoderado ────────────────────────────────────────────────

    public static void startChatWithStudentParent(Activity activity, int estudianteId, String nombreEstudiante, String curso) {
        // A null activity or a non-positive student id returns silently, with no request and no
        // toast.
        if (activity == null || estudianteId <= 0) return;
        // JSONObject.put declares a checked JSONException; any exception here is swallowed, in
        // which case no request is sent and nothing is shown.
        try {
            JSONObject payload = new JSONObject();
            payload.put("estudiante_id", estudianteId);
            ApiClient.getInstance(activity).postJson("/api/movil/chat/iniciar", payload, (code, json, error) -> {
                // The response can arrive after the screen has closed, so the callback stops
                // before starting an activity or toasting on a dead one.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Success needs all three conditions: HTTP code below 400, a body, and "success":
                // true. Anything else shows the error text, or the fallback message when the error
                // is null.
                if (code < 400 && json != null && json.optBoolean("success", false)) {
                    JSONObject conv = json.optJSONObject("conversacion");
                    int convId = conv != null ? conv.optInt("id", 0) : 0;
                    // A successful response without a positive conversation id ends here with no
                    // navigation and no toast.
                    if (convId > 0) {
                        Intent chat = new Intent(activity, ChatThreadActivity.class);
                        chat.putExtra(ChatThreadActivity.EXTRA_CONV_ID, convId);
                        chat.putExtra(ChatThreadActivity.EXTRA_TITLE, conv.optString("apoderado_nombre", "Apoderado"));
                        // The subtitle combines both caller values, e.g. "Ana Pérez (3°A)"; a null
                        // argument appears as the text "null".
                        chat.putExtra(ChatThreadActivity.EXTRA_SUBTITLE, nombreEstudiante + " (" + curso + ")");
                        activity.startActivity(chat);
                    }
                } else {
                    UiHelpers.toast(activity, error != null ? error : "Este estudiante no tiene apoderado habilitado.");
                }
            });
        } catch (Exception ignored) {}
    }

    // ── Enviar comunicado (estudiante o curso) ────────────────────────────

    public static void showSendMessageDialog(Activity activity, List<JSONObject> cursos, int estudianteId, String nombreEst, String curso, Runnable onSuccess) {
        // Works in two modes chosen by estudianteId: a positive id sends an individual message for
        // that student using the given curso, and otherwise a course spinner picks the target.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_doc_mensaje, null);
        TextView tvDest = view.findViewById(R.id.tvMsgDestinoLabel);
        Spinner spCurso = view.findViewById(R.id.spMsgCurso);
        EditText etTitulo = view.findViewById(R.id.etMsgTitulo);
        EditText etCuerpo = view.findViewById(R.id.etMsgCuerpo);
        CheckBox cbConfirmar = view.findViewById(R.id.cbMsgConfirmar);

        List<String> cursoNombres = extractCourseNames(cursos);

        if (estudianteId > 0) {
            spCurso.setVisibility(View.GONE);
            tvDest.setVisibility(View.VISIBLE);
            tvDest.setText("Destinatario: Familia de " + nombreEst + " (" + curso + ")");
        } else {
            // Course mode cannot proceed without a course, so the dialog is never built in that
            // case.
            if (cursoNombres.isEmpty()) {
                UiHelpers.toast(activity, "No tienes cursos asignados para enviar comunicados.");
                return;
            }
            spCurso.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, cursoNombres));
        }

        // A one-element array lets the listeners below reach the dialog, because a lambda can only
        // capture effectively final locals.
        AlertDialog[] ref = new AlertDialog[1];
        ref[0] = new AlertDialog.Builder(activity)
                .setTitle(estudianteId > 0 ? "Comunicado Individual" : "Enviar Comunicado a Curso")
                .setView(view)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Enviar", null)
                .create();

        // getButton only returns a button after the dialog is shown. Replacing its click listener
        // here also stops AlertDialog's automatic dismiss, so the dialog closes only on success.
        ref[0].setOnShowListener(d -> ref[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String cursoFinal = curso;
            String titulo = etTitulo.getText().toString().trim();
            String cuerpo = etCuerpo.getText().toString().trim();
            // The spinner's adapter was built from cursoNombres, so its position indexes that list
            // directly.
            if (estudianteId <= 0) cursoFinal = cursoNombres.get(spCurso.getSelectedItemPosition());
            if (titulo.isEmpty() || cuerpo.isEmpty()) { UiHelpers.toast(activity, "Completa el título y mensaje."); return; }

            // Disabling the button blocks a second tap from sending a duplicate request while this
            // one is pending.
            ref[0].getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            try {
                JSONObject payload = new JSONObject();
                payload.put("titulo", titulo);
                payload.put("cuerpo", cuerpo);
                payload.put("curso", cursoFinal);
                // estudiante_id is only included in individual mode; course mode sends just the
                // course name.
                if (estudianteId > 0) payload.put("estudiante_id", estudianteId);
                payload.put("requiere_confirmacion", cbConfirmar.isChecked());

                ApiClient.getInstance(activity).postJson("/api/docente/enviar-mensaje", payload, (code, json, err) -> {
                    if (activity.isFinishing()) return;
                    // Unlike the chat start, this success check does not look at a "success" flag;
                    // any code below 400 with a body counts.
                    if (code < 400 && json != null) {
                        ref[0].dismiss();
                        UiHelpers.toast(activity, json.optString("message", "Comunicado enviado."));
                        if (onSuccess != null) onSuccess.run();
                    } else {
                        ref[0].getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        UiHelpers.toast(activity, err != null ? err : "No se pudo enviar.");
                    }
                });
            } catch (Exception ignored) {}
        }));
        ref[0].show();
    }

    // ── Publicar / Editar evaluación ──────────────────────────────────────

    public static void showCreateOrEditEvaluacionDialog(Activity activity, List<JSONObject> cursos, JSONObject edit, Runnable onSuccess) {
        // A non-null edit object switches the dialog to edit mode and supplies the values to
        // pre-fill, including "id" for the update URL.
        boolean isEdit = edit != null;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_doc_evaluacion, null);

        Spinner spCurso = view.findViewById(R.id.spEvalCurso);
        Spinner spAsig  = view.findViewById(R.id.spEvalAsignatura);
        Spinner spTipo  = view.findViewById(R.id.spEvalTipo);
        EditText etTitulo = view.findViewById(R.id.etEvalTitulo);
        EditText etFecha  = view.findViewById(R.id.etEvalFecha);
        EditText etHora   = view.findViewById(R.id.etEvalHora);
        EditText etDesc   = view.findViewById(R.id.etEvalDesc);

        // The order matters: the payload takes tipos[spinner position], and edit mode selects the
        // entry that matches the stored tipo ignoring case.
        final String[] tipos = {"Prueba", "Taller", "Disertación", "Trabajo Práctico", "Control", "Actividad"};
        spTipo.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, tipos));

        // Course list
        List<String> cursoNombres = extractCourseNames(cursos);
        // Edit mode may continue with no courses, because the edited evaluation's own course is
        // appended below.
        if (!isEdit && cursoNombres.isEmpty()) {
            UiHelpers.toast(activity, "No tienes cursos asignados para publicar evaluaciones.");
            return;
        }
        // In edit mode ensure the course name is always in the list
        if (isEdit && !cursoNombres.contains(edit.optString("curso", ""))) {
            // This relies on extractCourseNames returning a new mutable list. A missing "curso" in
            // edit adds an empty entry.
            cursoNombres.add(edit.optString("curso", ""));
        }
        spCurso.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, cursoNombres));

        // Subject spinner — reloads when course changes
        List<String> asignaturas = new ArrayList<>();
        ArrayAdapter<String> asigAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, asignaturas);
        spAsig.setAdapter(asigAdapter);

        // Fills the subject list for the selected course in place and then notifies the adapter.
        // If no subject is found, it falls back to the single entry "Asignatura General".
        Runnable reloadSubjects = () -> {
            asignaturas.clear();
            // The spinner leaves out blank course names, so the selected name is looked up in
            // cursos instead of using the spinner position as an index.
            int selIdx = -1;
            // Example: cursos [{"curso":" "}, {"curso":"2°B","asignaturas":["Lenguaje",""]}] shows
            // only "2°B" at spinner position 0, but the match is k=1, giving subjects
            // ["Lenguaje"]. With duplicate names, the first match wins. A course appended only for
            // edit matches nothing and gets the fallback.
            for (int k = 0; k < cursos.size() && selIdx < 0; k++) {
                if (cursos.get(k).optString("curso", "").trim().equals(spCurso.getSelectedItem())) selIdx = k;
            }
            if (selIdx >= 0) {
                JSONArray arr = cursos.get(selIdx).optJSONArray("asignaturas");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        String name = arr.optString(i, "").trim();
                        if (!name.isEmpty()) asignaturas.add(name);
                    }
                }
            }
            if (asignaturas.isEmpty()) asignaturas.add("Asignatura General");
            asigAdapter.notifyDataSetChanged();
        };
        // Every course change, including the spinner's first reported selection, rebuilds the
        // subject list.
        spCurso.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> a, View v, int pos, long id) { reloadSubjects.run(); }
            @Override public void onNothingSelected(AdapterView<?> a) {}
        });

        // Pre-fill when editing
        if (isEdit) {
            // Subjects are never sent when editing (see the payload check below), so their spinner
            // and label are hidden.
            spAsig.setVisibility(View.GONE);
            view.findViewById(R.id.tvLblAsigEval).setVisibility(View.GONE);
            // Select the right course
            int courseIdx = cursoNombres.indexOf(edit.optString("curso", ""));
            if (courseIdx >= 0) spCurso.setSelection(courseIdx);
            etTitulo.setText(edit.optString("titulo", ""));
            etFecha.setText(edit.optString("fecha", ""));
            String horaEdit = UiHelpers.firstNonEmpty(edit.optString("hora", ""));
            // org.json's optString returns the text "null" for a JSON null, so that value is shown
            // as an empty field.
            etHora.setText("null".equalsIgnoreCase(horaEdit) ? "" : horaEdit);
            etDesc.setText(UiHelpers.firstNonEmpty(edit.optString("descripcion", "")));
            String tipoEdit = edit.optString("tipo", "");
            // An unmatched tipo leaves the spinner on its first entry, "Prueba", which is what
            // gets saved.
            for (int i = 0; i < tipos.length; i++) {
                if (tipos[i].equalsIgnoreCase(tipoEdit)) { spTipo.setSelection(i); break; }
            }
        } else {
            // Default date = +2 days
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // Calendar.add rolls over month and year ends. MONTH is zero-based, so +1 is needed,
            // e.g. index 0 is written as "01" in the yyyy-MM-dd format.
            cal.add(java.util.Calendar.DATE, 2);
            etFecha.setText(String.format(java.util.Locale.US, "%04d-%02d-%02d",
                    cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH)+1, cal.get(java.util.Calendar.DATE)));
            // New evaluations load subjects right away, without waiting for the selection
            // listener.
            reloadSubjects.run();
        }

        // Date picker
        etFecha.setOnClickListener(v -> {
            java.util.Calendar c = java.util.Calendar.getInstance();
            // The picker always opens on today's date, not on the date already in the field, and
            // writes back in the same yyyy-MM-dd format.
            new DatePickerDialog(activity, (dp, y, m, d) ->
                    etFecha.setText(String.format(java.util.Locale.US, "%04d-%02d-%02d", y, m+1, d)),
                    c.get(c.YEAR), c.get(c.MONTH), c.get(c.DATE)).show();
        });

        AlertDialog[] ref = new AlertDialog[1];
        ref[0] = new AlertDialog.Builder(activity)
                .setTitle(isEdit ? "Editar Evaluación" : "Publicar Evaluación")
                .setView(view)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(isEdit ? "Guardar cambios" : "Publicar", null)
                .create();

        ref[0].setOnShowListener(d -> ref[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String titulo = etTitulo.getText().toString().trim();
            String fecha  = etFecha.getText().toString().trim();
            String hora   = etHora.getText().toString().trim();
            String desc   = etDesc.getText().toString().trim();
            // Hora and description are optional. An empty hora is left out of the payload, while
            // an empty description is sent as "".
            if (titulo.isEmpty() || fecha.isEmpty()) { UiHelpers.toast(activity, "El título y la fecha son obligatorios."); return; }

            try {
                JSONObject payload = new JSONObject();
                payload.put("titulo", titulo);
                payload.put("fecha", fecha);
                if (!hora.isEmpty()) payload.put("hora", hora);
                payload.put("descripcion", desc);
                payload.put("tipo", tipos[spTipo.getSelectedItemPosition()]);

                payload.put("curso", cursoNombres.get(spCurso.getSelectedItemPosition()));
                // The bounds check keeps a position outside the current subject list from
                // throwing; in that case asignatura is simply not sent.
                if (!isEdit && spAsig.getSelectedItemPosition() >= 0 && spAsig.getSelectedItemPosition() < asignaturas.size()) {
                    payload.put("asignatura", asignaturas.get(spAsig.getSelectedItemPosition()));
                }

                // A missing "id" in the edit object becomes 0, which sends the request through the
                // publish POST instead of the update PUT.
                submitEvaluacion(activity, isEdit ? edit.optInt("id", 0) : 0, payload, ref[0], onSuccess);
            } catch (Exception ignored) {}
        }));
        ref[0].show();
    }

    private static void submitEvaluacion(Activity activity, int editId, JSONObject payload, AlertDialog dialog, Runnable onSuccess) {
        // Shared by the first submit and the forced resubmit. Each call installs a fresh callback
        // for the same dialog and payload.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        ApiClient.ApiCallback cb = (code, json, err) -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // Re-enabled before branching, so both the warning path and the failure path leave the
            // form usable; only success dismisses it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            // A 422 carrying "advertencia_decreto67" is a same-date warning rather than an error,
            // so the user gets a choice instead of a failure toast.
            if (code == 422 && json != null && json.optBoolean("advertencia_decreto67", false)) {
                String warning = UiHelpers.firstNonEmpty(
                        json.optString("message", ""),
                        "Ya existen " + json.optInt("cantidad_existente", 2) + " evaluaciones registradas para este curso en la misma fecha.");
                new AlertDialog.Builder(activity)
                        .setTitle("Alerta Decreto 67")
                        .setMessage(warning + "\n\n¿Qué deseas hacer?")
                        .setNegativeButton("Cambiar fecha", null)
                        .setPositiveButton("Publicar de todas formas", (dd, w) -> {
                            // "Cambiar fecha" only closes the warning and leaves the form open.
                            // This branch sets forzar on the same payload object and resends it,
                            // so the flag stays set on any later resubmit from this chain.
                            try { payload.put("forzar", true); submitEvaluacion(activity, editId, payload, dialog, onSuccess); } catch (Exception ignored) {}
                        })
                        .show();
                return;
            }
            if (code < 400 && json != null) {
                dialog.dismiss();
                UiHelpers.toast(activity, json.optString("message", "Evaluación guardada."));
                if (onSuccess != null) onSuccess.run();
            } else {
                UiHelpers.toast(activity, err != null ? err : "No se pudo guardar la evaluación.");
            }
        };

        // A positive editId selects PUT on the evaluation's own URL; otherwise it goes to the
        // publish endpoint with POST.
        if (editId > 0) {
            ApiClient.getInstance(activity).putJson("/api/docente/evaluaciones/" + editId, payload, cb);
        } else {
            ApiClient.getInstance(activity).postJson("/api/docente/publicar-evaluacion", payload, cb);
        }
    }

    // ── Anotación ─────────────────────────────────────────────────────────

    public static void showCreateAnnotationDialog(Activity activity, int preselectedId, String preselectedName, List<JSONObject> estudiantes, Runnable onSuccess) {
        // A positive preselectedId fixes the student and hides the spinner. Otherwise the student
        // comes from the estudiantes list.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_doc_anotacion, null);
        TextView tvEstLabel  = view.findViewById(R.id.tvAnotEstLabel);
        Spinner spEst        = view.findViewById(R.id.spAnotEstudiante);
        Spinner spClasif     = view.findViewById(R.id.spAnotClasif);
        EditText etMotivo    = view.findViewById(R.id.etAnotMotivo);
        EditText etObs       = view.findViewById(R.id.etAnotObservacion);
        EditText etMedida    = view.findViewById(R.id.etAnotMedida);

        // These are parallel lists filled in the same loop, so index i of each refers to the same
        // student.
        List<Integer> estIds = new ArrayList<>();
        List<String>  estNombres = new ArrayList<>();

        if (preselectedId > 0) {
            spEst.setVisibility(View.GONE);
            tvEstLabel.setText("Estudiante: " + preselectedName);
        } else {
            tvEstLabel.setText("Estudiante *");
            if (estudiantes != null) {
                for (JSONObject e : estudiantes) {
                    // A missing "id" becomes 0 and a missing name becomes "Estudiante".
                    estIds.add(e.optInt("id", 0));
                    estNombres.add(e.optString("nombre_completo", "Estudiante"));
                }
            }
            // Without a student to choose, the dialog is not built and only the toast appears.
            if (estIds.isEmpty()) {
                UiHelpers.toast(activity, "Primero selecciona un curso con estudiantes matriculados.");
                return;
            }
            spEst.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, estNombres));
        }

        // The order matters because the payload takes clasifs[spinner position].
        final String[] clasifs = {"Positiva", "Negativa - Leve", "Negativa - Grave", "Observación General"};
        spClasif.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, clasifs));

        AlertDialog[] ref = new AlertDialog[1];
        ref[0] = new AlertDialog.Builder(activity)
                .setTitle("Registrar Anotación")
                .setView(view)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Registrar", null)
                .create();

        ref[0].setOnShowListener(d -> ref[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int selId   = preselectedId;
            String motivo = etMotivo.getText().toString().trim();
            String obs    = etObs.getText().toString().trim();
            String med    = etMedida.getText().toString().trim();
            // Motivo and observación are required; medida formativa is optional and is only added
            // when it is non-empty.
            if (motivo.isEmpty() || obs.isEmpty()) { UiHelpers.toast(activity, "Completa el motivo y la observación."); return; }
            // The spinner adapter was built from estNombres, so its position also indexes the
            // matching id in estIds.
            if (selId <= 0) selId = estIds.get(spEst.getSelectedItemPosition());

            ref[0].getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            try {
                JSONObject payload = new JSONObject();
                payload.put("estudiante_id", selId);
                payload.put("clasificacion", clasifs[spClasif.getSelectedItemPosition()]);
                payload.put("motivo", motivo);
                payload.put("observacion", obs);
                if (!med.isEmpty()) payload.put("medida_formativa", med);

                // The same disable, send and re-enable-on-failure flow as the communiqué dialog,
                // with success judged the same way.
                ApiClient.getInstance(activity).postJson("/api/docente/crear-anotacion", payload, (code, json, err) -> {
                    if (activity.isFinishing()) return;
                    if (code < 400 && json != null) {
                        ref[0].dismiss();
                        UiHelpers.toast(activity, json.optString("message", "Anotación registrada y apoderado notificado."));
                        if (onSuccess != null) onSuccess.run();
                    } else {
                        ref[0].getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        UiHelpers.toast(activity, err != null ? err : "No se pudo registrar.");
                    }
                });
            } catch (Exception ignored) {}
        }));
        ref[0].show();
    }

    // ── Utilidad ──────────────────────────────────────────────────────────

    public static List<String> extractCourseNames(List<JSONObject> cursos) {
        // Returns a new list each time, in input order, with trimmed names. Blank names are
        // dropped and duplicates kept, and a null input gives an empty list. Callers may add to
        // the result.
        List<String> out = new ArrayList<>();
        if (cursos != null) for (JSONObject c : cursos) {
            String n = c.optString("curso", "").trim();
            if (!n.isEmpty()) out.add(n);
        }
        return out;
    }
}
