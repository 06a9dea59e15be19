/*
 * Robolectric tests that drive the teacher dialogs: each case opens a dialog through
 * DocenteDialogs, fills its fields by view id, presses the positive button and reads back the
 * toast or the newest dialog. The helpers dialog, set and submit all act on whatever dialog
 * Robolectric recorded last, so a dialog must be opened before its fields are set. The first test
 * needs no login and covers the empty-course guard and the required-field checks. The second logs
 * in through the StandIn rule, saves an evaluation and then reads the result from the server state
 * the rule exposes.
 */
package cl.evdato.familia.docente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DocenteDialogsTest {

    /**
     * The rule supplies logIn, the server whose state the second test reads, and the static wait
     * helpers used below.
     */
    @Rule public StandIn standIn = new StandIn();

    /**
     * Returns the most recent dialog, so once a newer dialog opens the earlier one can no longer
     * be reached through these helpers.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void set(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    /** Taps the dialog's positive button and returns the toast it left, the dialog staying open. */
    private static String submit() {
        // Clearing the toasts first means the returned text came from this tap; it is null if the
        // tap showed no toast.
        ShadowToast.reset();
        // Runs the main-looper work that showing the dialog queued, so the tap lands on a dialog
        // that has finished its setup.
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.settle();
        // A failed check must leave the dialog open so the user can correct it; a dismissing click
        // fails the test here.
        assertTrue(dialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void dialogsCheckTheirFieldsBeforeSending() throws Exception {
        // A plain activity with no login, so every case in this test has to stop at a local check.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<JSONObject> none = new ArrayList<>();
        List<JSONObject> cursos = List.of(new JSONObject("{\"curso\":\"1°A\",\"asignaturas\":[\"Lenguaje\"]}"));

        // With an empty course list, each of the three dialogs refuses to open and shows the same
        // toast; the null dialog and the count of 3 confirm one toast per call.
        DocenteDialogs.showCreateOrEditEvaluacionDialog(activity, none, null, null);
        DocenteDialogs.showSendMessageDialog(activity, none, 0, "", "", null);
        DocenteDialogs.showCreateAnnotationDialog(activity, 0, "", none, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Primero selecciona un curso con estudiantes matriculados.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());

        DocenteDialogs.showCreateOrEditEvaluacionDialog(activity, cursos, null, null);
        // The date field starts two days after today, written in the ISO form LocalDate.toString
        // gives.
        assertEquals(LocalDate.now().plusDays(2).toString(), ((TextView) dialog().findViewById(R.id.etEvalFecha)).getText().toString());
        // Title empty with the default date fails, and so does a filled title with the date
        // cleared, so each field is required separately.
        assertEquals("El título y la fecha son obligatorios.", submit());
        set(R.id.etEvalTitulo, "Prueba");
        set(R.id.etEvalFecha, "");
        assertEquals("El título y la fecha son obligatorios.", submit());

        // Only the title is set, so the empty body is what the check rejects.
        DocenteDialogs.showSendMessageDialog(activity, none, 101, "Ana", "1°A", null);
        set(R.id.etMsgTitulo, "Aviso");
        assertEquals("Completa el título y mensaje.", submit());

        // A null list with a student id given still opens the dialog; only the motive is filled,
        // the observation is left empty.
        DocenteDialogs.showCreateAnnotationDialog(activity, 101, "Ana", null, null);
        set(R.id.etAnotMotivo, "Atraso");
        assertEquals("Completa el motivo y la observación.", submit());
    }

    @Test
    public void aRejectedDateIsAnErrorAndDecreto67OnAnEditIsOverriddenWithTheSameEdit() throws Exception {
        DocenteMainActivity portal = standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        // The dialog reads its courses from getCursosDetalle, so the test waits until both courses
        // have loaded.
        StandIn.idleUntil(() -> portal.getCursosDetalle().size() == 2);
        DocenteDialogs.showCreateOrEditEvaluacionDialog(portal, portal.getCursosDetalle(), null, null);
        AlertDialog create = dialog();
        set(R.id.etEvalTitulo, "Prueba");
        set(R.id.etEvalFecha, "15-03-2030");
        shadowOf(Looper.getMainLooper()).idle();
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits with idleUntil because the toast can follow later looper work rather than the
        // click itself.
        StandIn.idleUntil(() -> "La fecha debe tener el formato AAAA-MM-DD.".equals(ShadowToast.getTextOfLatestToast()));
        // The same dialog stays open with its button enabled again, so the user can fix the date
        // and retry.
        assertEquals(create, dialog());
        assertTrue(create.isShowing());
        assertTrue(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        String day = LocalDate.now().plusDays(9).toString();
        // A one-element array lets the callback lambda set a flag the test can read.
        boolean[] saved = new boolean[1];
        // Edits the existing evaluation with id 3, moving its date nine days ahead and sending a
        // lowercase tipo.
        DocenteDialogs.showCreateOrEditEvaluacionDialog(portal, portal.getCursosDetalle(), new JSONObject()
                .put("id", 3).put("titulo", "Control de lectura").put("fecha", day).put("curso", "3°B").put("tipo", "control"), () -> saved[0] = true);
        AlertDialog edit = dialog();
        shadowOf(Looper.getMainLooper()).idle();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving the edit brings up a second dialog titled "Alerta Decreto 67"; confirming it
        // resends the same edit and runs the callback.
        StandIn.idleUntil(() -> dialog() != edit);
        assertTrue(StandIn.shows(dialog().getWindow().getDecorView(), "Alerta Decreto 67"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> saved[0]);
        JSONArray evals = standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("evaluaciones");
        // The count stays at 5, so the edit replaced a record; index 2 holds the new date, with
        // tipo stored capitalised as "Control".
        assertEquals(5, evals.length());
        assertEquals(day, evals.getJSONObject(2).getString("fecha"));
        assertEquals("Control", evals.getJSONObject(2).getString("tipo"));
    }
}
