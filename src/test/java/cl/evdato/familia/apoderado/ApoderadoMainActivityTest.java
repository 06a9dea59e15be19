/*
 * Tests the guardian portal's shell around its tabs. They cover the header pill that switches
 * pupil on the server and reloads the visible tab, the single-pupil case where a stale stored
 * pupil id is replaced, and replies dropped after their tab was left. A final case checks that
 * recreating the portal keeps its tab after a chat push.
 */
package cl.evdato.familia.apoderado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class ApoderadoMainActivityTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void pupilPickerSwitchesPupilOnServerAndReloadsVisibleTab() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        View screen = a.getWindow().getDecorView();
        TextView pill = a.findViewById(R.id.tvHeaderPill);
        // The pill is filled from the pupil list reply, separately from the home content, so both
        // are awaited.
        StandIn.idleUntil(() -> StandIn.shows(screen, "Ana María Soto Rojas") && pill.getText().length() > 0);
        // With several pupils the pill shows the first name followed by a dropdown mark.
        assertEquals("Ana ▾", pill.getText().toString());

        pill.performClick();
        ListView choices = ((AlertDialog) StandIn.shownDialog()).getListView();
        assertEquals("Benjamín Soto Rojas (3°B)", choices.getItemAtPosition(1));
        // Position 1 is the second pupil; picking it must reload the visible tab with that pupil's
        // name.
        choices.performItemClick(null, 1, 1);
        StandIn.idleUntil(() -> StandIn.shows(screen, "Benjamín Soto Rojas"));
        assertEquals("Benjamín ▾", pill.getText().toString());
        // The server now answers for Benjamín even without a pupil in the query.
        JSONObject[] me = new JSONObject[1];
        // The callback stores the JSON body, and the test polls until it arrives.
        ApiClient.getInstance(a).get("/api/alumno/me", (code, json, error) -> me[0] = json);
        StandIn.idleUntil(() -> me[0] != null);
        assertEquals("Benjamín Soto Rojas", me[0].getJSONObject("data").getString("nombre_completo"));
    }

    @Test
    public void singlePupilReplacesAStoredUnknownPupilAndItsPillOnlyToasts() throws Exception {
        synchronized (standIn.server) {
            // Unlinks one student from this guardian so that only one pupil remains for the
            // account, as the assertions below expect.
            standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("estudiantes").getJSONObject(2).put("apoderado_id", 0);
        }
        SessionManager session = new SessionManager(StandIn.app());
        // Stores an id no pupil has; after login the session must hold the only real pupil, 101.
        session.setSelectedPupiloId(999);
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        TextView pill = a.findViewById(R.id.tvHeaderPill);
        StandIn.idleUntil(() -> pill.getVisibility() == View.VISIBLE);
        assertEquals("Ana", pill.getText().toString());
        assertEquals(101, session.getSelectedPupiloId());
        // With one pupil the pill has no dropdown mark and only toasts name and course; no dialog
        // is created.
        pill.performClick();
        assertEquals("Ana María Soto Rojas · 1°A", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAnswerArrivingAfterItsTabWasLeftIsDropped() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        // For each of the two tabs, its reply is held until the portal is back on home;
        // executePendingTransactions completes that switch first, so the late reply finds its
        // fragment gone and home text must survive.
        for (int tab : new int[]{R.id.nav_ap_academico, R.id.nav_ap_convivencia}) {
            standIn.answerLate(() -> a.selectTab(tab), () -> {
                a.selectTab(R.id.nav_ap_inicio);
                a.getSupportFragmentManager().executePendingTransactions();
            });
            StandIn.settle();
        }
        assertTrue(StandIn.shows(a.getWindow().getDecorView(), "Ana María Soto Rojas"));
    }

    @Test
    public void aRecreatedPortalKeepsItsTabAndDoesNotReopenThePushedChat() throws Exception {
        standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        // Recreation after a chat push must restore the home fragment instead of reopening the
        // chat.
        assertTrue(StandIn.recreateAfterChatPush(ApoderadoMainActivity.class, R.id.nav_ap_inicio) instanceof ApoderadoInicioFragment);
    }
}
