/*
 * Checks the splash screen's routing. With a stored session it refreshes the school data from the
 * server and opens the portal, then the chat named in push extras. With no school, or a session
 * the server has ended, it goes to login, and the ended session's profile and cookies are cleared.
 */
package cl.evdato.familia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.shared.ChatThreadActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule public StandIn standIn = new StandIn();

    /**
     * Reads the same stored session the app uses, so tenant, profile and cookies can be inspected.
     */
    private final SessionManager session = new SessionManager(StandIn.app());

    private void splash(Intent intent) {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    @Test
    public void resumeRefreshesTheSchoolAndOpensThePushTargetInThePortal() throws Exception {
        standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        // The slogan is changed after login, so finding it in the session proves splash reloaded
        // the school.
        synchronized (standIn.server) {
            standIn.server.state().getJSONArray("schools").getJSONObject(0).put("slogan", "Nuevo lema");
        }

        // These extras ask for chat conversation 1, as a push notification would.
        splash(new Intent(StandIn.app(), SplashActivity.class)
                .putExtra("screen", "chat").putExtra("conversacion_id", "1"));
        ApoderadoMainActivity portal = StandIn.nextActivity(ApoderadoMainActivity.class);

        assertEquals("Nuevo lema", session.getTenant().slogan);
        // The portal opens on the teacher tab with the chat thread started above it, showing that
        // conversation's messages.
        assertEquals(R.id.nav_ap_profesores, ((BottomNavigationView) portal.findViewById(R.id.bottomNav)).getSelectedItemId());
        ChatThreadActivity thread = StandIn.nextActivity(ChatThreadActivity.class);
        StandIn.idleUntil(() -> StandIn.shows(thread.getWindow().getDecorView(), "Papelucho"));
    }

    @Test
    public void noSchoolOrARejectedProfileLeadsToLogin() throws Exception {
        // No stored school, so splash goes straight to login.
        splash(new Intent(StandIn.app(), SplashActivity.class));
        StandIn.nextActivity(LoginActivity.class);

        standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class).finish();
        // After the server ends the session, splash must clear the stored profile and the school's
        // cookies and return to login.
        StandIn.endSession("https://colegio-a.example");
        splash(new Intent(StandIn.app(), SplashActivity.class));
        StandIn.nextActivity(LoginActivity.class);
        assertNull(session.getProfile());
        assertFalse(ApiClient.getInstance(StandIn.app()).getCookieJar().hasCookiesForUrl("https://colegio-a.example"));
    }
}
