/*
 * Tests of the teacher portal after logging in through the StandIn rule: which tabs and student
 * actions a school's setup leaves visible, how the unread-chats pill switches tabs, and that the
 * chosen tab survives recreation. Checks go by exact on-screen text, found in the decor view
 * through StandIn's shows and tap. Server data is changed under the server lock before login, so
 * the portal's first load already sees it.
 */
package cl.evdato.familia.docente;

import static cl.evdato.familia.StandIn.shows;
import static cl.evdato.familia.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DocenteMainActivityTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void schoolWithOnlyAnnotationsHidesEvaluationsMessagingAndTimetable() throws Exception {
        // Logs in at colegio-b and checks the navigation only after the head-teacher label
        // appears, so the result reflects the loaded profile.
        DocenteMainActivity portal = standIn.logIn("colegio-b.example", "10.555.666-7", "docente123", DocenteMainActivity.class);
        View screen = portal.getWindow().getDecorView();
        StandIn.idleUntil(() -> shows(screen, "Profesor Jefe · 1°M A"));
        assertFalse(portal.findViewById(R.id.nav_doc_evaluaciones).isShown());
        assertFalse(portal.findViewById(R.id.nav_doc_mensajes).isShown());
        assertTrue(portal.findViewById(R.id.nav_doc_anotaciones).isShown());
        assertFalse(shows(screen, "Mi Horario"));

        // In the student list this school offers annotations but neither the guardian chat nor the
        // communiqué action.
        tap(screen, "Ver Alumnos y Chatear");
        StandIn.idleUntil(() -> shows(screen, "1. Diego Soto Rojas"));
        assertTrue(shows(screen, "Anotación"));
        assertFalse(shows(screen, "Chat Apoderado"));
        assertFalse(shows(screen, "Comunicado"));
    }

    @Test
    public void unreadChatsPillOpensTheMessagesTab() throws Exception {
        // Adds a message with leido_en null to conversation 1 under the server lock before login,
        // so the first load counts one unread chat and the pill reads "1 chats ▾".
        synchronized (standIn.server) {
            standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("mensajes_chat").put(new JSONObject(
                    "{\"id\":3,\"conversacion_id\":1,\"remitente_id\":1,\"remitente_tipo\":\"apoderado\",\"cuerpo\":\"¿Hay tarea?\",\"created_at\":\"2030-01-01 10:00:00\",\"leido_en\":null}"));
        }
        DocenteMainActivity portal = standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        View screen = portal.getWindow().getDecorView();
        tap(screen, "1 chats ▾");
        StandIn.idleUntil(() -> shows(screen, "1 nuevo"));
        // Tapping the pill selects the messages item in the bottom navigation and shows the new
        // message.
        assertEquals(R.id.nav_doc_mensajes, ((com.google.android.material.bottomnavigation.BottomNavigationView)
                portal.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertTrue(shows(screen, "¿Hay tarea?"));
    }

    @Test
    public void aRecreatedPortalKeepsItsTabAndDoesNotReopenTheLinkedChat() throws Exception {
        standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        // After the chat push and recreation with the annotations tab selected, the portal must
        // show DocAnotacionesFragment rather than the linked chat.
        assertTrue(StandIn.recreateAfterChatPush(DocenteMainActivity.class, R.id.nav_doc_anotaciones) instanceof DocAnotacionesFragment);
    }
}
