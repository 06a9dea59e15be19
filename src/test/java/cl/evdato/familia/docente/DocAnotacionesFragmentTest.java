/*
 * UI tests for the teacher's annotations tab, run on a 2000dp-tall screen after a StandIn login.
 * The first test lists the annotations of the first course, then files a new one through the
 * dialog. It checks both the screen and the record stored on the server. The second test holds
 * back a course reply until the user has moved to the account tab, and expects the late reply to
 * be ignored.
 */
package cl.evdato.familia.docente;

import static cl.evdato.familia.StandIn.shows;
import static cl.evdato.familia.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class DocAnotacionesFragmentTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void annotationsOfTheCourseAndANewOneForAStudent() throws Exception {
        DocenteMainActivity portal = standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        View screen = portal.getWindow().getDecorView();
        // The home course cards show the first load has finished before the tab changes.
        StandIn.idleUntil(() -> shows(screen, "Ver Alumnos y Chatear"));
        portal.findViewById(R.id.nav_doc_anotaciones).performClick();
        // The author and guardian confirmation line marks the list as loaded. A student from
        // another course must not appear.
        StandIn.idleUntil(() -> shows(screen, "Registra: Marcela Fuentes Vidal · ✓ Confirmada por apoderado"));
        assertTrue(shows(screen, "Tomás Fuentes Ibarra"));
        assertFalse(shows(screen, "Benjamín Soto Rojas"));

        tap(screen, "+ Registrar Nueva Anotación");
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spAnotClasif)).setSelection(1);
        ((TextView) dialog.findViewById(R.id.etAnotMotivo)).setText("Interrumpe la clase");
        ((TextView) dialog.findViewById(R.id.etAnotObservacion)).setText("Conversa durante la lectura.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> shows(screen, "Interrumpe la clase"));
        assertEquals("Anotación registrada y apoderado notificado.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(screen, "Negativa - Leve"));

        // schools[0] is colegio-a, and the new annotation is the last one appended. It is stored
        // for student 101 with the text typed as the observation.
        JSONArray all = standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("anotaciones");
        JSONObject added = all.getJSONObject(all.length() - 1);
        assertEquals(101, added.getInt("estudiante_id"));
        assertEquals("Conversa durante la lectura.", added.getString("observacion"));
    }

    @Test
    public void aLateAnswerOfACourseDoesNotReplaceTheAccountCards() throws Exception {
        DocenteMainActivity portal = standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        View screen = portal.getWindow().getDecorView();
        StandIn.idleUntil(() -> shows(screen, "Ver Alumnos y Chatear"));
        portal.selectTab(R.id.nav_doc_anotaciones);
        StandIn.idleUntil(() -> shows(screen, "Tomás Fuentes Ibarra"));
        // The reply to tapping "1°A" is held until "Mi Cuenta" has been tapped. The account card
        // must stay, and the roster from the late reply must not appear.
        standIn.answerLate(() -> StandIn.withText(screen, "1°A").performClick(), () -> StandIn.withText(screen, "Mi Cuenta").performClick());
        StandIn.settle();
        assertTrue(shows(screen, "Cerrar sesión"));
        assertFalse(shows(screen, "Tomás Fuentes Ibarra"));
    }
}
