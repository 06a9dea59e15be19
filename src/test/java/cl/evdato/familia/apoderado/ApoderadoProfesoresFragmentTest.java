/*
 * Exercises the guardian's teacher tab: the conversations list, the course teacher cards and a
 * school without direct messaging. Opened chats are checked through the conversation id extra on
 * the ChatThreadActivity intent. Toggling a teacher's active flag in server state shows that
 * starting a chat depends on the server's current view of that account.
 */
package cl.evdato.familia.apoderado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.shared.ChatThreadActivity;

@RunWith(RobolectricTestRunner.class)
public class ApoderadoProfesoresFragmentTest {

    @Rule public StandIn standIn = new StandIn();

    /**
     * Reads the conversation id from the next ChatThreadActivity; an intent without that extra
     * yields 0.
     */
    private static int openedConversation() {
        return StandIn.nextActivity(ChatThreadActivity.class).getIntent().getIntExtra(ChatThreadActivity.EXTRA_CONV_ID, 0);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void conversationsAndTeacherCardsOpenOrStartChats() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        View screen = a.getWindow().getDecorView();
        a.selectTab(R.id.nav_ap_profesores);
        StandIn.idleUntil(() -> StandIn.shows(screen, "1 nuevo"));
        ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        assertEquals(1, openedConversation());

        StandIn.tap(screen, "Profesores del Curso");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Docente sin cuenta activa para chat móvil."));
        // A teacher with an existing conversation reopens it instead of creating another.
        StandIn.tap(screen, "Abrir Chat");
        assertEquals(1, openedConversation());
        JSONObject school = standIn.server.state().getJSONArray("schools").getJSONObject(0);
        // Index 3 of the users is the teacher without a conversation yet; deactivating him makes
        // the server refuse to start a chat, which the tab reports as a toast.
        JSONObject jorge = school.getJSONArray("usuarios").getJSONObject(3);
        synchronized (standIn.server) {
            jorge.put("activo", false);
        }
        StandIn.tap(screen, "Enviar Mensaje");
        StandIn.idleUntil(() -> "El docente no tiene cuenta activa para chat móvil.".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (standIn.server) {
            jorge.put("activo", true);
        }
        // Once he is active again a new conversation, id 2, is created for teacher 4 and the
        // selected pupil 101.
        StandIn.tap(screen, "Enviar Mensaje");
        assertEquals(2, openedConversation());
        JSONObject started = school.getJSONArray("conversaciones").getJSONObject(1);
        assertEquals(4, started.getInt("docente_id"));
        assertEquals(101, started.getInt("estudiante_id"));
    }

    @Test
    public void schoolWithoutMessagingShowsNotice() throws Exception {
        // The second school has messaging turned off, so the tab shows a notice instead of lists.
        ApoderadoMainActivity a = standIn.logIn("colegio-b.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        a.selectTab(R.id.nav_ap_profesores);
        StandIn.idleUntil(() -> StandIn.shows(a.getWindow().getDecorView(),
                "El módulo de mensajería directa no está activo en este establecimiento."));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aLateConversationsAnswerLeavesTheTeacherSegmentLoading() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        View screen = a.getWindow().getDecorView();
        // The conversations reply is held while the user switches to the teacher segment; the
        // refresh spinner must stay on until the teacher list loads, not stop when the stale reply
        // lands.
        standIn.answerLate(() -> a.selectTab(R.id.nav_ap_profesores),
                () -> StandIn.withText(screen, "Profesores del Curso").performClick());
        assertTrue(((SwipeRefreshLayout) a.findViewById(R.id.swipeRefresh)).isRefreshing());
        StandIn.idleUntil(() -> StandIn.shows(screen, "Docente sin cuenta activa para chat móvil."));
    }
}
