package cl.evdato.familia.apoderado;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.core.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class ApoderadoAcademicoFragmentTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void gradesWithDetailEvaluationsAndTimetableThenEmptyTexts() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        View screen = a.getWindow().getDecorView();
        a.selectTab(R.id.nav_ap_academico);
        // Waits for the grade list to load before tapping its first row.
        StandIn.idleUntil(() -> StandIn.shows(screen, "Prom 6,2"));
        ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Dialog detail = StandIn.shownDialog();
        // The expected date is worked out from today, 60 days back in dd/MM/yyyy form, so the
        // assertion holds whatever day the test runs.
        String day = LocalDate.now().minusDays(60).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertTrue(StandIn.shows(detail.getWindow().getDecorView(), "• Comprensión lectora:  6,2 (Prueba · " + day + ")"));
        detail.dismiss();

        StandIn.tap(screen, "Evaluaciones");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Prueba de fracciones simples"));
        assertTrue(StandIn.shows(screen, "Hora: 10:30 · Prof. Jorge Castillo Mena"));
        StandIn.tap(screen, "Horario");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Lunes"));
        assertTrue(StandIn.shows(screen, "08:00 - 08:45  Lenguaje (Marcela Fuentes Vidal)"));

        // The server's state is edited under its monitor, the same lock answerLate holds; each
        // later tap reloads its segment from the changed state.
        synchronized (standIn.server) {
            JSONObject school = standIn.server.state().getJSONArray("schools").getJSONObject(0);
            school.put("notas", new JSONArray()).put("evaluaciones", new JSONArray()).getJSONObject("horarios").remove("1°A");
        }
        String[][] empty = {{"Horario", "Horario aún no configurado para el curso."},
                {"Evaluaciones", "No hay evaluaciones próximas publicadas."},
                {"Calificaciones", "Aún no hay calificaciones registradas para este pupilo."}};
        for (String[] segment : empty) {
            StandIn.tap(screen, segment[0]);
            StandIn.idleUntil(() -> StandIn.shows(screen, segment[1]));
        }
        // A refused request shows the server's message instead of the empty text.
        ApiClient.getInstance(a).getSession().setSelectedPupiloId(201);
        StandIn.tap(screen, "Horario");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Ese estudiante no está asociado a tu cuenta."));
    }
}
