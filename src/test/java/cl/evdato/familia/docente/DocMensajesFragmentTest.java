/*
 * UI test of the teacher's messaging. It sends an individual notice from the roster, then opens a
 * guardian chat through two pickers. It checks read counts and sends a course-wide notice.
 * Finally, it marks an inbox item as read. Stored conversations and notices are checked on the
 * server state after each step.
 */
package cl.evdato.familia.docente;

import static cl.evdato.familia.StandIn.shows;
import static cl.evdato.familia.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.shared.ChatThreadActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DocMensajesFragmentTest {

    @Rule public StandIn standIn = new StandIn();

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the latest dialog's title, body and confirmation box, then submits.
     */
    private static void send(String title, String body, boolean confirm) {
        ((TextView) dialog().findViewById(R.id.etMsgTitulo)).setText(title);
        ((TextView) dialog().findViewById(R.id.etMsgCuerpo)).setText(body);
        ((CheckBox) dialog().findViewById(R.id.cbMsgConfirmar)).setChecked(confirm);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void chatsStartedFromPickersAndComunicadosSentAndReceived() throws Exception {
        DocenteMainActivity portal = standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        View screen = portal.getWindow().getDecorView();
        // Sends an individual notice from the first roster row without asking for confirmation.
        StandIn.tap(screen, "Ver Alumnos y Chatear");
        tap(screen, "Comunicado");
        send("Libro perdido", "Ana dejó su libro en la sala.", false);
        StandIn.idleUntil(() -> !dialog().isShowing());

        portal.findViewById(R.id.nav_doc_mensajes).performClick();
        StandIn.idleUntil(() -> shows(screen, "Ana María Soto Rojas (1°A) · Prof. Jefe"));
        tap(screen, "+ Iniciar Chat con Apoderado");
        // The first picker takes the second entry. Its next list shows students with their
        // guardians, and taking the first one opens the chat.
        dialog().getListView().performItemClick(null, 1, 1);
        StandIn.idleUntil(() -> shows(dialog().getWindow().getDecorView(), "Benjamín Soto Rojas (Apod. Carolina Rojas Díaz)"));
        dialog().getListView().performItemClick(null, 0, 0);
        ChatThreadActivity chat = StandIn.nextActivity(ChatThreadActivity.class);
        StandIn.idleUntil(() -> shows(chat.getWindow().getDecorView(), "Benjamín Soto Rojas (3°B)"));
        // The server then holds two conversations.
        assertEquals(2, standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("conversaciones").length());

        tap(screen, "Comunicados Enviados");
        StandIn.idleUntil(() -> shows(screen, "Leídos: 1/2 · Confirmados: 0/2"));
        assertTrue(shows(screen, "Libro perdido"));
        tap(screen, "+ Enviar Comunicado a Curso");
        send("Paseo", "Salimos el viernes.", true);
        StandIn.idleUntil(() -> shows(screen, "Paseo"));
        JSONArray sent = standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("comunicados");
        // Indices 3 and 4 are the two notices this test sent, in order. The course-wide notice has
        // student id 0 and asks for confirmation.
        JSONObject individual = sent.getJSONObject(3);
        JSONObject course = sent.getJSONObject(4);
        assertEquals(101, individual.getInt("estudiante_id"));
        assertFalse(individual.getBoolean("requiere_confirmacion"));
        assertEquals("1°A", course.getString("curso"));
        assertEquals(0, course.getInt("estudiante_id"));
        assertTrue(course.getBoolean("requiere_confirmacion"));

        tap(screen, "Bandeja Recibidos");
        StandIn.idleUntil(() -> shows(screen, "Cierre de notas del semestre"));
        // Marking one item changes its label to "Leído", while another unread item keeps "Nuevo".
        tap(screen, "Marcar leído");
        StandIn.idleUntil(() -> shows(screen, "Leído"));
        assertTrue(shows(screen, "Nuevo"));
    }
}
