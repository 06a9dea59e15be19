/*
 * Checks the guardian home tab end to end. Two far-off evaluations are seeded, then the test logs
 * in and waits for the pupil name, the unread banner and the evaluation list. It checks the shown
 * values, the cap on upcoming evaluations and the avatar download. Finally each quick button must
 * switch the bottom navigation tab or open a dialog.
 */
package cl.evdato.familia.apoderado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ApoderadoInicioFragmentTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void homeShowsPupilChatBannerThreeEvaluationsAndQuickButtons() throws Exception {
        // The edit is made while holding the server's monitor, as the other tests do whenever they
        // change its state.
        synchronized (standIn.server) {
            JSONArray evals = standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("evaluaciones");
            // Adds evaluations 10 and 11 days ahead, with ids 100 and 101; with them the list is
            // full, so day 10 shows and day 11 is cut off at three rows.
            for (int d = 10; d <= 11; d++) {
                evals.put(new JSONObject().put("id", 90 + d).put("curso", "1°A").put("asignatura", "Historia")
                        .put("titulo", "Evaluación día " + d).put("tipo", "Prueba").put("fecha", LocalDate.now().plusDays(d).toString()));
            }
        }
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        View screen = a.getWindow().getDecorView();
        ViewGroup evals = a.findViewById(R.id.llHomeUpcomingEvals);
        // All three conditions come from separate replies, so the wait covers each of them before
        // any assertion runs.
        StandIn.idleUntil(() -> StandIn.shows(screen, "Ana María Soto Rojas") && StandIn.shows(screen, "mensajes sin leer")
                && evals.getChildCount() > 0);
        for (String text : new String[]{"Bienvenido/a, Carolina Rojas Díaz", "1°A · RUT 23.456.789-6", "5,9", "94.5%",
                "Tienes 1 mensajes sin leer de docentes", "Prueba de fracciones simples", "Matemática · Prueba", "Evaluación día 10"}) {
            assertTrue(text, StandIn.shows(screen, text));
        }
        assertEquals(3, evals.getChildCount());
        assertFalse(StandIn.shows(screen, "Evaluación día 11"));
        ImageView photo = a.findViewById(R.id.ivStudentAvatar);
        // Glide replaces the 48 px placeholder with the downloaded photo, sized to the avatar.
        StandIn.idleUntil(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == photo.getWidth());

        BottomNavigationView nav = a.findViewById(R.id.bottomNav);
        // These buttons change the selected bottom tab; settle lets the fragment switch finish
        // before the selected item is read.
        StandIn.tap(screen, "Chat con Docentes");
        StandIn.settle();
        assertEquals(R.id.nav_ap_profesores, nav.getSelectedItemId());
        a.selectTab(R.id.nav_ap_inicio);
        StandIn.tap(screen, "Justificar Inasistencia");
        StandIn.settle();
        assertEquals(R.id.nav_ap_convivencia, nav.getSelectedItemId());

        a.selectTab(R.id.nav_ap_inicio);
        StandIn.tap(screen, "Credencial QR");
        assertTrue(StandIn.shows(dialog(), "Nombre: Ana María Soto Rojas"));
        StandIn.tap(screen, "Certificado");
        assertTrue(StandIn.shows(dialog(), "Estudiante: Ana María Soto Rojas"));
    }

    /**
     * Dismisses the dialog so the next quick button can open its own; the decor view keeps its
     * text after dismissal, so the caller can still search it.
     */
    private static View dialog() {
        Dialog shown = StandIn.shownDialog();
        shown.dismiss();
        return shown.getWindow().getDecorView();
    }
}
