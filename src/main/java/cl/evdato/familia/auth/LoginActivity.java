/*
 * Runs the sign-in screen: it finds the school for a typed RUT or email, posts the credentials to
 * that school, and hands the stored profile to RoleRouter. The school list is loaded from the
 * session cache and then refreshed in the background from the central server, and a previously
 * saved school is applied at start. On submit, onLoginClicked checks the fields. If no school is
 * set, resolveSchoolByIdentifier(true) runs first; a single match goes on to performLogin, and
 * several matches open a picker that logs in after a choice. Every school choice passes through
 * applySelectedSchool, which also persists it.
 */
package cl.evdato.familia.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.evdato.familia.R;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.ActivityLoginBinding;
import cl.evdato.familia.push.PushRegistrar;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login por RUT/correo: el directorio se carga desde caché y el colegio se detecta solo;
 * la selección manual es fallback. Login real siempre en {@code {url_colegio}/api/auth/login-rut}.
 */
public class LoginActivity extends AppCompatActivity {

    private ActivityLoginBinding binding;
    private ApiClient api;
    private SessionManager session;
    /**
     * Full directory that the manual picker receives as its source; filled from the cache in
     * onCreate and replaced wholesale when the central fetch succeeds.
     */
    private final List<SchoolTenant> allSchools = new ArrayList<>();
    /**
     * Stays null until a school is applied; performLogin refuses to send unless this is non-null
     * with a non-empty url.
     */
    private SchoolTenant selectedSchool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        api = ApiClient.getInstance(this);
        session = api.getSession();

        binding.tvLoginVersion.setText("EscuelaNet Móvil v2.0.0 · Roles exclusivos: Apoderado, Estudiante y Docente");

        // Prefills the RUT that saveLastRut stored after the last credential post the server
        // accepted.
        String lastRut = session.getLastRut();
        if (!lastRut.isEmpty()) {
            binding.etLoginRut.setText(lastRut);
        }

        // Cargar caché local y refrescar directorio desde panel central
        allSchools.addAll(session.getCachedDirectory());

        // A saved tenant with an empty url is treated as no selection, so login will trigger
        // detection first.
        SchoolTenant saved = session.getTenant();
        if (saved != null && !saved.url.isEmpty()) {
            applySelectedSchool(saved, "");
        }

        binding.cardSelectedSchool.setOnClickListener(v -> showSchoolPickerDialog(allSchools, "Selecciona tu establecimiento"));
        binding.btnDetectSchool.setOnClickListener(v -> resolveSchoolByIdentifier(false));
        binding.btnLoginSubmit.setOnClickListener(v -> onLoginClicked());

        // Asked on every creation of this screen; whether a prompt appears is decided inside
        // PushRegistrar.
        PushRegistrar.requestPermissionIfNeeded(this);

