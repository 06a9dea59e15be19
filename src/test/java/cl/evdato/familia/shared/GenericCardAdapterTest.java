/*
 * Binds one view holder of GenericCardAdapter twice. The first bind uses a card with every part
 * and action set. The second uses a bare card, and the test checks that rebinding hides the empty
 * parts and drops the click handlers left over from the first bind.
 */
package cl.evdato.familia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class GenericCardAdapterTest {

    @Test
    public void reboundHolderHidesEmptyPartsAndForgetsTheOldActions() {
        // Index 0 counts button taps and index 1 counts card taps.
        int[] taps = {0, 0};
        GenericCardItem full = new GenericCardItem();
        full.title = "Papelucho";
        full.setBadgeStatus("3 disp.", "#059669", "#ECFDF5");
        full.subtitle = "Marcela Paz";
        full.body = "Préstamo";
        full.footer = "Pie";
        full.action1Label = "Reservar";
        full.action1Click = () -> taps[0]++;
        full.action2Label = "Renovar";
        full.action2Click = () -> taps[0]++;
        full.action3Label = "Solicitar";
        full.action3Click = () -> taps[0]++;
        full.cardClick = () -> taps[1]++;
        GenericCardItem bare = new GenericCardItem();
        bare.title = "Libro";
        // A whitespace-only subtitle must count as empty and be hidden.
        bare.subtitle = "   ";
        // A label without a click action must not show its button.
        bare.action1Label = "Sin acción";
        // A click action without a label must also stay hidden.
        bare.action2Click = () -> taps[0]++;

        GenericCardAdapter adapter = new GenericCardAdapter(Arrays.asList(full, bare));
        GenericCardAdapter.VH h = adapter.onCreateViewHolder(new FrameLayout(Robolectric.setupActivity(AppCompatActivity.class)), 0);
        adapter.onBindViewHolder(h, 0);
        for (View v : new View[]{h.badge, h.subtitle, h.body, h.footer, h.actionsRow, h.btn1, h.btn2, h.btn3}) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        h.btn3.performClick();
        h.itemView.performClick();
        // Only the third button and the card were clicked, once each.
        assertEquals("[1, 1]", Arrays.toString(taps));

        adapter.onBindViewHolder(h, 1);
        assertEquals("Libro", h.title.getText().toString());
        for (View v : new View[]{h.badge, h.subtitle, h.body, h.footer, h.actionsRow, h.btn1, h.btn2, h.btn3}) {
            assertEquals(View.GONE, v.getVisibility());
        }
        // The bare card has no cardClick, so the recycled row must stop being clickable. Old
        // handlers must not survive, which is why performClick reports nothing handled.
        assertFalse(h.itemView.isClickable());
        assertFalse(h.btn3.performClick());
        assertFalse(h.itemView.performClick());
    }
}
