/*
 * Runs the annotation and notice parsers in student mode, with false, an empty query and a null
 * reload. It checks that no confirm action is offered there. A confirmed annotation still shows
 * its footer, and an unread notice can still be marked read.
 */
package cl.evdato.familia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentSectionHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void studentModeOffersNoConfirmActions() throws Exception {
        List<GenericCardItem> notes = StudentSectionHelper.parseAnotaciones(activity, new JSONArray(
                "[{\"id\":7,\"clasificacion\":\"Negativa\",\"apoderado_confirmado\":0},"
                        + "{\"id\":8,\"apoderado_confirmado\":1,\"apoderado_confirmado_en\":\"2026-03-02 10:00:00\"}]"),
                false, "", null);
        // In student mode a pending annotation gets neither the pending footer nor the confirm
        // action.
        assertEquals("", notes.get(0).footer);
        assertNull(notes.get(0).action1Click);
        assertEquals("✓ Toma de conocimiento confirmada (02/03/2026)", notes.get(1).footer);

        List<GenericCardItem> notices = StudentSectionHelper.parseMensajes(activity, new JSONArray(
                "[{\"id\":5,\"requiere_confirmacion\":true},{\"id\":6,\"leido\":1,\"requiere_confirmacion\":1}]"),
                false, "", null);
        assertEquals("Marcar leído", notices.get(0).action1Label);
        assertNull(notices.get(0).action2Click);
        // Read, requiring confirmation and unconfirmed would offer Confirmar recepción in guardian
        // mode, but here it gets no action at all.
        assertNull(notices.get(1).action1Click);
        assertNull(notices.get(1).action2Click);
    }
}
