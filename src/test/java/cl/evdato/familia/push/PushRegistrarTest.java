/*
 * Checks logout from start to finish: after a device token is registered, logging out from the
 * account card deletes the device row on the server, clears the local cookies and profile, and
 * makes the server reject the old session cookie.
 */
package cl.evdato.familia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;
import cl.evdato.familia.auth.LoginActivity;
import cl.evdato.familia.core.ApiClient;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void logoutFromTheAccountCardUnlinksTheDeviceAndEndsTheSession() throws Exception {
        ApoderadoMainActivity portal = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        // Keeps the server's live array, so its length follows the changes made later by
        // registration and logout.
        JSONArray devices = standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("dispositivos");
        PushRegistrar.sendRegisterRequest(portal, "token-1");
        StandIn.idleUntil(() -> devices.length() == 1);
        ApiClient api = ApiClient.getInstance(portal);
        HttpUrl profile = HttpUrl.get("https://colegio-a.example/api/auth/perfil-activo");
        // Copies the session cookie before logout so it can be replayed afterwards.
        String cookie = api.getCookieJar().loadForRequest(profile).get(0).toString();

        View root = portal.getWindow().getDecorView();
        // Opens the communiqués tab, where the "Mi Cuenta" card used next is reached.
        portal.selectTab(R.id.nav_ap_comunicados);
        StandIn.settle();
        StandIn.tap(root, "Mi Cuenta");
        StandIn.tap(root, "Cerrar sesión");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the logout dialog has to lead to LoginActivity.
        StandIn.nextActivity(LoginActivity.class);

        assertEquals(0, devices.length());
        assertFalse(api.getCookieJar().hasCookiesForUrl("https://colegio-a.example"));
        assertNull(api.getSession().getProfile());
        // A new client without the app's cookie jar replays the old cookie; a 401 shows the server
        // ended the session rather than just the app forgetting it.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(profile).header("Cookie", cookie).build()).execute()) {
            assertEquals(401, r.code());
        }
    }
}
