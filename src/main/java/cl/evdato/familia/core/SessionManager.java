/*
 * Persists the session state of the app in one private SharedPreferences file: the chosen school
 * tenant and the user profile, both as JSON text, plus a cached school directory, the last RUT,
 * the selected pupil id and the FCM token. Every write uses apply(), so it is written to disk
 * asynchronously. saveProfile reads the stored tenant back and merges the profile's branding and
 * module list into it, so the tenant must be saved before the profile for that branding to be
 * kept. resolvePortalRole and isModuleEnabled then read these stored values to decide which portal
 * and modules the user gets.
 */
package cl.evdato.familia.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SessionManager.java
 *
 * Gestiona tenant seleccionado (colegio) y perfil en SharedPreferences.
 */
public class SessionManager {

    /** Directorio central. */
    public static final String CENTRAL_URL = "https://www.school-directory.example";

    /**
     * Changing this file name starts every install from an empty session, because all keys below
     * live in this file.
     */
    private static final String PREFS_NAME = "evdato_session_v2";
    private static final String KEY_TENANT_JSON = "tenant_json";
    private static final String KEY_PROFILE_JSON = "profile_json";
    private static final String KEY_DIRECTORY_JSON = "directory_json";
    private static final String KEY_LAST_RUT = "last_rut";
    private static final String KEY_SELECTED_PUPILO_ID = "selected_pupilo_id";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    public static final String PORTAL_APODERADO = "APODERADO";
    public static final String PORTAL_ESTUDIANTE = "ESTUDIANTE";
    public static final String PORTAL_CHECK_DOCENTE = "CHECK_DOCENTE";
    public static final String PORTAL_DOCENTE = "DOCENTE";
    public static final String PORTAL_BLOCKED_WEB_ONLY = "BLOCKED_WEB_ONLY";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // The application context is used, so the manager keeps no reference to the Context it was
        // given.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── Tenant ─────────────────────────────────────────────────────────────────

    public void saveTenant(SchoolTenant tenant) {
        // A null tenant leaves the stored one untouched rather than clearing it.
        if (tenant == null) return;
        prefs.edit().putString(KEY_TENANT_JSON, tenant.toJson().toString()).apply();
    }

