package cl.evdato.familia.shared;

import android.graphics.Color;

import cl.evdato.familia.core.UiHelpers;

/**
 * DTO universal para mostrar cualquier entidad como card.
 *
 * ── Uso mínimo (solo título) ──────────────────────────────────────────────
 *   GenericCardItem item = new GenericCardItem();
 *   item.title = "Título de la card";
 *
 * ── Uso completo ─────────────────────────────────────────────────────────
 *   GenericCardItem item = new GenericCardItem();
 *   item.title         = "Nombre";
 *   item.setBadgeStatus("Disponible", "#059669", "#D1FAE5");  // texto, fg, bg
 *   item.subtitle      = "Detalle secundario";
 *   item.body          = "Categoría: Familia";
 *   item.footer        = "Fecha expiración: 31-12-2025";
 *   item.action1Label  = "Editar";
 *   item.action1Click  = () -> { ... };
 *   item.action2Label  = "Vencimiento";
 *   item.action2Click  = () -> { ... };
 *   item.action3Label  = "Eliminar";
 *   item.action3Click  = () -> { ... };
 *   item.cardClick     = () -> { ... };   // clic en toda la card
 *
 * ── Campos no usados ─────────────────────────────────────────────────────
 *   El adaptador oculta automáticamente los elementos vacíos:
 *   badge si badgeText está vacío, subtitle/body/footer si son vacíos o null,
 *   y cada botón si su label está vacío o no tiene acción.
 *
 * ── Colores del badge ─────────────────────────────────────────────────────
 *   Puedes usar cualquier color hex via badgeTextColor / badgeBgColor.
 */
public class GenericCardItem {

    // ── Contenido de la card ──────────────────────────────────────────────────
    public String title    = "";   // Línea principal
    /**
     * Must stay non-null: the adapter calls isEmpty() on it directly.
     */
    public String badgeText = "";  // Texto del badge (vacío = oculto)
    public int    badgeTextColor = Color.parseColor("#1E3A8A"); // color del texto del badge
    public int    badgeBgColor   = Color.parseColor("#EFF6FF"); // color de fondo del badge
    public String subtitle = "";   // Segunda línea
    public String body     = "";   // Cuerpo
    public String footer   = "";   // Pie

    // ── Botones de acción (hasta 3, cada uno opcional) ────────────────────────
    public String action1Label = "";
    /**
     * A null Runnable hides its button even when the label is set. The same applies to buttons 2
     * and 3.
     */
    public Runnable action1Click;

    public String action2Label = "";
    public Runnable action2Click;

    public String action3Label = "";
    public Runnable action3Click;

    // ── Acción principal (clic en toda la card) ───────────────────────────────
    public Runnable cardClick;

    // ── Helpers de badge ──────────────────────────────────────────────────────

    /** Configura el badge con un mensaje de estado y dos colores hex. */
    public void setBadgeStatus(String message, String fgHex, String bgHex) {
        // The text is set before parsing, so it changes even if both colors fail.
        this.badgeText      = UiHelpers.firstNonEmpty(message);
        try {
            // Colors are assigned one at a time. A valid fgHex with a bad bgHex keeps the new text
            // color and the default background. Null or malformed hex ends in the catch.
            this.badgeTextColor = Color.parseColor(fgHex);
            this.badgeBgColor   = Color.parseColor(bgHex);
        } catch (Exception ignored) { /* mantener colores por defecto */ }
    }

    // ── Factories convenientes para patrones comunes ──────────────────────────

    /** Card informativa sin botones. */
    public static GenericCardItem infoBanner(String text, String body) {
        GenericCardItem item = new GenericCardItem();
        // No actions or cardClick are set, so the card has no buttons and is not clickable.
        item.title    = text;
        item.body     = body;
        return item;
    }
}
