/*
 * UI test for the teacher's evaluations tab: filtering by course, publishing, editing and
 * deleting. Publishing this date first shows a second dialog that lists an existing 1°A
 * evaluation. Confirming it stores the new evaluation and closes both dialogs. The server state
 * confirms the title and subject stored.
 */
package cl.evdato.familia.docente;

import static cl.evdato.familia.StandIn.shows;
import static cl.evdato.familia.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DocEvaluacionesFragmentTest {

    @Rule public StandIn standIn = new StandIn();

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void filterPublishWithDecreto67WarningEditAndDelete() throws Exception {
        DocenteMainActivity portal = standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        View screen = portal.getWindow().getDecorView();
        StandIn.idleUntil(() -> shows(screen, "Ver Alumnos y Chatear"));
        portal.findViewById(R.id.nav_doc_evaluaciones).performClick();
        // The first view includes 1°A evaluations. Tapping "3°B" hides them and shows only 3°B
        // cards.
        StandIn.idleUntil(() -> shows(screen, "Disertación: mi libro favorito"));
        assertTrue(shows(screen, "Línea de tiempo familiar"));
        tap(screen, "3°B");
        StandIn.idleUntil(() -> !shows(screen, "Disertación: mi libro favorito"));
        assertTrue(shows(screen, "3°B · Lenguaje · Control"));

        tap(screen, "+ Publicar Evaluación");
        ((TextView) dialog().findViewById(R.id.etEvalTitulo)).setText("Prueba de lectura");
        ((TextView) dialog().findViewById(R.id.etEvalFecha)).setText(LocalDate.now().plusDays(7).toString());
        AlertDialog publish = dialog();
        publish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a newer dialog replaces the publish dialog; this is the warning.
        StandIn.idleUntil(() -> dialog() != publish);
        assertTrue(shows(dialog().getWindow().getDecorView(), "Disertación: mi libro favorito"));
        tap(dialog().getWindow().getDecorView(), "Publicar de todas formas");
        // The evaluation is published for 1°A even though the list was filtered to 3°B.
        StandIn.idleUntil(() -> "Evaluación publicada para 1°A.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(publish.isShowing());
        JSONArray evals = standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("evaluaciones");
        // Index 5 is the new row, after the five already stored.
        assertEquals("Prueba de lectura", evals.getJSONObject(5).getString("titulo"));
        assertEquals("Lenguaje", evals.getJSONObject(5).getString("asignatura"));

        tap(screen, "Editar");
        // Editing opens the dialog filled with the card's current title.
        assertEquals("Control de lectura: Papelucho", ((TextView) dialog().findViewById(R.id.etEvalTitulo)).getText().toString());
        ((TextView) dialog().findViewById(R.id.etEvalTitulo)).setText("Control de lectura: Papelucho 2");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> shows(screen, "Control de lectura: Papelucho 2"));

        tap(screen, "Eliminar");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last evaluation in the filtered view leaves its empty-state text.
        StandIn.idleUntil(() -> shows(screen, "No tienes evaluaciones publicadas en esta vista."));
        assertEquals("Evaluación eliminada.", ShadowToast.getTextOfLatestToast());
    }
}