        // Runs after the cache was loaded, so the picker works offline with cached data until this
        // answer arrives.
        fetchSchoolsDirectory();
    }

    /**
     * Any failure, or an answer without a "schools" array, leaves the current list untouched. On
     * success the raw array is cached before parsing, and null entries are skipped.
     */
    private void fetchSchoolsDirectory() {
        api.getCentral("/api/public/schools-directory", (code, json, err) -> {
            if (isFinishing() || isDestroyed() || code >= 400 || json == null) return;
            JSONArray arr = json.optJSONArray("schools");
            if (arr == null) return;
            session.saveDirectoryCache(arr);
            allSchools.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    allSchools.add(SchoolTenant.fromJson(o));
                }
            }
            // Re-applies the refreshed record matching the current school by domain
            // (case-insensitive) or id, so updated branding shows. The first match wins, and the
            // empty hint hides the role badge.
            if (selectedSchool != null) {
                for (SchoolTenant t : allSchools) {
                    if (t.domain.equalsIgnoreCase(selectedSchool.domain) || t.id.equals(selectedSchool.id)) {
                        applySelectedSchool(t, "");
                        return;
                    }
                }
            }
        });
    }

    /**
     * Sets the shared selection, saves it to the session, then fills the header, the picker card,
     * the role badge and the tenant colors and logo.
     */
    private void applySelectedSchool(SchoolTenant tenant, String roleHint) {
        selectedSchool = tenant;
        session.saveTenant(tenant);

        binding.tvLoginSchoolName.setText(tenant.nombreColegio);
        binding.tvLoginSchoolSubtitle.setText(
                !tenant.slogan.isEmpty() ? tenant.slogan : getString(R.string.login_subtitle));
        binding.tvPickerTitle.setText(tenant.nombreColegio);
        // With rbd "123" the line reads "RBD 123 · " followed by the domain; with an empty rbd it
        // is only the domain.
        String domainLine = !tenant.rbd.isEmpty()
                ? "RBD " + tenant.rbd + " · " + tenant.domain
                : tenant.domain;
        binding.tvPickerDomain.setText(domainLine);

        // A null or empty hint hides the badge instead of showing an empty label.
        if (roleHint != null && !roleHint.isEmpty()) {
            binding.tvRoleHintBadge.setText("Perfil detectado: " + roleHint);
            binding.tvRoleHintBadge.setVisibility(View.VISIBLE);
        } else {
            binding.tvRoleHintBadge.setVisibility(View.GONE);
        }

        ThemeManager.applyStatusBarAndHeader(this, binding.loginHeader, tenant);
        // The parsed primary color tints only the submit button; the header and status bar are
        // themed by the call above.
        int primary = ThemeManager.parsePrimaryColor(tenant);
        ThemeManager.tintButton(binding.btnLoginSubmit, primary);
        ThemeManager.loadSchoolLogo(binding.ivLoginLogo, tenant);
    }

    /**
     * Detección automática: POST {@code /api/public/resolve-rut} en el panel central.
     * Pre-selecciona colegio; si hay varios matches, abre picker filtrado.
     */
    private void resolveSchoolByIdentifier(boolean thenLogin) {
        // Uses the trimmed field text. thenLogin decides whether a single automatic match
        // continues straight into performLogin.
        String identifier = textOf(binding.etLoginRut);
        if (identifier.isEmpty()) {
            showError("Ingresa primero tu RUT o correo institucional.");
            return;
        }
        hideError();
        // Disables both action buttons until the callback answers, so the detection request cannot
        // be sent twice.
        setLoading(true);
        try {
            JSONObject body = new JSONObject();
            body.put("identifier", identifier);
            api.postCentralJson("/api/public/resolve-rut", body, (code, json, err) -> {
                if (isFinishing() || isDestroyed()) return;
                setLoading(false);
                // A reply with "success" missing or false counts as a failure just like an HTTP
                // error; the client's error text is preferred over the generic one.
                if (code >= 400 || json == null || !json.optBoolean("success", false)) {
                    showError(err != null ? err : "No fue posible consultar el directorio escolar.");
                    return;
                }
                JSONArray matches = json.optJSONArray("matches");
                List<SchoolTenant> hits = new ArrayList<>();
                if (matches != null) {
                    for (int i = 0; i < matches.length(); i++) {
                        JSONObject o = matches.optJSONObject(i);
                        if (o != null) {
                            hits.add(SchoolTenant.fromJson(o));
                        }
                    }
                }
                // Zero matches fall back to the full directory without thenLogin, so the user has
                // to press login again after choosing.
                if (hits.isEmpty()) {
                    showError("No encontramos ese RUT/correo automáticamente. Elige tu colegio arriba.");
                    showSchoolPickerDialog(allSchools, "Elige tu colegio manualmente");
                } else if (hits.size() == 1) {
                    SchoolTenant only = hits.get(0);
                    applySelectedSchool(only, only.roleHint);
                    UiHelpers.toast(this, "Colegio detectado: " + only.nombreColegio);
                    if (thenLogin) {
                        performLogin();
                    }
                } else {
                    // Several matches restrict the picker to those hits and pass thenLogin on, so
                    // picking one can log in directly.
                    showSchoolPickerDialog(hits, "Encontramos más de un establecimiento", thenLogin);
                }
            });
        } catch (Exception e) {
            // Reached if building the JSON body throws; the request was never sent, so loading is
            // reset here.
            setLoading(false);
            showError("Error interno preparando detección.");
        }
    }

    private void onLoginClicked() {
        hideError();
        String rut = textOf(binding.etLoginRut);
        String pass = textOf(binding.etLoginPassword);

        if (rut.isEmpty()) {
            showError("Ingresa tu RUT o correo institucional.");
            return;
        }
        if (pass.isEmpty()) {
            showError("Ingresa tu contraseña.");
            return;
        }
        // Without a usable school, detection runs first with thenLogin true; the password is
        // re-read later by performLogin.
        if (selectedSchool == null || selectedSchool.url.isEmpty()) {
            resolveSchoolByIdentifier(true);
            return;
        }
        performLogin();
    }

    /**
     * POST {@code {url_colegio}/api/auth/login-rut}.
     * Tras éxito: {@code GET /api/auth/perfil-activo} para hidratar perfil y navegar por rol.
     */
    private void performLogin() {
        // The fields are read again here, so text edited while detection ran is what gets sent.
        String rut = textOf(binding.etLoginRut);
        String pass = textOf(binding.etLoginPassword);

        if (selectedSchool == null || selectedSchool.url.isEmpty()) {
            showError("Selecciona tu establecimiento primero.");
            return;
        }

        setLoading(true);
        session.saveTenant(selectedSchool);
        // All stored cookies are dropped before posting, so none from an earlier session travel
        // with the new login.
        api.getCookieJar().clearAll();

        try {
            JSONObject body = new JSONObject();
            body.put("rut", rut);
            body.put("password", pass);

            // On rejection loading is reset here. On success loading stays on until the profile
            // request answers.
            api.postJson("/api/auth/login-rut", body, (code, json, err) -> {
                if (isFinishing() || isDestroyed()) return;
                if (code >= 400 || json == null) {
                    setLoading(false);
                    showError(err != null ? err : "Credenciales incorrectas.");
                    return;
                }

                // The RUT is remembered only after the credential post was accepted, not after the
                // profile check.
                session.saveLastRut(rut);
                api.get("/api/auth/perfil-activo", (pcode, pj, perr) -> {
                    if (isFinishing() || isDestroyed()) return;
                    setLoading(false);
                    if (pcode >= 400 || pj == null || !pj.optBoolean("success", false)) {
                        showError(perr != null ? perr : "No se pudo validar tu perfil institucional.");
                        return;
                    }
                    JSONObject u = pj.optJSONObject("user");
                    if (u == null) {
                        showError("Respuesta de perfil inválida.");
                        return;
                    }
                    // The profile must be saved before routing, because RoleRouter reads the role
                    // key back from the session.
                    session.saveProfile(u);
                    RoleRouter.routeAuthenticatedUser(this, getIntent(), new RoleRouter.RouteCallback() {
                        @Override
                        public void onBlockedWebOnly(String baseUrl) {
                            // Passes no dismiss action, so after the dialog the user stays on this
                            // screen.
                            RoleRouter.showWebOnlyDialog(LoginActivity.this, baseUrl, null);
                        }

                        @Override
                        public void onError(String message) {
                            showError(message);
                        }
                    });
                });
            });
        } catch (Exception e) {
            // Reached if building the login body throws before any request is made.
            setLoading(false);
            showError("Error de solicitud de ingreso.");
        }
    }

    /* ---- School picker ---- */

    private void showSchoolPickerDialog(List<SchoolTenant> source, String title) {
        // Picking from this overload only applies the school; it never starts a login.
        showSchoolPickerDialog(source, title, false);
    }

    private void showSchoolPickerDialog(List<SchoolTenant> source, String title, boolean thenLogin) {
        // With an empty source no dialog opens: a directory fetch is started and the user must tap
        // again once it has loaded.
        if (source.isEmpty()) {
            UiHelpers.toast(this, "Cargando directorio de colegios...");
            fetchSchoolsDirectory();
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_school_picker, null);
        TextView tvTitle = view.findViewById(R.id.tvDialogSchoolTitle);
        EditText etSearch = view.findViewById(R.id.etSearchSchool);
        RecyclerView rv = view.findViewById(R.id.rvSchools);
        TextView tvEmpty = view.findViewById(R.id.tvSchoolsEmpty);

        tvTitle.setText(title);
        // Working copy owned by the adapter; the search watcher refills it in place, while source
        // stays unchanged so clearing the search restores every entry.
        List<SchoolTenant> filtered = new ArrayList<>(source);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // A pick closes the sheet, applies the school with its role hint, and logs in only when
        // thenLogin was set.
        SchoolAdapter adapter = new SchoolAdapter(filtered, school -> {
            dialog.dismiss();
            applySelectedSchool(school, school.roleHint);
            if (thenLogin) {
                performLogin();
            }
        });
        rv.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                // Matches trimmed, lowercased input as a substring of name, domain or rbd. For
                // example, " Liceo " becomes "liceo" and matches a school named "Liceo Norte".
                String f = s.toString().trim().toLowerCase(Locale.ROOT);
                filtered.clear();
                for (SchoolTenant t : source) {
                    if (f.isEmpty()
                            || t.nombreColegio.toLowerCase(Locale.ROOT).contains(f)
                            || t.domain.toLowerCase(Locale.ROOT).contains(f)
                            || t.rbd.toLowerCase(Locale.ROOT).contains(f)) {
                        filtered.add(t);
                    }
                }
                // A full refresh is needed because the list was rebuilt in place, not edited item
                // by item.
                adapter.notifyDataSetChanged();
                tvEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /* ---- Helpers ---- */

    private void setLoading(boolean loading) {
        // Only the submit and detect buttons are disabled; the school card stays clickable while
        // loading.
        binding.pbLogin.setVisibility(loading ? View.VISIBLE : View.GONE);
        binding.btnLoginSubmit.setEnabled(!loading);
        binding.btnDetectSchool.setEnabled(!loading);
    }

    private void showError(String msg) {
        binding.tvLoginError.setText(msg);
        binding.tvLoginError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        binding.tvLoginError.setVisibility(View.GONE);
    }

    /**
     * Returns "" when the field has no text, so callers can test isEmpty without a null check.
     */
    private static String textOf(EditText e) {
        return e.getText() != null ? e.getText().toString().trim() : "";
    }

    /** Adaptador popup colegios. */
    private static class SchoolAdapter extends RecyclerView.Adapter<SchoolAdapter.VH> {
        interface OnPick { void onPick(SchoolTenant t); }
        /**
         * Holds the caller's list by reference, not as a copy, so in-place edits show up after
         * notifyDataSetChanged.
         */
        private final List<SchoolTenant> items;
        private final OnPick listener;

        SchoolAdapter(List<SchoolTenant> items, OnPick listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_school_picker, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            SchoolTenant t = items.get(pos);
            h.title.setText(t.nombreColegio);
            // Uses the same "RBD … · domain" format as the header line in applySelectedSchool.
            h.meta.setText(!t.rbd.isEmpty() ? "RBD " + t.rbd + " · " + t.domain : t.domain);
            if (!t.roleHint.isEmpty()) {
                h.badge.setText(t.roleHint);
                h.badge.setVisibility(View.VISIBLE);
            } else {
                h.badge.setVisibility(View.GONE);
            }
            ThemeManager.loadSchoolLogo(h.logo, t);
            // The listener is set again on each bind, so a recycled holder reports the school it
            // now shows.
            h.itemView.setOnClickListener(x -> listener.onPick(t));
        }

        @Override
        public int getItemCount() { return items.size(); }

        static class VH extends RecyclerView.ViewHolder {
            ImageView logo;
            TextView title, meta, badge;
            VH(View v) {
                super(v);
                logo = v.findViewById(R.id.ivItemSchoolLogo);
                title = v.findViewById(R.id.tvItemSchoolName);
                meta = v.findViewById(R.id.tvItemSchoolMeta);
                badge = v.findViewById(R.id.tvItemSchoolBadge);
            }
        }
    }
}
