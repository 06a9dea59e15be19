/*
 * Checks how CraHelper.appendDocumentsAndCraCards turns a loans array and a catalogue array into
 * cards, for a logged-in guardian portal under Robolectric. The cards are appended to a shared
 * list. The test also checks that tapping the request action on a stocked book shows the server's
 * refusal as a toast and never calls the reload callback.
 */
package cl.evdato.familia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;

@RunWith(RobolectricTestRunner.class)
public class CraHelperTest {

    @Rule public StandIn standIn = new StandIn();

    /**
     * The helper fills this list in place, and the test reads it back by index: the credential
     * card first, then the loans, then the books.
     */
    private final List<GenericCardItem> cards = new ArrayList<>();
    /**
     * This is a one-element array so the reload lambda can count its calls. It must stay 0,
     * because a refused request does not reload.
     */
    private final int[] reloads = {0};

    @Test
    public void documentsCardThenLoansThenBooksWithRequestOnlyWhenStockedAndIdentified() throws Exception {
        ApoderadoMainActivity a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        CraHelper.appendDocumentsAndCraCards(a, "?pupilo_id=101",
                new JSONArray("[null,{\"titulo\":\"Papelucho\",\"autor\":\"Marcela Paz\",\"fecha_prestamo\":\"2026-03-01\","
                        + "\"fecha_devolucion_estimada\":\"2026-03-15\"}]"),
                new JSONArray("[{\"id\":3,\"titulo\":\"Cuentos de la selva\",\"editorial\":\"Zig-Zag\",\"cantidad_disponible\":1},"
                        + "{\"id\":2,\"cantidad_disponible\":0},{\"cantidad_disponible\":5}]"),
                cards, () -> reloads[0]++);
        // Five cards: one credential card, one loan (the null loan entry yields nothing) and all
        // three catalogue rows, including the row with neither id nor title.
        assertEquals(5, cards.size());
        assertEquals("Credencial Escolar Digital", cards.get(0).title);
        assertEquals("Papelucho|Préstamo|Marcela Paz|Préstamo: 01/03/2026 · Devolución estimada: 15/03/2026", row(cards.get(1)));
        assertEquals("Cuentos de la selva|1 disp.|Autor · Zig-Zag|", row(cards.get(2)));
        assertEquals("Solicitar en Biblioteca CRA", cards.get(2).action1Label);
        // A book without title or author falls back to the defaults shown. With no body text, the
        // row string ends at the last separator.
        assertEquals("Libro|0 disp.|Autor|", row(cards.get(3)));
        // Neither the out-of-stock row nor the row without an id gets a request action, although
        // the last one has 5 copies available.
        assertNull(cards.get(3).action1Click);
        assertNull(cards.get(4).action1Click);

        // The card still offers the book the stand-in has run out of: the refusal is shown, no reload.
        cards.get(2).action1Click.run();
        StandIn.idleUntil(() -> "No quedan ejemplares disponibles de \"Cuentos de la selva\".".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, reloads[0]);
    }

    private static String row(GenericCardItem c) {
        return c.title + "|" + c.badgeText + "|" + c.subtitle + "|" + c.body;
    }
}
