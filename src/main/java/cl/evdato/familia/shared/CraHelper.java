/*
 * Adds cards to a caller's list for the student documents and library section. The first card
 * added is always the credential card, whose two actions open the credential and certificate
 * dialogs. Then comes one card for each current loan, then one for each available book. A book
 * card gets a request action only when both its count and its id are positive. That action posts
 * the book id, shows the server message and runs the caller's reload callback.
 */
package cl.evdato.familia.shared;

import android.app.Activity;

import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.UiHelpers;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CraHelper {

    private CraHelper() {
    }

    /**
     * studentQuery is passed to both dialogs and appended unchanged to the request path. The cards
     * are only appended; the list is never cleared. A null array skips its section.
     */
    public static void appendDocumentsAndCraCards(Activity activity,
                                                  String studentQuery,
                                                  JSONArray prestamos,
                                                  JSONArray disponibles,
                                                  List<GenericCardItem> cards,
                                                  Runnable reload) {
        GenericCardItem credencialCard = new GenericCardItem();
        credencialCard.title = "Credencial Escolar Digital";
        credencialCard.subtitle = "Código QR y RUT oficial del estudiante";
        credencialCard.action1Label = "Ver Credencial QR";
        credencialCard.action1Click = () -> StudentSectionHelper.showCredencialDialog(activity, studentQuery);

        credencialCard.action2Label = "Certificado Alumno Regular";
        credencialCard.action2Click = () -> StudentSectionHelper.showCertificadoDialog(activity, studentQuery);
        cards.add(credencialCard);

        if (prestamos != null && prestamos.length() > 0) {
            for (int i = 0; i < prestamos.length(); i++) {
                JSONObject loan = prestamos.optJSONObject(i);
                // Null elements of either array are skipped without adding a card.
                if (loan == null) continue;
                GenericCardItem card = new GenericCardItem();
                card.title = UiHelpers.firstNonEmpty(loan.optString("titulo", ""), "Libro CRA");
                card.setBadgeStatus(UiHelpers.firstNonEmpty(loan.optString("estado", ""), "Préstamo"), "#1E3A8A", "#EFF6FF");
                // Example: author "X" and publisher "Y" give "X · Y". With no author the fallback
                // here is empty, so the result is " · Y"; book cards use "Autor" as their fallback
                // instead.
                card.subtitle = UiHelpers.firstNonEmpty(loan.optString("autor", ""), "") +
                        (loan.optString("editorial", "").isEmpty() ? "" : " · " + loan.optString("editorial", ""));
                card.body = "Préstamo: " + UiHelpers.formatDate(loan.optString("fecha_prestamo", "")) +
                        " · Devolución estimada: " + UiHelpers.formatDate(loan.optString("fecha_devolucion_estimada", ""));
                cards.add(card);
            }
        }

        if (disponibles != null && disponibles.length() > 0) {
            for (int i = 0; i < disponibles.length(); i++) {
                JSONObject book = disponibles.optJSONObject(i);
                if (book == null) continue;
                // Both values are taken into effectively final locals so the click lambda below
                // can capture them.
                int libroId = book.optInt("id", 0);
                int disponibleCount = book.optInt("cantidad_disponible", 0);
                GenericCardItem card = new GenericCardItem();
                card.title = UiHelpers.firstNonEmpty(book.optString("titulo", ""), "Libro");
                // The badge shows the count even when it is zero, for example "0 disp.".
                card.setBadgeStatus(disponibleCount + " disp.", "#059669", "#ECFDF5");
                card.subtitle = UiHelpers.firstNonEmpty(book.optString("autor", ""), "Autor") +
                        (book.optString("editorial", "").isEmpty() ? "" : " · " + book.optString("editorial", ""));
                // Without stock or without a valid id, the card is still added but has no action.
                if (disponibleCount > 0 && libroId > 0) {
                    card.action1Label = "Solicitar en Biblioteca CRA";
                    card.action1Click = () -> {
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("libro_id", libroId);
                            ApiClient.getInstance(activity).postJson(
                                    "/api/alumno/solicitar-libro-cra" + studentQuery,
                                    payload,
                                    (status, body, error) -> {
                                        if (activity.isFinishing()) return;
                                        // Any status below 400 with a body counts as success,
                                        // without checking a success flag; when the body has no
                                        // message, the toast says "Libro solicitado.".
                                        if (status >= 400 || body == null) {
                                            UiHelpers.toast(activity, error == null ? "No se pudo solicitar el libro." : error);
                                            return;
                                        }
                                        UiHelpers.toast(activity, body.optString("message", "Libro solicitado."));
                                        if (reload != null) {
                                            reload.run();
                                        }
                                    });
                        } catch (Exception ignored) {
                        }
                    };
                }
                cards.add(card);
            }
        }
    }
}
