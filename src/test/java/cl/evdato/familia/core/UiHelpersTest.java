/*
 * Checks the UiHelpers text formatters for server dates, chat times, grades and their colours, and
 * the first usable string. Dates are shown day first, and grades use a decimal comma.
 */
package cl.evdato.familia.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    @Test
    public void formatDateReadsServerDatesAndKeepsWhatItCannotParse() {
        // The date part is read whether a space or a "T" separates it from the time. The input is
        // trimmed. Null or "null" gives "Sin fecha", and text that cannot be read is returned
        // trimmed.
        assertEquals("14/03/2026", UiHelpers.formatDate("2026-03-14 14:00:00"));
        assertEquals("14/03/2026", UiHelpers.formatDate("2026-03-14T14:00:00.000000Z"));
        assertEquals("04/01/2026", UiHelpers.formatDate(" 2026-01-04 "));
        assertEquals("Sin fecha", UiHelpers.formatDate(" null "));
        assertEquals("Sin fecha", UiHelpers.formatDate(null));
        assertEquals("próximo lunes", UiHelpers.formatDate(" próximo lunes "));
    }

    @Test
    public void gradesPrintWithADecimalCommaAndColourByTheFourLine() {
        // One decimal with a comma, so 5.75 prints as "5,8". Zero means no grade and gets grey.
        // Below 4.0 is red, and 4.0 itself is green.
        assertEquals("5,8", UiHelpers.formatGrade(5.75));
        assertEquals("7,0", UiHelpers.formatGrade(7));
        assertEquals("S/N", UiHelpers.formatGrade(0));
        assertEquals(Color.parseColor("#64748B"), UiHelpers.gradeColor(0));
        assertEquals(Color.parseColor("#DC2626"), UiHelpers.gradeColor(3.9));
        assertEquals(Color.parseColor("#059669"), UiHelpers.gradeColor(4.0));
    }

    @Test
    public void firstNonEmptySkipsBlanksAndTheTextNull() {
        // Skips null, blanks and "null" in any case, then returns the trimmed value. With nothing
        // left, it returns "".
        assertEquals("x", UiHelpers.firstNonEmpty(null, "  ", "NULL", " x ", "y"));
        assertEquals("", UiHelpers.firstNonEmpty(null, "null"));
    }

    @Test
    public void chatTimeShowsHourThenDayAndMonth() {
        // A full date and time gives "HH:mm · dd/MM". A bare time is kept, and "null" gives "".
        assertEquals("14:05 · 09/03", UiHelpers.formatChatTime("2026-03-09T14:05:00.000Z"));
        assertEquals("08:30 · 31/12", UiHelpers.formatChatTime("2025-12-31 08:30"));
        assertEquals("14:05", UiHelpers.formatChatTime("14:05"));
        assertEquals("", UiHelpers.formatChatTime("null"));
    }
}
