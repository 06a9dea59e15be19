/*
 * Checks the guardian's messages tab against the live server state: marking the first message read
 * and confirming it must set the reading's timestamps on the server and change the screen. The Mi
 * Cuenta card must show the guardian's profile. The second test holds back the messages tab's
 * answers until the account card is open and checks that their late arrival does not replace it.
 */
package cl.evdato.familia.apoderado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ApoderadoComunicadosFragmentTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void markReadAndConfirmChangeStateThenAccountCardShowsProfile() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        View screen = a.getWindow().getDecorView();
        a.selectTab(R.id.nav_ap_comunicados);
        StandIn.tap(screen, "Marcar leído");
        StandIn.idleUntil(() -> !StandIn.shows(screen, "Nuevo"));
        // This object is the server's live state, so the check below sees what the tap's request
        // changed.
        JSONObject reading = standIn.server.state().getJSONArray("schools").getJSONObject(0)
                .getJSONArray("comunicados").getJSONObject(0).getJSONArray("lecturas").getJSONObject(0);
        assertFalse(reading.isNull("leido_en"));

        StandIn.tap(screen, "Confirmar recepción");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Confirmado ✓"));
        // The toast is checked after the screen shows the confirmation, so it belongs to this tap.
        assertEquals("Recepción confirmada.", ShadowToast.getTextOfLatestToast());
        assertFalse(reading.isNull("confirmado_en"));

        StandIn.tap(screen, "Mi Cuenta");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Cerrar sesión"));
        for (String text : new String[]{"Carolina Rojas Díaz", "Apoderado", "RUT: 12.345.678-5", "Cambiar clave", "Actualizaciones"}) {
            assertTrue(text, StandIn.shows(screen, text));
        }
    }

    @Test
    public void aLateMessagesAnswerDoesNotReplaceTheAccountCards() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        View screen = a.getWindow().getDecorView();
        // The messages request is sent while the server is held and its answer arrives only after
        // the tap on Mi Cuenta; the settle lets it land before the checks.
        standIn.answerLate(() -> a.selectTab(R.id.nav_ap_comunicados), () -> StandIn.withText(screen, "Mi Cuenta").performClick());
        StandIn.settle();
        assertTrue(StandIn.shows(screen, "Cerrar sesión"));
        assertFalse(StandIn.shows(screen, "Marcar leído"));
    }
}
