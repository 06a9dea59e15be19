/*
 * Tests ChatListAdapter by binding a single JSON row into a holder created on a plain activity and
 * reading the holder's views. teacherView picks whose name appears as the counterpart. shown joins
 * the four visible fields with " | " so that one string describes a whole row, with an empty badge
 * field when the unread count is hidden.
 */
package cl.evdato.familia.shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatListAdapterTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /** What the row shows: counterpart | context | preview | unread badge (empty when hidden). */
    private ChatListAdapter.VH bind(boolean teacherView, String row) throws Exception {
        ChatListAdapter adapter = new ChatListAdapter(List.of(new JSONObject(row)), teacherView);
        // A bare FrameLayout parent and view type 0 are enough to inflate a row.
        ChatListAdapter.VH h = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(h, 0);
        return h;
    }

    private String shown(boolean teacherView, String row) throws Exception {
        ChatListAdapter.VH h = bind(teacherView, row);
        return h.counterpart.getText() + " | " + h.context.getText() + " | " + h.preview.getText() + " | "
                + (h.unread.getVisibility() == View.VISIBLE ? h.unread.getText() : "");
    }

    @Test
    public void rowShowsCounterpartBySideContextPreviewAndUnreadCount() throws Exception {
        String row = "{\"apoderado_nombre\":\"Carolina\",\"docente_nombre\":\"Marcela\",\"estudiante_nombre\":\"Ana\",\"curso\":\"1°A\","
                + "\"asignatura_nombre\":\"Lenguaje\",\"ultimo_mensaje\":\"Hola\",\"no_leidos\":3";
        // The teacher side shows the guardian's name, the context "student (course) · subject",
        // and 3 unread as "3 nuevos".
        assertEquals("Carolina | Ana (1°A) · Lenguaje | Hola | 3 nuevos", shown(true, row + "}"));
        // The guardian side shows the teacher's name, es_profesor_jefe 1 replaces the subject with
        // "Prof. Jefe", and one unread reads "1 nuevo".
        assertEquals("Marcela | Ana (1°A) · Prof. Jefe | Hola | 1 nuevo", shown(false, row + ",\"es_profesor_jefe\":1,\"no_leidos\":1}"));
        // contraparte_nombre takes precedence over the side's name, true counts like 1, and zero
        // unread hides the badge.
        assertEquals("Otro | Ana (1°A) · Prof. Jefe | Hola | ", shown(false, row + ",\"contraparte_nombre\":\"Otro\",\"es_profesor_jefe\":true,\"no_leidos\":0}"));
        // A null or missing name falls back to "Apoderado" or "Docente", an empty or missing last
        // message reads "Sin mensajes aún", and the context stays empty.
        assertEquals("Apoderado |  | Sin mensajes aún | ", shown(true, "{\"apoderado_nombre\":null}"));
        assertEquals("Docente |  | Sin mensajes aún | ", shown(false, "{\"ultimo_mensaje\":\"\"}"));
    }

    @Test
    public void tappingARowOpensItsThreadWithTheRowHeader() throws Exception {
        // A tap starts ChatThreadActivity with the row id, the counterpart as title and "student
        // (course)" as subtitle.
        bind(true, "{\"id\":7,\"apoderado_nombre\":\"Carolina\",\"estudiante_nombre\":\"Ana\",\"curso\":\"1°A\"}").itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra(ChatThreadActivity.EXTRA_CONV_ID, 0));
        assertEquals("Carolina", open.getStringExtra(ChatThreadActivity.EXTRA_TITLE));
        assertEquals("Ana (1°A)", open.getStringExtra(ChatThreadActivity.EXTRA_SUBTITLE));
    }
}
