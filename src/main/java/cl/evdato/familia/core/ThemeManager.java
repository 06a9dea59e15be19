/*
 * Turns the tenant's hex colour strings into colour ints, falling back to fixed defaults, and
 * paints the status bar, header, toolbar, bottom navigation, buttons and logo with them. Every
 * method is static and returns early, or skips the view, when a view is null. A null tenant gets
 * the default colours and logo.
 */
package cl.evdato.familia.core;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import cl.evdato.familia.R;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

/**
 * ThemeManager.java
 *
 * Aplica colores y logo desde SchoolTenant sobre toolbar, botones y navegación.
 */
public final class ThemeManager {

    private ThemeManager() {}

    public static int parsePrimaryColor(SchoolTenant tenant) {
        // A null tenant, or a blank or unparseable colour, gives the default.
        return parseHexColor(tenant != null ? tenant.colorPrimary : null, "#1E3A8A");
    }

    public static int parseSecondaryColor(SchoolTenant tenant) {
        return parseHexColor(tenant != null ? tenant.colorSecondary : null, "#3B82F6");
    }

    public static int parseAccentColor(SchoolTenant tenant) {
        return parseHexColor(tenant != null ? tenant.colorAccent : null, "#059669");
    }

    /**
     * Color.parseColor throws IllegalArgumentException on bad input. It is caught, so the fallback
     * is parsed instead, and the fallback must therefore be a valid colour.
     */
    public static int parseHexColor(String hex, String fallback) {
        try {
            if (hex != null && !hex.trim().isEmpty()) {
                return Color.parseColor(hex.trim());
            }
        } catch (Exception ignored) {}
        return Color.parseColor(fallback);
    }

    /**
     * Each RGB channel is scaled and rounded while alpha is kept. For example, red 200 with factor
     * 0.85 becomes 170.
     */
    public static int darken(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.max(0, Math.round(Color.red(color) * factor));
        int g = Math.max(0, Math.round(Color.green(color) * factor));
        int b = Math.max(0, Math.round(Color.blue(color) * factor));
        return Color.argb(a, r, g, b);
    }

    /** Status bar + fondo de cabecera (toolbar o placeholder tematizado). */
    public static void applyStatusBarAndHeader(Activity activity, View header, SchoolTenant tenant) {
        int primary = parsePrimaryColor(tenant);
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                // The status bar is set to 85% of the primary colour so it sits a shade darker
                // than the header.
                window.setStatusBarColor(darken(primary, 0.85f));
            }
        }
        if (header != null) {
            header.setBackgroundColor(primary);
        }
    }

    /** Ítem seleccionado en BottomNavigationView con color primario del colegio. */
    public static void applyBottomNavTint(BottomNavigationView nav, SchoolTenant tenant) {
        if (nav == null) return;
        int primary = parsePrimaryColor(tenant);
        int normal = Color.parseColor("#64748B");
        // The checked state must come first, because the empty state set matches every item and
        // would win if listed earlier.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{primary, normal}
        );
        nav.setItemIconTintList(csl);
        nav.setItemTextColor(csl);
    }

    /** Aplica color al fondo sólido de un MaterialButton. */
    public static void tintButton(MaterialButton button, int color) {
        if (button == null) return;
        button.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /** Carga el logo del colegio con Glide (fitCenter), sin tintar la imagen. */
    public static void loadSchoolLogo(ImageView imageView, SchoolTenant tenant) {
        if (imageView == null) return;

        String logoUrl = tenant != null ? tenant.logoUrl : "";
        // A URL containing the text "null" is treated like a missing logo and shows the bundled
        // drawable.
        if (logoUrl == null || logoUrl.isEmpty() || logoUrl.contains("null")) {
            imageView.setImageResource(R.drawable.ic_evdato_logo);
            return;
        }
        
        // The same bundled logo is shown while loading and if loading fails.
        Glide.with(imageView.getContext())
                .load(logoUrl)
                .placeholder(R.drawable.ic_evdato_logo)
                .error(R.drawable.ic_evdato_logo)
                .fitCenter() // Mantiene el ratio original sin recortar
                .into(imageView);
    }

    /** Toolbar con el color primario del colegio. */
    public static void styleToolbar(Toolbar toolbar, SchoolTenant tenant) {
        if (toolbar == null) return;
        toolbar.setBackgroundColor(parsePrimaryColor(tenant));
    }
}
