/*
 * Static helpers that fill the family portal's student screens: they turn server JSON (grades,
 * evaluations, schedule, late arrivals, conduct notes, messages) into GenericCardItem lists,
 * configure the portal header and account card, and open dialogs for the credential, enrolment
 * certificate and logout. All of them read the session through the shared
 * ApiClient.getInstance(activity). The parse methods are pure list builders except where they
 * attach click handlers that POST to the API and then run a caller-supplied refresh callback.
 * Async callbacks check the activity's lifecycle before touching UI, because responses can arrive
 * after the screen has closed.
 */
package cl.evdato.familia.shared;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cl.evdato.familia.R;
import cl.evdato.familia.auth.ChangePasswordActivity;
import cl.evdato.familia.auth.LoginActivity;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.push.PushRegistrar;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and has no state of its own; all shared state lives in ApiClient and
 * its SessionManager.
 */
public final class StudentSectionHelper {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private StudentSectionHelper() {
    }

    /**
     * Registers a listener on the shared ApiClient so that an expired session sends the user back
     * to login from this activity; call it once the activity is created.
     */
    public static void setupSessionExpiryHandler(final Activity activity) {
        ApiClient.getInstance(activity).setSessionExpiredListener(() -> {
            // The listener can fire after this activity has started closing, and starting a new
            // activity or showing a toast from a dead screen must be avoided.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            ApiClient api = ApiClient.getInstance(activity);
            // Cookies are cleared before the auth data so no stale session cookie is sent by a
            // request issued during the redirect.
            api.getCookieJar().clearAll();
            // clearAuthOnly is used rather than a full clear, so any other session data the
            // SessionManager keeps is left in place for the next login.
            api.getSession().clearAuthOnly();
            UiHelpers.toast(activity, "Tu sesión ha expirado. Vuelve a ingresar.");
            Intent intent = new Intent(activity, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the login
            // screen cannot return to a screen that needs the expired session.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    /**
     * Tints the status bar and header, loads the school logo, and sets the title and subtitle
     * texts; subtitle is always the given portalName.
     */
    public static void configurePortalHeader(Activity activity, ImageView imgLogo, TextView title, TextView subtitle,
            View headerView, String portalName) {
        SessionManager session = ApiClient.getInstance(activity).getSession();
        SchoolTenant tenant = session.getTenant();

        ThemeManager.applyStatusBarAndHeader(activity, headerView, tenant);
        ThemeManager.loadSchoolLogo(imgLogo, tenant);

        // Without a tenant in the session, the title falls back to the app_name string resource.
        title.setText(tenant != null ? tenant.nombreColegio : activity.getString(R.string.app_name));
        subtitle.setText(portalName);
    }

    /**
     * Appends exactly one account card to the caller's list, built from the session profile and
     * tenant; fields fall back to placeholders when either is null.
     */
    public static void appendAccountCards(Activity activity, List<GenericCardItem> cards) {
        SessionManager session = ApiClient.getInstance(activity).getSession();
        JSONObject profile = session.getProfile();
        SchoolTenant tenant = session.getTenant();

        GenericCardItem item = new GenericCardItem();
        item.title = profile != null ? profile.optString("name", "Usuario") : "Usuario";
        // The badge shows the profile's role and falls back to its type; with no profile it is an
        // empty string.
        item.badgeText = profile != null ? UiHelpers.firstNonEmpty(profile.optString("role", ""), profile.optString("type", "")) : "";
        // Subtitle reads like "School name (domain)", or is empty when no tenant is stored.
        item.subtitle = tenant != null ? (tenant.nombreColegio + " (" + tenant.domain + ")") : "";

        // A missing or empty rut is shown as "S/R".
        String rut = profile != null ? UiHelpers.firstNonEmpty(profile.optString("rut", ""), "S/R") : "S/R";
        // The version label is a fixed literal in this line; it is not read from the installed
        // package, so it has to be edited by hand.
        String currentAppVer = "v2.0.0 (200)";
        item.body = "RUT: " + rut + "\nVersión App: " + currentAppVer;

        item.action1Label = "Cambiar clave";
        item.action1Click = () -> activity.startActivity(new Intent(activity, ChangePasswordActivity.class));

        item.action2Label = "Actualizaciones";
        // Passing true asks UpdateChecker for a check started by the user.
        item.action2Click = () -> UpdateChecker.check(activity, true);

        item.action3Label = "Cerrar sesión";
        // Logout goes through the confirmation dialog rather than logging out directly.
        item.action3Click = () -> confirmLogout(activity);

        cards.add(item);
    }

    /**
     * Asks for confirmation; only the positive button unregisters push notifications and logs out,
     * while Cancel just dismisses the dialog.
     */
    public static void confirmLogout(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Cerrar sesión")
                .setMessage("¿Deseas cerrar tu sesión y desvincular las notificaciones de este dispositivo?")
                .setPositiveButton("Cerrar sesión", (d, w) -> {
                    // Navigation happens inside the completion callback, so the login screen opens
                    // only after PushRegistrar reports that unregister and logout have finished.
                    PushRegistrar.unregisterAndLogout(activity, () -> {
                        // The callback may run after the activity has closed, in which case it
                        // does nothing.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Builds one card per subject row; null or non-object entries are skipped, and a null array
     * gives an empty list.
     */
    public static List<GenericCardItem> parseNotas(Activity activity, JSONArray rawList) {
        List<GenericCardItem> list = new ArrayList<>();
        if (rawList == null) {
            return list;
        }
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject row = rawList.optJSONObject(i);
            if (row == null) {
                continue;
            }

            // A missing promedio reads as 0.0, which the branch below treats as "no average".
            double promedio = row.optDouble("promedio", 0.0);
            
            GenericCardItem item = new GenericCardItem();
            // The title prefers asignatura_periodo, then asignatura_nombre, then asignatura, and
            // finally the literal "Asignatura".
            item.title = UiHelpers.firstNonEmpty(row.optString("asignatura_periodo", ""), row.optString("asignatura_nombre", ""), row.optString("asignatura", ""), "Asignatura");
            item.subtitle = "Docente: " + UiHelpers.firstNonEmpty(row.optString("profesor", ""), "Docente de Asignatura");

            // Zero or negative averages show "Sin promedio" in grey. Otherwise 4.0 is the cutoff:
            // 4.0 gets a green "Prom" badge and 3.9 a red one.
            if (promedio > 0.0) {
                if (promedio >= 4.0) {
                    item.setBadgeStatus("Prom " + UiHelpers.formatGrade(promedio), "#059669", "#ECFDF5");
                } else {
                    item.setBadgeStatus("Prom " + UiHelpers.formatGrade(promedio), "#DC2626", "#FEF2F2");
                }
            } else {
                item.setBadgeStatus("Sin promedio", "#475569", "#F1F5F9");
            }

            JSONArray detalleArray = row.optJSONArray("parciales_detalle");
            StringBuilder parcialesPreview = new StringBuilder();
            // A card becomes clickable only when it has at least one partial grade; otherwise it
            // gets a plain body text and no cardClick.
            if (detalleArray != null && detalleArray.length() > 0) {
                for (int j = 0; j < detalleArray.length(); j++) {
                    JSONObject parcial = detalleArray.optJSONObject(j);
                    if (parcial != null) {
                        if (j > 0) {
                            parcialesPreview.append(" · ");
                        }
                        // Partial grades are joined with " · ", so notes 5.5, 6.0 and 4.2 give
                        // something like "5.5 · 6.0 · 4.2", depending on what formatGrade returns.
                        parcialesPreview.append(UiHelpers.formatGrade(parcial.optDouble("nota", 0.0)));
                    }
                }
                item.body = "Calificaciones parciales: " + parcialesPreview;
                item.footer = "Toca esta tarjeta para ver el detalle completo de cada evaluación.";
                // The lambda captures the same detalleArray and the title already assigned, so the
                // dialog shows exactly the partials that were previewed.
                item.cardClick = () -> showNotasDetailDialog(activity, item.title, detalleArray);
            } else {
                item.body = "Aún no se registran calificaciones parciales.";
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Builds one bullet line per partial grade and shows them in a plain message dialog; null
     * entries are skipped.
     */
    private static void showNotasDetailDialog(Activity activity, String title, JSONArray detalle) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < detalle.length(); i++) {
            JSONObject n = detalle.optJSONObject(i);
            if (n == null) {
                continue;
            }
            // Without a descripcion, the label becomes "Nota" plus the numero field, or the
            // 1-based position when numero is missing.
            String desc = UiHelpers.firstNonEmpty(n.optString("descripcion", ""), "Nota " + n.optInt("numero", i + 1));
            double val = n.optDouble("nota", 0.0);
            String tipo = n.optString("tipo", "");
            String fecha = n.optString("fecha", "");

            sb.append("• ").append(desc).append(":  ").append(UiHelpers.formatGrade(val));
            // The backend can send fecha as the text "null", so it is treated like an empty date.
            // The parenthesis is added only when tipo or a real date exists: tipo "Prueba" with a
            // date gives "(Prueba · date)", a date alone gives "(date)", and tipo alone gives
            // "(Prueba)".
            if (!tipo.isEmpty() || (!fecha.isEmpty() && !"null".equalsIgnoreCase(fecha))) {
                sb.append(" (").append(tipo);
                if (!fecha.isEmpty() && !"null".equalsIgnoreCase(fecha)) {
                    sb.append(tipo.isEmpty() ? "" : " · ").append(UiHelpers.formatDate(fecha));
                }
                sb.append(")");
            }
            sb.append("\n");
        }

        // trim removes the trailing newline left by the last bullet.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(sb.toString().trim())
                .setPositiveButton("Cerrar", null)
                .show();
    }

    /**
     * Converts evaluation rows into cards with the formatted date as badge; null entries are
     * skipped.
     */
    public static List<GenericCardItem> parseEvaluaciones(JSONArray rawList) {
        List<GenericCardItem> list = new ArrayList<>();
        if (rawList == null) {
            return list;
        }
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject row = rawList.optJSONObject(i);
            if (row == null) {
                continue;
            }
            GenericCardItem item = new GenericCardItem();
            item.title = UiHelpers.firstNonEmpty(row.optString("titulo", ""), "Evaluación");
            item.setBadgeStatus(UiHelpers.formatDate(row.optString("fecha", "")), "#1E3A8A", "#EFF6FF");
            // Subtitle reads "subject · type", with the type falling back to "Evaluación"; a
            // missing subject leaves the text starting with " · ".
            item.subtitle = UiHelpers.firstNonEmpty(row.optString("asignatura_nombre", ""), "") + " · " + UiHelpers.firstNonEmpty(row.optString("tipo", ""), "Evaluación");
            item.body = UiHelpers.firstNonEmpty(row.optString("descripcion", ""), "Sin descripción adicional.");
            String hora = UiHelpers.firstNonEmpty(row.optString("hora", ""));
            String profesor = UiHelpers.firstNonEmpty(row.optString("profesor_nombre", ""));
            // Each footer part appears only when its value is non-empty, so the footer can be
            // "Hora: 08:00 · Prof. X", "Prof. X", "Hora: 08:00 · " or empty.
            item.footer = (hora.isEmpty() ? "" : "Hora: " + hora + " · ") + (profesor.isEmpty() ? "" : "Prof. " + profesor);
            list.add(item);
        }
        return list;
    }

    /**
     * Expects an object keyed by Spanish weekday names, each holding blocks keyed by block number;
     * it yields one card per weekday that has blocks.
     */
    public static List<GenericCardItem> parseHorario(JSONObject schedule) {
        List<GenericCardItem> list = new ArrayList<>();
        if (schedule == null) {
            return list;
        }
        // Only Monday to Friday are read, in this fixed order; keys for other days are ignored.
        List<String> daysOfWeek = Arrays.asList("Lunes", "Martes", "Miércoles", "Jueves", "Viernes");
        for (String day : daysOfWeek) {
            JSONObject dayBlocks = schedule.optJSONObject(day);
            if (dayBlocks == null || dayBlocks.length() == 0) {
                continue;
            }

            GenericCardItem item = new GenericCardItem();
            item.title = day;
            // The badge count is the raw number of keys in the day object.
            item.setBadgeStatus(dayBlocks.length() + " bloques", "#1E3A8A", "#EFF6FF");

            StringBuilder summary = new StringBuilder();
            List<Integer> blockNumbers = new ArrayList<>();
            Iterator<String> keys = dayBlocks.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                try {
                    blockNumbers.add(Integer.parseInt(k));
                } catch (NumberFormatException e) {
                    // Non-numeric keys are skipped
                }
            }
            // Block keys are sorted as integers, so "10" comes after "9"; sorting the key strings
            // would put "10" before "2".
            Collections.sort(blockNumbers);

            for (int bNum : blockNumbers) {
                JSONObject b = dayBlocks.optJSONObject(String.valueOf(bNum));
                if (b == null) {
                    continue;
                }
                if (summary.length() > 0) {
                    summary.append("\n");
                }
                // A block without hora is labelled with its number, for example "Bloque 3".
                String hora = UiHelpers.firstNonEmpty(b.optString("hora", ""), "Bloque " + bNum);
                String asignatura = UiHelpers.firstNonEmpty(b.optString("asignatura", ""), "Asignatura");
                String profesor = UiHelpers.firstNonEmpty(b.optString("profesor", ""));
                summary.append(hora).append("  ").append(asignatura);
                if (!profesor.isEmpty()) {
                    summary.append(" (").append(profesor).append(")");
                }
            }
            item.body = summary.toString();
            list.add(item);
        }
        return list;
    }

    /**
     * Turns late-arrival rows into cards titled "date · arrival time"; null entries are skipped.
     */
    public static List<GenericCardItem> parseAtrasos(JSONArray rawList) {
        List<GenericCardItem> list = new ArrayList<>();
        if (rawList == null) {
            return list;
        }
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject row = rawList.optJSONObject(i);
            if (row == null) {
                continue;
            }
            GenericCardItem item = new GenericCardItem();
            item.title = UiHelpers.formatDate(row.optString("fecha", "")) + " · " + UiHelpers.firstNonEmpty(row.optString("hora_llegada", ""), "");
            int min = row.optInt("minutos_atraso", 0);
            // A positive minutos_atraso shows, for example, "12 min"; a missing or zero value
            // shows the word "Atraso".
            item.setBadgeStatus(min > 0 ? min + " min" : "Atraso", "#D97706", "#FFFBEB");
            item.body = UiHelpers.firstNonEmpty(row.optString("motivo", ""), "Registro de atraso escolar.");
            // A missing staff name is shown as "Inspectoría".
            item.footer = "Registrado por: " + UiHelpers.firstNonEmpty(row.optString("funcionario_nombre", ""), "Inspectoría");
            list.add(item);
        }
        return list;
    }

    /**
     * studentQuery is appended to the request URLs as-is, with no separator. Callers pass either an
     * empty string or a suffix that already starts with its own separator.
     */
    public static List<GenericCardItem> parseAnotaciones(Activity activity, JSONArray rawList, boolean apoderadoMode, String studentQuery, Runnable refreshCallback) {
        // A null array gives an empty list; each remaining row becomes one card, colored by
        // classification and optionally carrying a confirm action.
        List<GenericCardItem> list = new ArrayList<>();
        if (rawList == null) {
            return list;
        }
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject row = rawList.optJSONObject(i);
            if (row == null) {
                continue;
            }

            int anotacionId = row.optInt("id", 0);
            // The classification falls back to tipo and then "Observación"; the same text drives
            // the badge label and its color.
            String clasificacionText = UiHelpers.firstNonEmpty(row.optString("clasificacion", ""), row.optString("tipo", ""), "Observación");
            // The check is a case-insensitive substring, so "Positiva" and "POSITIVO" both count
            // as positive; anything else gets the red badge.
            boolean isPositive = clasificacionText.toLowerCase().contains("positiv");
            // The server may send the flag as 1 or as true, so both forms count as confirmed.
            boolean isConfirmed = row.optInt("apoderado_confirmado", 0) == 1 || row.optBoolean("apoderado_confirmado", false);

            GenericCardItem item = new GenericCardItem();
            item.title = UiHelpers.firstNonEmpty(row.optString("falta", ""), row.optString("falta_reglamento", ""), clasificacionText);
            
            if (isPositive) {
                item.setBadgeStatus(clasificacionText, "#059669", "#ECFDF5");
            } else {
                item.setBadgeStatus(clasificacionText, "#DC2626", "#FEF2F2");
            }
            
            item.subtitle = UiHelpers.formatDate(row.optString("fecha", "")) + " · " + UiHelpers.firstNonEmpty(row.optString("funcionario_nombre", ""), "Docente");
            
            // The body starts with the observation text, and the formative measure goes on a new
            // line only when present.
            StringBuilder body = new StringBuilder(UiHelpers.firstNonEmpty(row.optString("observacion", ""), ""));
            String medida = UiHelpers.firstNonEmpty(row.optString("medida_formativa", ""));
            if (!medida.isEmpty()) {
                body.append("\nMedida formativa: ").append(medida);
            }
            item.body = body.toString();

            if (isConfirmed) {
                String confirmedAt = UiHelpers.firstNonEmpty(row.optString("apoderado_confirmado_en", ""));
                item.footer = "✓ Toma de conocimiento confirmada" + (confirmedAt.isEmpty() ? "" : " (" + UiHelpers.formatDate(confirmedAt) + ")");
            } else {
                // The confirm button is offered only to guardians, and only for rows with a
                // positive id, since the id is part of the request path.
                if (apoderadoMode && anotacionId > 0) {
                    item.footer = "Pendiente de confirmación por apoderado.";
                    item.action1Label = "Confirmar toma de conocimiento";
                    item.action1Click = () -> {
                        String url = "/api/alumno/anotaciones/" + anotacionId + "/confirmar" + studentQuery;
                        ApiClient.getInstance(activity).postJson(url, new JSONObject(), (status, resp, err) -> {
                            // Only isFinishing is checked here before toasting and refreshing.
                            if (activity.isFinishing()) {
                                return;
                            }
                            // Any status of 400 or above counts as failure, and the server's error
                            // text is shown when one was returned.
                            if (status >= 400) {
                                UiHelpers.toast(activity, err == null ? "No se pudo confirmar." : err);
                                return;
                            }
                            UiHelpers.toast(activity, "Toma de conocimiento confirmada.");
                            // On success the caller's refresh reloads the list, so the card shows
                            // the confirmed footer instead of the button.
                            if (refreshCallback != null) {
                                refreshCallback.run();
                            }
                        });
                    };
                }
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Builds message cards whose badge and actions follow the read and confirmed flags; each flag
     * accepts 1 or true.
     */
    public static List<GenericCardItem> parseMensajes(Activity activity, JSONArray rawList, boolean apoderadoMode, String studentQuery, Runnable refreshCallback) {
        List<GenericCardItem> list = new ArrayList<>();
        if (rawList == null) {
            return list;
        }
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject row = rawList.optJSONObject(i);
            if (row == null) {
                continue;
            }

            int msgId = row.optInt("id", 0);
            boolean isRead = row.optInt("leido", 0) == 1 || row.optBoolean("leido", false);
            boolean isConfirmed = row.optInt("confirmado", 0) == 1 || row.optBoolean("confirmado", false);
            boolean requiresConfirmation = row.optInt("requiere_confirmacion", 0) == 1 || row.optBoolean("requiere_confirmacion", false);

            GenericCardItem item = new GenericCardItem();
            item.title = UiHelpers.firstNonEmpty(row.optString("titulo", ""), "Comunicado Oficial");
            
            // The badge priority is confirmed, then read, then new, so a message that is both read
            // and confirmed shows "Confirmado ✓".
            if (isConfirmed) {
                item.setBadgeStatus("Confirmado ✓", "#059669", "#ECFDF5");
            } else if (isRead) {
                item.setBadgeStatus("Leído", "#475569", "#F1F5F9");
            } else {
                item.setBadgeStatus("Nuevo", "#1E3A8A", "#EFF6FF");
            }

            item.subtitle = UiHelpers.firstNonEmpty(row.optString("emisor_nombre", ""), row.optString("remitente", ""), "Establecimiento") + " · " + UiHelpers.formatDate(row.optString("fecha", ""));
            item.body = UiHelpers.firstNonEmpty(row.optString("cuerpo", ""), row.optString("mensaje", ""), "");

            // Marking as read is offered in every mode whenever the message is unread and has a
            // positive id.
            if (!isRead && msgId > 0) {
                item.action1Label = "Marcar leído";
                item.action1Click = () -> {
                    String url = "/api/alumno/mensajes/" + msgId + "/leer" + studentQuery;
                    ApiClient.getInstance(activity).postJson(url, new JSONObject(), (status, resp, err) -> {
                        // A failed mark-read request shows no message; the list is refreshed only
                        // on a status below 400.
                        if (status < 400 && refreshCallback != null) {
                            refreshCallback.run();
                        }
                    });
                };
            }

            // Receipt confirmation needs all four conditions: guardian mode, a message that asks
            // for confirmation, not yet confirmed, and a positive id.
            if (apoderadoMode && requiresConfirmation && !isConfirmed && msgId > 0) {
                item.action2Label = "Confirmar recepción";
                item.action2Click = () -> {
                    String url = "/api/alumno/mensajes/" + msgId + "/confirmar" + studentQuery;
                    ApiClient.getInstance(activity).postJson(url, new JSONObject(), (status, resp, err) -> {
                        if (status >= 400) {
                            UiHelpers.toast(activity, err == null ? "No se pudo confirmar." : err);
                            return;
                        }
                        UiHelpers.toast(activity, "Recepción confirmada.");
                        if (refreshCallback != null) {
                            refreshCallback.run();
                        }
                    });
                };
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Fetches the student credential and shows it as a dialog built in code, with the QR image
     * above the text lines.
     */
    public static void showCredencialDialog(Activity activity, String studentQuery) {
        ApiClient.getInstance(activity).get("/api/alumno/credencial" + studentQuery, (status, body, err) -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // A missing body or missing data object is handled the same as an HTTP error.
            if (status >= 400 || body == null || body.optJSONObject("data") == null) {
                UiHelpers.toast(activity, err == null ? "No se pudo cargar la credencial." : err);
                return;
            }

            org.json.JSONObject cred = body.optJSONObject("data");
            android.widget.LinearLayout dialogLayout = new android.widget.LinearLayout(activity);
            dialogLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            // Sizes are given in dp and converted with screen density; at density 2.0 the padding
            // is 40 px and the QR square 360 px.
            int pad = (int) (activity.getResources().getDisplayMetrics().density * 20);
            dialogLayout.setPadding(pad, pad, pad, pad);
            dialogLayout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

            android.widget.ImageView imgQr = new android.widget.ImageView(activity);
            int qrSize = (int) (activity.getResources().getDisplayMetrics().density * 180);
            imgQr.setLayoutParams(new android.widget.LinearLayout.LayoutParams(qrSize, qrSize));
            
            String qrUrl = cred.optString("qr_url", "");
            // With no qr_url, the image view stays empty but keeps its square size in the layout.
            if (!qrUrl.isEmpty()) {
                Glide.with(activity).load(qrUrl).into(imgQr);
            }

            android.widget.TextView txtInfo = new android.widget.TextView(activity);
            txtInfo.setPadding(0, pad / 2, 0, 0);
            String info = cred.optString("colegio", "") + "\n" +
                    "Nombre: " + cred.optString("nombre", "") + "\n" +
                    "RUT: " + cred.optString("rut", "") + "\n" +
                    "Curso: " + cred.optString("curso", "") + " · Año " + cred.optString("anio", "");
            txtInfo.setText(info);

            dialogLayout.addView(imgQr);
            dialogLayout.addView(txtInfo);

            new AlertDialog.Builder(activity)
                    .setTitle("Credencial Digital Escolar")
                    .setView(dialogLayout)
                    .setPositiveButton("Cerrar", null)
                    .show();
        });
    }

    /**
     * Fetches the enrolment certificate, shows its fields as text, and adds a download button when
     * a URL is provided.
     */
    public static void showCertificadoDialog(Activity activity, String studentQuery) {
        ApiClient.getInstance(activity).get("/api/alumno/certificado-matricula" + studentQuery, (status, body, err) -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Error handling matches the credential dialog: HTTP errors and a missing data object
            // both end in a toast.
            if (status >= 400 || body == null || body.optJSONObject("data") == null) {
                UiHelpers.toast(activity, err == null ? "No se pudo obtener el certificado." : err);
                return;
            }

            org.json.JSONObject cert = body.optJSONObject("data");
            String textoMsg = "Colegio: " + cert.optString("colegio", "") + "\n" +
                    "RBD: " + cert.optString("rbd", "") + "\n" +
                    "Estudiante: " + cert.optString("nombre", "") + "\n" +
                    "RUT: " + cert.optString("rut", "") + "\n" +
                    "Curso: " + cert.optString("curso", "") + "\n" +
                    "Folio: " + cert.optString("folio_matricula", "") + "\n" +
                    "Código Verificación: " + cert.optString("codigo_verificacion", "");
            String urlDescarga = UiHelpers.firstNonEmpty(cert.optString("url_descarga", ""));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("Certificado de Alumno Regular")
                    .setMessage(textoMsg)
                    .setNegativeButton("Cerrar", null);

            // The positive button is added only for a non-empty url_descarga, so without one the
            // dialog has only "Cerrar".
            if (!urlDescarga.isEmpty()) {
                builder.setPositiveButton("Descargar / Ver", (d, w) -> {
                    FileOpenHelper.openPublicUrl(activity, urlDescarga);
                });
            }
            builder.show();
        });
    }
}
