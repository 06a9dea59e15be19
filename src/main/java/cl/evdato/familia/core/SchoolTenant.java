/*
 * Holds one school's settings as public fields with defaults. fromJson reads a central-server JSON
 * row, and toJson writes it back under the same keys, so a saved row can be read again by
 * fromJson. fromJson cleans values on the way in: the school URL is forced to https without
 * trailing slashes, relative logo and icon paths are joined to that URL, colours must be six-digit
 * hex or revert to defaults, and blank module codes are dropped.
 */
package cl.evdato.familia.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modelo de colegio entregado por el servidor central: identificación, dominio,
 * URL pública, branding y módulos activos.
 */
public class SchoolTenant {
    public String id = "";
    public String nombreColegio = "PortalEscolar";
    public String rbd = "";
    public String slogan = "";
    public String domain = "";
    public String url = "";
    public String logoUrl = "";
    public String iconUrl = "";
    public String colorPrimary = "#1E3A8A";
    public String colorSecondary = "#3B82F6";
    public String colorAccent = "#059669";
    public String roleHint = "";
    /**
     * Holds trimmed, non-blank codes in the order the server listed them.
     */
    public List<String> modulosActivos = new ArrayList<>();

    @NonNull
    public static SchoolTenant fromJson(@Nullable JSONObject row) {
        SchoolTenant tenant = new SchoolTenant();
        // A null row yields the defaults, not null.
        if (row == null) return tenant;
        tenant.id = row.optString("id", "");
        // Takes the first key whose value is neither blank nor the literal "null"; the last
        // argument is fixed, so the name is never empty.
        tenant.nombreColegio = firstNonBlank(
                row.optString("nombre_colegio", ""),
                row.optString("colegio", ""),
                row.optString("name", ""),
                "PortalEscolar");
        tenant.rbd = row.optString("rbd", "");
        tenant.slogan = row.optString("slogan", "");
        tenant.domain = row.optString("domain", "");
        // url is computed before the assets because it is their base; reordering these lines would
        // join assets to an empty base. A JSON null url reads as "null" and falls back to the domain.
        tenant.url = normalizeHttps(firstNonBlank(row.optString("url", "")), tenant.domain);
        tenant.logoUrl = normalizeHttpsAsset(row.optString("logo_url", ""), tenant.url);
        tenant.iconUrl = normalizeHttpsAsset(row.optString("icon_url", ""), tenant.url);
        tenant.colorPrimary = normalizeHex(row.optString("color_primary", ""), "#1E3A8A");
        tenant.colorSecondary = normalizeHex(row.optString("color_secondary", ""), "#3B82F6");
        tenant.colorAccent = normalizeHex(row.optString("color_accent", ""), "#059669");
        tenant.roleHint = row.optString("role_hint", "");
        // optJSONArray gives null when the key is missing or not an array, leaving the list empty.
        JSONArray modules = row.optJSONArray("modulos_activos");
        if (modules != null) {
            for (int i = 0; i < modules.length(); i++) {
                String code = modules.optString(i, "").trim();
                if (!code.isEmpty()) tenant.modulosActivos.add(code);
            }
        }
        return tenant;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject row = new JSONObject();
        try {
            row.put("id", id);
            row.put("nombre_colegio", nombreColegio);
            row.put("rbd", rbd);
            row.put("slogan", slogan);
            row.put("domain", domain);
            row.put("url", url);
            row.put("logo_url", logoUrl);
            row.put("icon_url", iconUrl);
            row.put("color_primary", colorPrimary);
            row.put("color_secondary", colorSecondary);
            row.put("color_accent", colorAccent);
            row.put("role_hint", roleHint);
            JSONArray modules = new JSONArray();
            for (String code : modulosActivos) modules.put(code);
            row.put("modulos_activos", modules);
        } catch (Exception ignored) {}
        return row;
    }

    @NonNull
    public static String normalizeHttps(String value, String fallbackDomain) {
        String url = value == null ? "" : value.trim();
        if (url.isEmpty() && fallbackDomain != null && !fallbackDomain.trim().isEmpty()) {
            url = "https://" + fallbackDomain.trim();
        }
        if (url.startsWith("http://")) url = "https://" + url.substring("http://".length());
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    @NonNull
    public static String normalizeHttpsAsset(String value, String baseUrl) {
        String asset = value == null ? "" : value.trim();
        // The literal "null" counts as empty, and an empty result means there is no asset.
        if (asset.isEmpty() || "null".equalsIgnoreCase(asset)) return "";
        if (asset.startsWith("http://")) return "https://" + asset.substring("http://".length());
        if (asset.startsWith("https://")) return asset;
        if (baseUrl != null && !baseUrl.isEmpty()) {
            if (!asset.startsWith("/")) asset = "/" + asset;
            return baseUrl + asset;
        }
        return asset;
    }

    @NonNull
    private static String normalizeHex(String value, String fallback) {
        if (value == null) return fallback;
        String hex = value.trim();
        // Letter case is kept: "1e3a8a" becomes "#1e3a8a", while the three-digit form "#FFF" falls
        // back.
        if (hex.matches("^#[0-9a-fA-F]{6}$")) return hex;
        if (hex.matches("^[0-9a-fA-F]{6}$")) return "#" + hex;
        return fallback;
    }

    @NonNull
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }
}
