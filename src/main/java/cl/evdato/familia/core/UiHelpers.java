/*
 * Shared formatting and view helpers: they put RUTs into dotted form with a check digit, reduce
 * server timestamps to day/month/year or chat time, colour and format grades, pick the first
 * non-blank string, and switch between a content view and its empty message. Text inputs accept
 * null, blank or the literal "null" without throwing.
 */
package cl.evdato.familia.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UiHelpers.java
 *
 * Helpers compartidos: formato RUT, fechas, colores de nota, Toast seguro.
 */
public final class UiHelpers {

    /**
     * Output uses the Chile Spanish locale, so formatGrade prints a decimal comma, for example 6.0
     * becomes "6,0".
     */
    private static final Locale CL_LOCALE = new Locale("es", "CL");

    private UiHelpers() {}

    public static String formatRut(String rut) {
        if (rut == null) return "";
        // Every character except digits and K is removed, and the last one left becomes the check
        // digit.
        String clean = rut.replaceAll("[^0-9kK]", "").toUpperCase(Locale.ROOT);
        // Input with fewer than two usable characters comes back trimmed but otherwise unchanged.
        if (clean.length() < 2) return rut.trim();
        String body = clean.substring(0, clean.length() - 1);
        String dv = clean.substring(clean.length() - 1);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // The body is walked from right to left, adding a dot after each three digits except at
        // the start. For example, "12345678K" becomes "12.345.678-K".
        for (int i = body.length() - 1; i >= 0; i--) {
            sb.append(body.charAt(i));
            count++;
            if (count == 3 && i > 0) {
                sb.append('.');
                count = 0;
            }
        }
        return sb.reverse().toString() + "-" + dv;
    }

    /** Acepta "2026-03-14 14:00:00", ISO con T o solo fecha. */
    public static String formatDate(String date) {
        if (date == null || date.trim().isEmpty() || "null".equalsIgnoreCase(date.trim())) {
            return "Sin fecha";
        }
        String raw = date.trim();
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                // Input longer than the pattern text is cut to its first 19 characters, so
                // trailing fractions or zones after the seconds are dropped.
                String toParse = raw.length() > pattern.length() ? raw.substring(0, Math.min(raw.length(), 19)) : raw;
                Date parsed = in.parse(toParse);
                if (parsed != null) {
                    return new SimpleDateFormat("dd/MM/yyyy", CL_LOCALE).format(parsed);
                }
            } catch (ParseException ignored) {
            }
        }
        // Text that matches no pattern is returned trimmed rather than as "Sin fecha".
        return raw;
    }

    public static int gradeColor(double value) {
        // Zero or negative means there is no grade (grey). Exactly 4.0 already counts as a pass
        // (green).
        if (value <= 0) return Color.parseColor("#64748B");
        return value >= 4.0 ? Color.parseColor("#059669") : Color.parseColor("#DC2626");
    }

    public static String formatGrade(double value) {
        if (value <= 0) return "S/N";
        return String.format(CL_LOCALE, "%.1f", value);
    }

    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            // The literal text "null" is skipped like blank text, and the winning value is
            // returned trimmed.
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    public static void toast(Context context, String message) {
        if (context == null || message == null || message.isEmpty()) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Formato Chat: "HH:mm · dd/MM" desde ISO. */
    public static String formatChatTime(String date) {
        if (date == null || date.trim().isEmpty() || "null".equalsIgnoreCase(date.trim())) {
            return "";
        }
        String raw = date.replace("T", " ").trim();
        // The length check keeps the fixed substring positions in range. A value shaped like
        // yyyy-MM-ddTHH:mm gives "HH:mm · dd/MM".
        if (raw.length() >= 16) {
            String time = raw.substring(11, 16);
            String day = raw.substring(8, 10);
            String month = raw.substring(5, 7);
            return time + " · " + day + "/" + month;
        }
        return raw;
    }

    /** Muestra el mensaje de vacío en lugar del contenedor cuando isEmpty es true. */
    public static void setEmptyState(android.view.View container, android.widget.TextView emptyView,
                                     boolean isEmpty, String emptyMessage) {
        if (container != null) {
            // The two views always get opposite visibility. The message is only replaced when it
            // is shown and is not null.
            container.setVisibility(isEmpty ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(isEmpty ? android.view.View.VISIBLE : android.view.View.GONE);
            if (isEmpty && emptyMessage != null) {
                emptyView.setText(emptyMessage);
            }
        }
    }
}
