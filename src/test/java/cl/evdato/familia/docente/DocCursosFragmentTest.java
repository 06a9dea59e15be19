/*
 * UI tests for the teacher's courses tab of a head teacher. The first test walks through the
 * course cards, the roster of 1°A, each roster action (annotation, notice, guardian chat) and the
 * weekly timetable. The second test delays the roster reply until the user has gone back to the
 * course list, and expects the list to stay.
 */
package cl.evdato.familia.docente;

import static cl.evdato.familia.StandIn.shows;
import static cl.evdato.familia.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.shared.ChatThreadActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DocCursosFragmentTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void headTeacherSeesCoursesRosterActionsAndTimetable() throws Exception {
        DocenteMainActivity portal = standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        View screen = portal.getWindow().getDecorView();
        StandIn.idleUntil(() -> shows(screen, "Asignaturas: Lenguaje · Historia"));
        // The header names the head teacher's course.
        assertEquals("Profesor Jefe · 1°A", ((TextView) portal.findViewById(R.id.tvHeaderSubtitle)).getText().toString());
        assertTrue(StandIn.texts(screen).containsAll(List.of("1°A", "Profesor Jefe", "3°B", "Asignatura", "Asignaturas: Lenguaje")));

        // Each roster row shows the RUT and the guardian. A student without a guardian account is
        // marked as such.
        tap(screen, "Ver Alumnos y Chatear");
        StandIn.idleUntil(() -> shows(screen, "1. Ana María Soto Rojas"));
        assertTrue(shows(screen, "RUT 23.456.789-6 · Apoderado: Carolina Rojas Díaz"));
        assertTrue(shows(screen, "Sin cuenta Apoderado"));
        // The annotation and notice dialogs both name Ana María Soto Rojas, so they open for the
        // row that was tapped. Each one is dismissed before the next tap.
        tap(screen, "Anotación");
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Estudiante: Ana María Soto Rojas"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(screen, "Comunicado");
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Destinatario: Familia de Ana María Soto Rojas (1°A)"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(screen, "Chat Apoderado");
        // The chat opens as a separate activity titled with the guardian's name, and it loads that
        // conversation's messages.
        ChatThreadActivity chat = StandIn.nextActivity(ChatThreadActivity.class);
        StandIn.idleUntil(() -> shows(chat.getWindow().getDecorView(), "este mes leen"));
        assertEquals("Carolina Rojas Díaz", ((TextView) chat.findViewById(R.id.tvChatTitle)).getText().toString());

        tap(screen, "Mi Horario");
        StandIn.idleUntil(() -> shows(screen, "Lunes"));
        // Each block is "start - end" followed by two spaces and "subject · course", one per line
        // within the day. The day's footer counts its blocks.
        assertTrue(shows(screen, "08:00 - 08:45  Lenguaje · 1°A\n08:45 - 09:30  Lenguaje · 1°A\n09:45 - 10:30  Lenguaje · 3°B"));
        assertTrue(shows(screen, "5 bloques"));
    }

    @Test
    public void aLateRosterAnswerDoesNotReplaceTheCourseList() throws Exception {
        DocenteMainActivity portal = standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        View screen = portal.getWindow().getDecorView();
        StandIn.idleUntil(() -> shows(screen, "Ver Alumnos y Chatear"));
        // The roster reply is held until the back link has been tapped, so it arrives after the
        // user has left the roster.
        standIn.answerLate(() -> StandIn.withText(screen, "Ver Alumnos y Chatear").performClick(),
                () -> StandIn.withText(screen, "← Volver a Mis Cursos (1°A)").performClick());
        StandIn.settle();
        assertTrue(shows(screen, "Asignaturas: Lenguaje · Historia"));
        assertFalse(shows(screen, "1. Ana María Soto Rojas"));
    }
}
