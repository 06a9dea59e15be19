/*
 * Checks how ApiClient turns a reply into a status code, parsed JSON and a message, and which
 * failed calls reach the session-expired listener. A local echo server answers with whatever
 * status and body a test puts into the URL, so each error case needs no fixture. `get` waits for
 * the asynchronous callback with `StandIn.idleUntil` and hands back its three arguments. The last
 * test logs into a portal and ends the session through the StandIn rule, then expects the next tab
 * to go back to the login screen.
 */
package cl.evdato.familia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;
import cl.evdato.familia.auth.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule public StandIn standIn = new StandIn();

    private final ApiClient api = ApiClient.getInstance(StandIn.app());
    /**
     * Counts calls to the session-expired listener; it is an array so the lambda can change it.
     */
    private final int[] expired = new int[1];
    /**
     * Created on the first `echoUrl` call and stopped after each test.
     */
    private HttpServer echo;

    /** Answers GET /STATUS with the request's query text as the body. */
    private String echoUrl(int status, String body) throws Exception {
        // The server is created once per test, so later calls reuse its port.
        if (echo == null) {
            // Port 0 lets the system choose a free port, which is read back below to build the
            // URL.
            echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            echo.createContext("/", ex -> {
                // The raw query is decoded so the body is the exact text that `echoUrl` encoded.
                // The length is taken from the UTF-8 bytes, not the character count.
                byte[] out = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8").getBytes(StandardCharsets.UTF_8);
                // The path without its leading slash is the status, so "/503" answers 503.
                ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().substring(1)), out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            echo.start();
        }
        return "http://localhost:" + echo.getAddress().getPort() + "/" + status + "?" + URLEncoder.encode(body, "UTF-8");
    }

    @After
    public void stopEcho() {
        // The echo server is null when the test never built an echo URL. `stop(0)` frees the port
        // without waiting.
        if (echo != null) echo.stop(0);
    }

    /** [status, body, message] of a school GET. */
    private Object[] get(String url) {
        // Holds `[status, json, message]`. `result[0]` stays null until the callback runs. A
        // status of 0 is boxed and is still non-null, so the wait also ends for offline replies.
        Object[] result = new Object[3];
        api.get(url, (code, json, message) -> {
            result[0] = code;
            result[1] = json;
            result[2] = message;
        });
        StandIn.idleUntil(() -> result[0] != null);
        return result;
    }

    private String messageOf(int status, String body) throws Exception {
        return (String) get(echoUrl(status, body))[2];
    }

    @Test
    public void serverMessageIsTakenFromMessageThenErrorThenErrors() throws Exception {
        // The message is chosen in order: a non-empty "message", then "error", then the first
        // entry of the first "errors" list ("r", not "s"). An empty list falls back to "Error
        // HTTP" plus the status.
        assertEquals("m", messageOf(422, "{\"message\":\"m\",\"error\":\"e\"}"));
        assertEquals("e", messageOf(422, "{\"message\":\"\",\"error\":\"e\",\"errors\":{\"rut\":[\"r\"]}}"));
        assertEquals("r", messageOf(422, "{\"errors\":{\"rut\":[\"r\",\"s\"]}}"));
        assertEquals("Error HTTP 422", messageOf(422, "{\"errors\":{\"rut\":[]}}"));
    }

    @Test
    public void statusDecidesTheFallbackAndWhetherABodyCounts() throws Exception {
        // Fallbacks depend on the status: 401 gives the expiry text, 403 gives the permission text
        // even for an HTML body, and 5xx gives the server text with its code. Other statuses get
        // the generic "Error HTTP" text.
        assertEquals("Tu sesión ha expirado. Inicia sesión nuevamente.", messageOf(401, "{}"));
        assertEquals("No tienes permisos o este módulo está deshabilitado.", messageOf(403, "<html>"));
        assertEquals("Error interno del servidor (503).", messageOf(503, "{\"message\":\"\"}"));
        assertEquals("Error HTTP 404", messageOf(404, "<html>"));

        // A 200 whose body is a JSON array gives null JSON and the unexpected-reply message. A
        // leading space before an object is accepted. `"success":false` still gives null as the
        // message, so only the status decides whether a message is set.
        Object[] array = get(echoUrl(200, "[{}]"));
        assertNull(array[1]);
        assertEquals("Respuesta inesperada del servidor.", array[2]);
        Object[] ok = get(echoUrl(200, " {\"success\":false,\"message\":\"x\"}"));
        assertEquals(false, ((JSONObject) ok[1]).getBoolean("success"));
        assertNull(ok[2]);

        // A host and port that cannot be reached give status 0 and the offline message.
        Object[] offline = get("https://colegio-a.example:1/api/alumno/me");
        assertEquals(0, offline[0]);
        assertEquals("Sin conexión con el servidor escolar.", offline[2]);
    }

    @Test
    public void only401FromSchoolJsonCallsReachTheSessionExpiredListener() throws Exception {
        api.setSessionExpiredListener(() -> expired[0]++);
        String profile = "https://colegio-a.example/api/auth/perfil-activo";
        int[] done = new int[1];
        // Both calls to the profile URL fail with 401, and each adds 401 to `done`, so 802 means
        // both have answered. Neither counts as expired.
        api.getCentral(profile, (c, j, m) -> done[0] += c);
        api.downloadToFile(profile, new File(StandIn.app().getCacheDir(), "x"), new ApiClient.DownloadCallback() {
            @Override public void onProgress(int percent) {}
            @Override public void onSuccess(File file) {}
            @Override public void onError(String message) {
                done[0] += message.equals("Descarga fallida (HTTP 401)") ? 401 : 0;
            }
        });
        StandIn.idleUntil(() -> done[0] == 802);
        assertEquals(0, expired[0]);

        get(echoUrl(403, "{}"));
        assertEquals(0, expired[0]);
        // The multipart 401 raises `done` to 1203. Together with the plain GET just after it, that
        // is two expirations.
        api.postMultipart(profile, Collections.singletonMap("motivo", "x"), null, null, null, null, (c, j, m) -> done[0] += c);
        assertEquals(401, get(profile)[0]);
        StandIn.idleUntil(() -> done[0] == 1203);
        assertEquals(2, expired[0]);
    }

    @Test
    public void a401InAPortalReturnsToLoginWithAToast() throws Exception {
        ApoderadoMainActivity portal = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        // Lets the portal finish its first loads before the server-side session is ended. That
        // way, only the tab switch meets the 401.
        StandIn.settle();
        StandIn.endSession("https://colegio-a.example");
        portal.selectTab(R.id.nav_ap_academico);

        StandIn.nextActivity(LoginActivity.class);
        // The toast text differs from ApiClient's own 401 message. The stored profile is cleared,
        // and the portal finishes.
        assertEquals("Tu sesión ha expirado. Vuelve a ingresar.", ShadowToast.getTextOfLatestToast());
        assertTrue(portal.isFinishing());
        assertNull(api.getSession().getProfile());
    }
}
