package cl.evdato.familia.shared;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cl.evdato.familia.R;

import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * ══════════════════════════════════════════════════════════════════════════════
 * ADAPTADOR UNIVERSAL DE CARDS — GenericCardAdapter
 * ══════════════════════════════════════════════════════════════════════════════
 *
 * Renderiza GenericCardItem en el layout item_generic_card.
 *
 * Cómo usarlo en cualquier pestaña:
 * ┌─────────────────────────────────────────────────────────────────────────┐
 * │  GenericCardAdapter adapter = new GenericCardAdapter(items);            │
 * │  rv.setAdapter(adapter);                                                │
 * │  tvEmpty.setVisibility(items.isEmpty() ? VISIBLE : GONE);              │
 * └─────────────────────────────────────────────────────────────────────────┘
 *
 * Botones:
 *   - Hasta 3 botones por card (action1/2/3)
 *   - Cada botón es independiente: se oculta si su label está vacío o no tiene acción
 *   - Se agrega un listener custom (Runnable) por botón
 *
 * Colores:
 *   - El badge usa badgeTextColor como color de texto y badgeBgColor como fondo
 */
public class GenericCardAdapter extends RecyclerView.Adapter<GenericCardAdapter.VH> {

    /**
     * The list is kept by reference, not copied. After changing it, the caller must notify the
     * adapter, because the count and binding read it live.
     */
    private final List<GenericCardItem> items;

    /**
     * Crea el adaptador con la lista de items a mostrar.
     *
     * @param items lista de objetos GenericCardItem; puede estar vacía
     */
    public GenericCardAdapter(List<GenericCardItem> items) {
        this.items = items;
    }

    // ── ViewHolder ────────────────────────────────────────────────────────────

    static class VH extends RecyclerView.ViewHolder {
        TextView         title, badge, subtitle, body, footer;
        LinearLayout     actionsRow;
        MaterialButton   btn1, btn2, btn3;

        VH(@NonNull View v) {
            super(v);
            title      = v.findViewById(R.id.tvCardTitle);
            badge      = v.findViewById(R.id.tvCardBadge);
            subtitle   = v.findViewById(R.id.tvCardSubtitle);
            body       = v.findViewById(R.id.tvCardBody);
            footer     = v.findViewById(R.id.tvCardFooter);
            actionsRow = v.findViewById(R.id.llCardActions);
            btn1       = v.findViewById(R.id.btnCard1);
            btn2       = v.findViewById(R.id.btnCard2);
            btn3       = v.findViewById(R.id.btnCard3);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_generic_card, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        // Holders are recycled, so every branch below must set visibility, text and listeners both
        // ways. Anything left unset shows the previous card's state.
        GenericCardItem item = items.get(position);

        // Título
        h.title.setText(item.title);

        // Badge (oculto si no hay texto)
        if (!item.badgeText.isEmpty()) {
            // The badge hides only on an exactly empty string. Unlike the other text fields,
            // whitespace-only text still shows it.
            h.badge.setText(item.badgeText);
            h.badge.setTextColor(item.badgeTextColor);
            // The tint recolors the layout's existing background instead of replacing it.
            h.badge.setBackgroundTintList(
                    ColorStateList.valueOf(item.badgeBgColor));
            h.badge.setVisibility(View.VISIBLE);
        } else {
            h.badge.setVisibility(View.GONE);
        }

        // Subtítulo, cuerpo, pie (ocultos si están vacíos)
        bindOptionalText(h.subtitle, item.subtitle);
        bindOptionalText(h.body,     item.body);
        bindOptionalText(h.footer,   item.footer);

        // Botones de acción
        boolean anyBtn = bindAction(h.btn1, item.action1Label, item.action1Click);
        // The non-short-circuit |= keeps btn2 and btn3 always bound. With ||, a visible btn1 would
        // skip them and leave recycled buttons stale.
        anyBtn |= bindAction(h.btn2, item.action2Label, item.action2Click);
        anyBtn |= bindAction(h.btn3, item.action3Label, item.action3Click);
        // The row hides only when all three buttons are hidden.
        h.actionsRow.setVisibility(anyBtn ? View.VISIBLE : View.GONE);

        // Click en toda la card (si se ha configurado)
        h.itemView.setOnClickListener(item.cardClick != null
                ? v -> item.cardClick.run() : null);
        // Setting a listener turns clickable on, but passing null does not turn it off, so it is
        // reset here explicitly.
        h.itemView.setClickable(item.cardClick != null);
    }

    /**
     * Muestra u oculta un {@link TextView} según si el texto tiene contenido.
     *
     * @param v    el TextView a configurar
     * @param text el texto a mostrar; si es nulo, vacío o en blanco se oculta
     */
    private void bindOptionalText(TextView v, String text) {
        // The check is trimmed, so "   " hides the view just like null or "". Text is set only
        // when the view is shown.
        if (text == null || text.trim().isEmpty()) {
            v.setVisibility(View.GONE);
        } else {
            v.setText(text);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configura un botón: lo hace visible y le asigna un listener si hay etiqueta y callback;
     * en caso contrario lo oculta y quita el listener.
     *
     * @param btn   el botón a configurar
     * @param label texto del botón; si es nulo/vacío el botón se oculta
     * @param click acción a ejecutar al hacer clic; si es null el botón se oculta
     * @return {@code true} si el botón fue mostrado, {@code false} si fue ocultado
     */
    private boolean bindAction(MaterialButton btn, String label, Runnable click) {
        if (label == null || label.trim().isEmpty() || click == null) {
            btn.setVisibility(View.GONE);
            // Clears the old callback so a recycled button cannot fire the previous item's action.
            btn.setOnClickListener(null);
            return false;
        }
        btn.setText(label);
        btn.setOnClickListener(v -> click.run());
        btn.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Devuelve el número total de items en la lista.
     */
    @Override
    public int getItemCount() { return items.size(); }
}
