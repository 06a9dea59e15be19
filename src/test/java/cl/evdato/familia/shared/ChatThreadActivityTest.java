/*
 * Tests ChatThreadActivity against the server behind the StandIn rule: loading conversation 1,
 * sending, picking up new messages by timed polling and by the chat-push broadcast, read ticks,
 * and errors for bad ids and failed sends. openThread builds the activity the way the chat list
 * does and waits for a known message. guardianWrites inserts rows straight into server state under
 * its lock, so they appear only once a fetch picks them up. Each login changes the session used by
 * threads opened after it.
 */
package cl.evdato.familia.shared;

import static cl.evdato.familia.StandIn.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;
import cl.evdato.familia.docente.DocenteMainActivity;
import cl.evdato.familia.push.EvdaToFirebaseService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatThreadActivityTest {

    @Rule public StandIn standIn = new StandIn();

    private void logInTeacher() throws Exception {
        standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
    }

    /** Opens thread 1 as the chat list does and waits for its messages. */
    private static ActivityController<ChatThreadActivity> openThread() {
        // Passes the id as an int extra, the same way the chat list does; the deep-link test uses
        // a string extra instead.
        Intent i = new Intent(StandIn.app(), ChatThreadActivity.class).putExtra(ChatThreadActivity.EXTRA_CONV_ID, 1);
        ActivityController<ChatThreadActivity> thread = Robolectric.buildActivity(ChatThreadActivity.class, i).setup();
        StandIn.idleUntil(() -> shows(screen(thread), "este mes leen"));
        return thread;
    }

    private static View screen(ActivityController<ChatThreadActivity> thread) {
        return thread.get().getWindow().getDecorView();
    }

    private static String header(ActivityController<ChatThreadActivity> thread) {
        return ((TextView) thread.get().findViewById(R.id.tvChatTitle)).getText() + " | "
                + ((TextView) thread.get().findViewById(R.id.tvChatSubtitle)).getText();
    }

    /** Sender label (null when the bubble is mine) and time line of the bubble with this text. */
    private static String bubble(ActivityController<ChatThreadActivity> thread, String body) {
        // The bubble's text view sits in a group that also holds its sender and meta lines.
        ViewGroup b = (ViewGroup) StandIn.withText(screen(thread), body).getParent();
        TextView sender = b.findViewById(R.id.tvBubbleSender);
        // The sender line is hidden on the user's own bubbles, reported here as "mine".
        return (sender.isShown() ? sender.getText() : "mine") + " | " + ((TextView) b.findViewById(R.id.tvBubbleMeta)).getText();
    }

    private void send(ActivityController<ChatThreadActivity> thread, String text) {
        TextView input = thread.get().findViewById(R.id.etChatInput);
        input.setText(text);
        thread.get().findViewById(R.id.btnChatSend).performClick();
        // The send counts as done once the input is cleared and the text is visible.
        StandIn.idleUntil(() -> input.length() == 0 && shows(screen(thread), text));
    }

    private void guardianWrites(int id, String body) throws Exception {
        synchronized (standIn.server) {
            standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("mensajes_chat").put(new JSONObject()
                    .put("id", id).put("conversacion_id", 1).put("remitente_id", 1).put("remitente_tipo", "apoderado")
                    .put("cuerpo", body).put("created_at", "2030-01-01 10:00:00").put("leido_en", JSONObject.NULL));
        }
    }

    private static void chatPush() {
        // setPackage makes the broadcast explicit to this app's package.
        StandIn.app().sendBroadcast(new Intent(EvdaToFirebaseService.ACTION_CHAT_PUSH)
                .setPackage(StandIn.app().getPackageName()).putExtra(EvdaToFirebaseService.EXTRA_CONVERSACION_ID, "1"));
    }

    @Test
    public void bothSidesLoadSendPollPushAndSeeReadTicks() throws Exception {
        logInTeacher();
        ActivityController<ChatThreadActivity> teacher = openThread();
        // The title is the guardian; the subtitle joins the head-teacher label with student and
        // course.
        assertEquals("Carolina Rojas Díaz | Prof. Jefe · Ana María Soto Rojas (1°A)", header(teacher));
        assertTrue(bubble(teacher, "Buenas tardes profesora, ¿qué libro debe leer Ana este mes?").startsWith("Carolina Rojas Díaz | "));
        send(teacher, "Mañana traigan el libro.");
        // An own bubble's meta line is "HH:mm · dd/MM · Enviado ✓".
        assertTrue(bubble(teacher, "Mañana traigan el libro.").matches("mine \\| \\d\\d:\\d\\d · \\d\\d/\\d\\d · Enviado ✓"));

        guardianWrites(10, "Perfecto, gracias.");
        // Advancing the looper six seconds lets the timed refresh fetch id 10 without any push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        StandIn.idleUntil(() -> shows(screen(teacher), "Perfecto, gracias."));
        guardianWrites(11, "¿Es el de tapa azul?");
        chatPush();
        StandIn.idleUntil(() -> shows(screen(teacher), "¿Es el de tapa azul?"));
        // The teacher's thread is destroyed before switching to the guardian's session.
        teacher.pause().stop().destroy();

        standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        ActivityController<ChatThreadActivity> guardian = openThread();
        assertEquals("Marcela Fuentes Vidal | Prof. Jefe · Ana María Soto Rojas (1°A)", header(guardian));
        assertTrue(bubble(guardian, "Mañana traigan el libro.").startsWith("Marcela Fuentes Vidal | "));
        send(guardian, "Sí, ese.");
        guardian.pause().stop().destroy();

        logInTeacher();
        ActivityController<ChatThreadActivity> again = openThread();
        // Once the guardian has opened the thread, the teacher's message shows "Leído ✓✓".
        assertTrue(bubble(again, "Mañana traigan el libro.").endsWith(" · Leído ✓✓"));
        assertTrue(shows(screen(again), "Sí, ese."));
    }

    @Test
    public void newMessagesAreFetchedAfterTheNewestIdAndMergedOnce() throws Exception {
        logInTeacher();
        ActivityController<ChatThreadActivity> thread = openThread();
        guardianWrites(10, "Uno");
        chatPush();
        // Two pushes in a row must still add "Uno" only once, which the frequency check confirms
        // after everything settles.
        chatPush();
        StandIn.idleUntil(() -> shows(screen(thread), "Uno"));
        StandIn.settle();
        assertEquals(1, Collections.frequency(StandIn.texts(screen(thread)), "Uno"));

        // Id 5 is older than the newest id already shown (10), so it is never fetched, while 12
        // is.
        guardianWrites(5, "Anterior");
        guardianWrites(12, "Dos");
        chatPush();
        StandIn.idleUntil(() -> shows(screen(thread), "Dos"));
        assertFalse(shows(screen(thread), "Anterior"));

        // A message written just before a send is still fetched after it.
        guardianWrites(13, "Tres");
        // The send happens after id 13 is written but before any fetch, and the push afterwards
        // must still bring in "Tres".
        send(thread, "Cuatro");
        chatPush();
        StandIn.idleUntil(() -> shows(screen(thread), "Tres"));
    }

    @Test
    public void deepLinkIdOpensTheThreadWhileBadIdsAndFailedSendsAreReported() throws Exception {
        logInTeacher();
        // A non-numeric string id closes the activity at once with a "Conversación no válida."
        // toast.
        Intent bad = new Intent(StandIn.app(), ChatThreadActivity.class).putExtra("conversacion_id", "x");
        assertTrue(Robolectric.buildActivity(ChatThreadActivity.class, bad).setup().get().isFinishing());
        assertEquals("Conversación no válida.", ShadowToast.getTextOfLatestToast());

        // A numeric string id under "conversacion_id" opens the thread just like the int extra.
        Intent push = new Intent(StandIn.app(), ChatThreadActivity.class).putExtra("conversacion_id", "1");
        ActivityController<ChatThreadActivity> thread = Robolectric.buildActivity(ChatThreadActivity.class, push).setup();
        StandIn.idleUntil(() -> shows(screen(thread), "este mes leen"));
        synchronized (standIn.server) {
            // Handing conversation 1 to another docente makes the next send fail with
            // "Conversación no encontrada."; the typed text stays in the input and the button is
            // enabled again.
            standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("conversaciones").getJSONObject(0).put("docente_id", 4);
        }
        TextView input = thread.get().findViewById(R.id.etChatInput);
        input.setText("¿Sigue ahí?");
        thread.get().findViewById(R.id.btnChatSend).performClick();
        StandIn.idleUntil(() -> "Conversación no encontrada.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("¿Sigue ahí?", input.getText().toString());
        assertTrue(thread.get().findViewById(R.id.btnChatSend).isEnabled());
    }
}