    public SchoolTenant getTenant() {
        String json = prefs.getString(KEY_TENANT_JSON, "");
        // Both a missing key and JSON that fails to parse give null, so callers cannot tell the
        // two cases apart.
        if (json == null || json.isEmpty()) return null;
        try {
            return SchoolTenant.fromJson(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    /** Base URL del tenant activo. */
    public String getBaseUrl() {
        SchoolTenant t = getTenant();
        // An empty string, not null, means there is no usable tenant.
        if (t == null || t.url.isEmpty()) return "";
        return t.url;
    }

    // ── Perfil ─────────────────────────────────────────────────────────────────

    public void saveProfile(JSONObject profile) {
        if (profile == null) return;
        // The raw profile is stored first, even when no tenant exists and the branding below is
        // skipped.
        prefs.edit().putString(KEY_PROFILE_JSON, profile.toString()).apply();

        // Enriquecer tenant con branding del perfil
        SchoolTenant tenant = getTenant();
        // Without a saved tenant the branding fields of the profile are dropped. Any empty field
        // keeps the tenant's current value.
        if (tenant != null) {
            String pc = profile.optString("color_primary", "");
            String sc = profile.optString("color_secondary", "");
            String ac = profile.optString("color_accent", "");
            String logo = profile.optString("colegio_logo_url", "");
            String nombre = profile.optString("colegio", "");
            if (!pc.isEmpty()) tenant.colorPrimary = pc;
            if (!sc.isEmpty()) tenant.colorSecondary = sc;
            if (!ac.isEmpty()) tenant.colorAccent = ac;
            if (!logo.isEmpty()) tenant.logoUrl = SchoolTenant.normalizeHttpsAsset(logo, tenant.url);
            if (!nombre.isEmpty()) tenant.nombreColegio = nombre;

            // The module list is replaced only when the key is present. An empty array clears it,
            // and an empty list means every module counts as enabled.
            JSONArray mods = profile.optJSONArray("modulos_activos");
            if (mods != null) {
                tenant.modulosActivos.clear();
                for (int i = 0; i < mods.length(); i++) {
                    String m = mods.optString(i, "").trim();
                    if (!m.isEmpty()) tenant.modulosActivos.add(m);
                }
            }
            // The merged tenant is written back under the tenant key, overwriting the copy that
            // was read.
            saveTenant(tenant);
        }
    }

    public JSONObject getProfile() {
        String json = prefs.getString(KEY_PROFILE_JSON, "");
        if (json == null || json.isEmpty()) return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** Resuelve el portal según campos del perfil. */
    public String resolvePortalRole() {
        JSONObject p = getProfile();
        // With no profile stored, the user gets the web-only portal.
        if (p == null) return PORTAL_BLOCKED_WEB_ONLY;

        // The type is matched after trimming and lowercasing, so "Guardian " also selects the
        // guardian portal.
        String type = p.optString("type", "").trim().toLowerCase();
        if ("guardian".equals(type)) return PORTAL_APODERADO;
        if ("student".equals(type)) return PORTAL_ESTUDIANTE;

        // Gate staff are blocked before any teacher flags are checked.
        boolean isPorteria = p.optBoolean("is_porteria", false);
        if (isPorteria) return PORTAL_BLOCKED_WEB_ONLY;

        boolean isPie = p.optBoolean("is_pie", false)
                || p.optBoolean("is_coordinador_pie", false)
                || p.optBoolean("is_pie_clinico", false);
        boolean isProfesorJefe = p.optBoolean("is_profesor_jefe", false);
        boolean isDocente = p.optBoolean("is_docente", false);

        // Example: is_pie true, is_profesor_jefe false and is_docente true gives CHECK_DOCENTE,
        // because this test runs before the teacher test.
        if (isPie && !isProfesorJefe) return PORTAL_CHECK_DOCENTE;
        if (isDocente || isProfesorJefe || "staff".equals(type)) return PORTAL_DOCENTE;

        return PORTAL_BLOCKED_WEB_ONLY;
    }

    /** Módulo activo si la lista de módulos está vacía o no hay tenant. */
    public boolean isModuleEnabled(String moduleId) {
        // A null or empty module id counts as enabled.
        if (moduleId == null || moduleId.isEmpty()) return true;
        SchoolTenant tenant = getTenant();
        if (tenant == null || tenant.modulosActivos.isEmpty()) return true;
        return tenant.modulosActivos.contains(moduleId);
    }

    public boolean areAnyModulesEnabled(String... moduleIds) {
        for (String id : moduleIds) {
            // This returns true at the first enabled id. With no ids passed it returns false.
            if (isModuleEnabled(id)) return true;
        }
        return false;
    }

    // ── Directorio central (caché) ─────────────────────────────────────────────

    public void saveDirectoryCache(JSONArray array) {
        if (array == null) return;
        prefs.edit().putString(KEY_DIRECTORY_JSON, array.toString()).apply();
    }

    public List<SchoolTenant> getCachedDirectory() {
        List<SchoolTenant> list = new ArrayList<>();
        String json = prefs.getString(KEY_DIRECTORY_JSON, "");
        // If the array cannot be parsed the list is empty. If a later entry throws, the tenants
        // read before it are still returned.
        if (json == null || json.isEmpty()) return list;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(SchoolTenant.fromJson(o));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    // ── RUT / sesión ───────────────────────────────────────────────────────────

    public void saveLastRut(String rut) {
        // A null RUT is stored as an empty string.
        prefs.edit().putString(KEY_LAST_RUT, rut != null ? rut.trim() : "").apply();
    }

    public String getLastRut() {
        return prefs.getString(KEY_LAST_RUT, "");
    }

    public void setSelectedPupiloId(int id) {
        prefs.edit().putInt(KEY_SELECTED_PUPILO_ID, id).apply();
    }

    public int getSelectedPupiloId() {
        // 0 means no pupil has been selected.
        return prefs.getInt(KEY_SELECTED_PUPILO_ID, 0);
    }

    public void saveFcmToken(String token) {
        prefs.edit().putString(KEY_FCM_TOKEN, token != null ? token.trim() : "").apply();
    }

    public String getFcmToken() {
        return prefs.getString(KEY_FCM_TOKEN, "");
    }

    /**
     * Only the profile and pupil selection are removed. The tenant, last RUT, directory cache and
     * FCM token stay.
     */
    public void clearAuthOnly() {
        prefs.edit()
                .remove(KEY_PROFILE_JSON)
                .remove(KEY_SELECTED_PUPILO_ID)
                .apply();
        // Tenant y último RUT se mantienen
    }
}
