/*
 * Student portal tests: log in through the StandIn rule, walk the tabs by tapping visible text and
 * wait for text to appear, then check the screen, the server state and the request log. Every
 * find, tap and await reads root, which logIn sets and screenExtraOpensTheMatchingTab later swaps
 * for a second activity, so logIn has to run first. recordCalls swaps an interceptor into the
 * ApiClient singleton so that the URLs of all calls made afterwards are captured.
 */
package cl.evdato.familia.estudiante;

import static cl.evdato.familia.StandIn.idleUntil;
import static cl.evdato.familia.StandIn.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.core.ApiClient;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EstudianteMainActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Decor view of the portal under test; null until logIn runs.
     */
    private View root;

    private void logIn() throws Exception {
        root = standIn.logIn("colegio-a.example", "23.456.789-6", "alumno123", EstudianteMainActivity.class)
                .getWindow().getDecorView();
    }

    /**
     * Depth-first search for the first visible TextView whose whole text equals the target; a
     * hidden view skips its entire subtree, and null means no match.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the first visible text as a person would: on the clickable view that holds it. */
    private void tap(String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        // The text view itself is often not clickable, so the loop above climbs to the nearest
        // clickable ancestor; idling afterwards lets the click's handlers run before the next
        // step.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String text) {
        // Waits until the text is visible anywhere under root.
        idleUntil(() -> shows(root, text));
    }

    private static void awaitDialog(String text) {
        // The null check is needed because no dialog may exist yet while waiting.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /** Records the URL of every call the app's ApiClient makes. */
    private static List<String> recordCalls() throws Exception {
        // A copy-on-write list, because the interceptor appends from OkHttp's threads while the
        // test reads it on the main thread.
        List<String> urls = new CopyOnWriteArrayList<>();
        ApiClient api = ApiClient.getInstance(StandIn.app());
        // Reflection replaces the private client with a copy built from the original plus an
        // interceptor; this has to happen before the calls it should see.
        Field client = ApiClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(api, ((OkHttpClient) client.get(api)).newBuilder().addInterceptor(chain -> {
            urls.add(chain.request().url().toString());
            // Each request passes through unchanged after its URL is logged.
            return chain.proceed(chain.request());
        }).build());
        return urls;
    }

    private JSONObject school() throws Exception {
        // First school in the server state, which the tests read after actions to confirm
        // server-side effects.
        return standIn.server.state().getJSONArray("schools").getJSONObject(0);
    }

    @Test
    public void tabsShowTheStudentsOwnRecordsAndActionsReachTheServer() throws Exception {
        // Recording starts before login so the login calls are captured too.
        List<String> calls = recordCalls();
        logIn();
        await("Prueba de fracciones simples");
        await("1°A · RUT 23.456.789-6");
        // The average uses a decimal comma, while attendance is shown with a point and a percent
        // sign.
        assertEquals("5,9", ((TextView) root.findViewById(R.id.tvHomePromedio)).getText().toString());
        assertEquals("94.5%", ((TextView) root.findViewById(R.id.tvHomeAsistencia)).getText().toString());
        tap("Mi Credencial QR");
        awaitDialog("Nombre: Ana María Soto Rojas");
        tap("Certificado");
        awaitDialog("Folio: ");

        tap("Mis Notas");
        await("Prom 6,2");
        tap("Lenguaje");
        awaitDialog("• Dictado:  5,8 (Control · ");
        tap("Calendario de Evaluaciones");
        await("Hora: 10:30 · Prof. Jorge Castillo Mena");

        tap("Inicio");
        tap("Mi Horario");
        await("08:00 - 08:45  Lenguaje (Marcela Fuentes Vidal)");
        tap("Registro de Atrasos");
        await("17 min");

        tap("Vida");
        await("No trae materiales");
        // The Vida tab offers no "Confirmar" action to the student.
        assertFalse(shows(root, "Confirmar"));
        tap("CRA y Documentos");
        await("3 disp.");
        tap("Solicitar en Biblioteca CRA");
        await("Solicitado");
        // The request shows a toast and lowers the first CRA book's available copies on the server
        // from 3 to 2.
        assertEquals("Solicitud registrada: retira \"Papelucho\" en la biblioteca CRA.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, school().getJSONArray("libros_cra").getJSONObject(0).getInt("cantidad_disponible"));

        tap("Comunicados");
        await("Reunión de apoderados");
        // Students get "Marcar leído" rather than "Confirmar recepción" on a communiqué.
        assertFalse(shows(root, "Confirmar recepción"));
        tap("Marcar leído");
        await("Leído");
        // The first read record belongs to user 2, the logged-in student, and now carries a read
        // time.
        JSONObject reading = school().getJSONArray("comunicados").getJSONObject(0).getJSONArray("lecturas").getJSONObject(0);
        assertEquals(2, reading.getInt("usuario_id"));
        assertFalse(reading.isNull("leido_en"));
        tap("Mi Cuenta");
        // RUT and app version are one text separated by a newline, so the match has to be exact.
        await("RUT: 23.456.789-6\nVersión App: v2.0.0 (200)");

        String api = "https://colegio-a.example/api/alumno/";
        // Each listed endpoint was called at least once, and no recorded request carried a query
        // string.
        assertTrue(calls.containsAll(Arrays.asList(api + "credencial", api + "certificado-matricula",
                api + "solicitar-libro-cra", api + "mensajes/1/leer")));
        for (String url : calls) assertFalse(url, url.contains("?"));
    }

    @Test
    public void aLateComunicadosAnswerDoesNotReplaceTheAccountCards() throws Exception {
        logIn();
        tap("Vida");
        await("No trae materiales");
        // The Comunicados answer arrives after the Mi Cuenta tap, and this late answer must not
        // overwrite the account cards.
        standIn.answerLate(() -> find(root, "Comunicados").performClick(), () -> find(root, "Mi Cuenta").performClick());
        StandIn.settle();
        assertTrue(shows(root, "Cerrar sesión"));
        assertFalse(shows(root, "Reunión de apoderados"));
    }

    @Test
    public void screenExtraOpensTheMatchingTab() throws Exception {
        logIn();
        // A second portal built with screen=horario opens on the schedule; root is switched to it
        // for the waits that follow.
        ActivityController<EstudianteMainActivity> portal = Robolectric.buildActivity(EstudianteMainActivity.class,
                new Intent(StandIn.app(), EstudianteMainActivity.class).putExtra("screen", "horario")).setup();
        root = portal.get().getWindow().getDecorView();
        await("Horario Semanal");
        // "Notas" in capitals still opens grades, "mensajes" lands on Hoja de Vida, and the
        // unknown "otra" falls back to the vida tab, confirmed by the bottom navigation selection.
        portal.newIntent(new Intent().putExtra("screen", "Notas"));
        await("Calendario de Evaluaciones");
        portal.newIntent(new Intent().putExtra("screen", "mensajes"));
        await("Hoja de Vida");
        portal.newIntent(new Intent().putExtra("screen", "otra"));
        await("No trae materiales");
        assertEquals(R.id.nav_est_vida, ((BottomNavigationView) root.findViewById(R.id.bottomNav)).getSelectedItemId());
    }
}
