/*
 * Feeds StudentSectionHelper's parse methods hand-written JSON in guardian mode and compares each
 * card, flattened to text. The cases cover defaults for missing fields, badge colours by average
 * or type, numbers written with a decimal comma, and which confirm actions appear. The last test
 * logs in and runs four actions against a pupil query the account does not own. It expects the
 * server's refusal toast for each and no reload.
 */
package cl.evdato.familia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;

/** The parse rules in guardian mode: the portal passes true and the "?pupilo_id=N" query. */
@RunWith(RobolectricTestRunner.class)
public class StudentSectionHelperGuardianTest {

    @Rule public StandIn standIn = new StandIn();

    private final Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
    /**
     * Counts reload callbacks; none of the refused actions below may increment it.
     */
    private final int[] reloads = {0};

    /**
     * Flattens a card into pipe-separated fields. An action label is included only when its click
     * is set, so a label without an action reads as empty.
     */
    private static String texts(GenericCardItem c) {
        return c.title + "|" + c.badgeText + "|" + c.subtitle + "|" + c.body + "|" + c.footer + "|"
                + (c.action1Click == null ? "" : c.action1Label) + "|" + (c.action2Click == null ? "" : c.action2Label);
    }

    @Test
    public void notasPickTitleBadgeAndDetailByRule() throws Exception {
        List<GenericCardItem> cards = StudentSectionHelper.parseNotas(activity, new JSONArray("[{\"asignatura_periodo\":"
                + "\"Lenguaje 1S\",\"asignatura_nombre\":\"Lenguaje\",\"promedio\":4.0,\"parciales_detalle\":[{\"nota\":4.0,"
                + "\"tipo\":\"Prueba\",\"fecha\":\"2026-03-14\"},{\"numero\":5,\"nota\":3.9,\"fecha\":null}]},"
                + "null,{\"asignatura\":\"Arte\",\"promedio\":3.9},{\"promedio\":0}]"));
        // Only the null entry yields no card. The row with promedio 0 still becomes a card, shown
        // as "Sin promedio".
        assertEquals(3, cards.size());
        // asignatura_periodo wins over asignatura_nombre for the title. The 4.0 average is written
        // with a decimal comma. A missing profesor falls back to the default teacher name in the
        // subtitle.
        assertEquals("Lenguaje 1S|Prom 4,0|Docente: Docente de Asignatura|Calificaciones parciales: 4,0 · 3,9|"
                + "Toca esta tarjeta para ver el detalle completo de cada evaluación.||", texts(cards.get(0)));
        // An average of 4.0 gets green and 3.9 gets red, so the colour boundary lies between those
        // two values.
        assertEquals(Color.parseColor("#059669"), cards.get(0).badgeTextColor);
        assertEquals("Prom 3,9", cards.get(1).badgeText);
        assertEquals(Color.parseColor("#DC2626"), cards.get(1).badgeTextColor);
        assertEquals("Asignatura|Sin promedio|Docente: Docente de Asignatura|Aún no se registran calificaciones parciales.|||",
                texts(cards.get(2)));
        // With no parciales_detalle there is nothing to show, so no detail dialog is attached.
        assertNull(cards.get(2).cardClick);

        cards.get(0).cardClick.run();
        Dialog detail = StandIn.shownDialog();
        assertTrue(StandIn.shows(detail.getWindow().getDecorView(), "Lenguaje 1S"));
        // A parcial without numero is numbered by its position, so the first one is Nota 1. One
        // with numero 5 keeps 5. With no tipo and a null fecha, the parenthesis is dropped.
        assertEquals("• Nota 1:  4,0 (Prueba · 14/03/2026)\n• Nota 5:  3,9",
                ((TextView) detail.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void horarioReadsWeekdaysInOrderWithBlocksSortedAsNumbers() throws Exception {
        List<GenericCardItem> days = StudentSectionHelper.parseHorario(new JSONObject("{\"Viernes\":{\"1\":{\"asignatura\":\"Arte\"}},"
                + "\"Sábado\":{\"1\":{}},\"Martes\":{},\"Lunes\":{\"10\":{\"hora\":\"15:00\",\"asignatura\":\"Música\"},"
                + "\"9\":{\"hora\":\"14:00\",\"asignatura\":\"Inglés\",\"profesor\":\"R. Paz\"},\"x\":{}}}"));
        // Only Monday-to-Friday days with blocks become cards, in weekday order: Sábado and the
        // empty Martes give no card.
        assertEquals(2, days.size());
        // Block keys sort as numbers, so 9 comes before 10. The key "x" still counts in the badge
        // (3 bloques) but adds no line.
        assertEquals("Lunes|3 bloques||14:00  Inglés (R. Paz)\n15:00  Música|||", texts(days.get(0)));
        // Without hora, the line starts with "Bloque" and the block key.
        assertEquals("Viernes|1 bloques||Bloque 1  Arte|||", texts(days.get(1)));
    }

    @Test
    public void evaluacionesAndAtrasosFillTheirDefaults() throws Exception {
        List<GenericCardItem> evals = StudentSectionHelper.parseEvaluaciones(new JSONArray("[{\"fecha\":\"2026-03-14\","
                + "\"asignatura_nombre\":\"Historia\",\"hora\":\"10:30\",\"profesor_nombre\":\"M. Fuentes\"},{\"titulo\":\"Control\",\"tipo\":\"Control\"}]"));
        // Missing titulo and tipo both default to "Evaluación". Missing descripcion gets the fixed
        // text, and hora plus profesor_nombre make the footer.
        assertEquals("Evaluación|14/03/2026|Historia · Evaluación|Sin descripción adicional.|Hora: 10:30 · Prof. M. Fuentes||",
                texts(evals.get(0)));
        // No fecha gives "Sin fecha". With no subject, the subtitle starts with the bare
        // separator.
        assertEquals("Control|Sin fecha| · Control|Sin descripción adicional.|||", texts(evals.get(1)));

        List<GenericCardItem> late = StudentSectionHelper.parseAtrasos(new JSONArray("[{\"fecha\":\"2026-03-14\",\"hora_llegada\":"
                + "\"08:17\",\"minutos_atraso\":17},{\"fecha\":\"2026-03-15\",\"minutos_atraso\":0,\"motivo\":\"Bus\"}]"));
        // The badge shows the minutes late. Body and footer fall back to defaults when motivo and
        // the recorder are absent.
        assertEquals("14/03/2026 · 08:17|17 min||Registro de atraso escolar.|Registrado por: Inspectoría||", texts(late.get(0)));
        // Zero minutes falls back to the plain "Atraso" badge, and a motivo replaces the default
        // body.
        assertEquals("Atraso", late.get(1).badgeText);
        assertEquals("Bus", late.get(1).body);
    }

    @Test
    public void anotacionesOfferConfirmationOnlyForPendingRowsWithId() throws Exception {
        List<GenericCardItem> cards = StudentSectionHelper.parseAnotaciones(activity, new JSONArray("[{\"id\":7,\"clasificacion\":"
                + "\"Positiva\",\"falta_reglamento\":\"Ayuda\",\"apoderado_confirmado\":1,\"apoderado_confirmado_en\":\"2026-03-14 10:00:00\"},"
                + "{\"id\":8,\"tipo\":\"Negativa\",\"fecha\":\"2026-03-10\",\"observacion\":\"Sin cuaderno.\",\"medida_formativa\":\"Diálogo\","
                + "\"apoderado_confirmado\":false},{\"clasificacion\":\"Leve\"}]"), true, "?pupilo_id=101", () -> reloads[0]++);
        // falta_reglamento becomes the title. A confirmed row shows its confirmation date in the
        // footer and gets no action.
        assertEquals("Ayuda|Positiva|Sin fecha · Docente||✓ Toma de conocimiento confirmada (14/03/2026)||", texts(cards.get(0)));
        assertEquals(Color.parseColor("#059669"), cards.get(0).badgeTextColor);
        // A pending row with an id gets the pending footer and the confirm action. observacion and
        // medida_formativa are joined on separate lines in the body.
        assertEquals("Negativa|Negativa|10/03/2026 · Docente|Sin cuaderno.\nMedida formativa: Diálogo|"
                + "Pendiente de confirmación por apoderado.|Confirmar toma de conocimiento|", texts(cards.get(1)));
        assertEquals(Color.parseColor("#DC2626"), cards.get(1).badgeTextColor);
        // Without an id, an unconfirmed row gets neither the pending footer nor an action.
        assertEquals("Leve|Leve|Sin fecha · Docente||||", texts(cards.get(2)));
    }

    @Test
    public void mensajesBadgeFollowsConfirmedThenReadAndActionsFollowFlags() throws Exception {
        List<GenericCardItem> cards = StudentSectionHelper.parseMensajes(activity, new JSONArray("[{\"id\":1,\"leido\":1,\"confirmado\":true,"
                + "\"requiere_confirmacion\":1},{\"id\":2,\"leido\":true,\"requiere_confirmacion\":true,\"titulo\":\"Salida\"},"
                + "{\"id\":3,\"requiere_confirmacion\":false,\"remitente\":\"UTP\",\"mensaje\":\"Hola\",\"fecha\":\"2026-03-14\"},{\"leido\":0}]"),
                true, "?pupilo_id=101", () -> reloads[0]++);
        // The badge prefers confirmado over leido; unread rows show "Nuevo". Here, Confirmar
        // recepción (action 2) appears for the read, unconfirmed row that requires it, and Marcar
        // leído (action 1) for the unread row with an id.
        assertEquals("Comunicado Oficial|Confirmado ✓|Establecimiento · Sin fecha||||", texts(cards.get(0)));
        assertEquals("Salida|Leído|Establecimiento · Sin fecha||||Confirmar recepción", texts(cards.get(1)));
        assertEquals("Comunicado Oficial|Nuevo|UTP · 14/03/2026|Hola||Marcar leído|", texts(cards.get(2)));
        assertEquals("Comunicado Oficial|Nuevo|Establecimiento · Sin fecha||||", texts(cards.get(3)));
    }

    @Test
    public void guardianActionsCarryThePupilQueryAndToastTheServerRefusal() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        String other = "?pupilo_id=201"; // the guardian's pupil in school B only
        // In order: annotation confirm, notice confirm, credential dialog and certificate dialog.
        // Each must send the foreign pupilo_id and be refused.
        Runnable[] actions = {
                StudentSectionHelper.parseAnotaciones(a, new JSONArray("[{\"id\":2}]"), true, other, () -> reloads[0]++).get(0).action1Click,
                StudentSectionHelper.parseMensajes(a, new JSONArray("[{\"id\":1,\"requiere_confirmacion\":true}]"), true, other,
                        () -> reloads[0]++).get(0).action2Click,
                () -> StudentSectionHelper.showCredencialDialog(a, other),
                () -> StudentSectionHelper.showCertificadoDialog(a, other)};
        for (Runnable action : actions) {
            // Clearing the toast keeps each wait from matching the previous action's identical
            // text.
            ShadowToast.reset();
            action.run();
            StandIn.idleUntil(() -> "Ese estudiante no está asociado a tu cuenta.".equals(ShadowToast.getTextOfLatestToast()));
        }
        // None of the four refusals triggered a reload.
        assertEquals(0, reloads[0]);
    }
}
