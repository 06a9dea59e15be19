/*
 * Startup screen that creates notification channels, shows saved school branding, and tries to
 * resume a stored session. Resuming requires a saved school, a base URL and cookies for it. It
 * then refreshes tenant info, fetches the active profile, and routes through RoleRouter. Any
 * missing piece or failed profile check ends in LoginActivity; a rejected profile also clears
 * cookies and auth data first.
 */
package cl.evdato.familia.auth;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.databinding.ActivitySplashBinding;
import cl.evdato.familia.push.NotificationChannels;

import org.json.JSONObject;

/**
 * Splash con ruteo por perfil + bloqueo web-only (delegado en {@link RoleRouter}).
 */
public class SplashActivity extends AppCompatActivity {

    private ActivitySplashBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Channels are ensured before anything else on every start, regardless of the login
        // outcome.
        NotificationChannels.ensureCreated(this);

        binding = ActivitySplashBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ApiClient api = ApiClient.getInstance(this);
        SessionManager session = api.getSession();
        SchoolTenant tenant = session.getTenant();

        // Branding is applied only when a school was saved; otherwise the layout defaults stay.
        if (tenant != null) {
            ThemeManager.applyStatusBarAndHeader(this, binding.splashRoot, tenant);
            binding.tvSplashTitle.setText(tenant.nombreColegio);
            ThemeManager.loadSchoolLogo(binding.ivSplashLogo, tenant);
        }

        // Solo se intenta reanudar si hay colegio, URL base y cookies de sesión
        boolean hasSession = tenant != null
                && !session.getBaseUrl().isEmpty()
                && api.getCookieJar().hasCookiesForUrl(session.getBaseUrl());

        // Without a resumable session no network call is made.
        if (!hasSession) {
            goToLogin();
            return;
        }

        // A failed tenant refresh is ignored; the profile check below runs either way.
        api.get("/api/tenant/info", (code, json, err) -> {
            if (isFinishing() || isDestroyed()) return;

            if (code < 400 && json != null) {
                SchoolTenant refreshed = SchoolTenant.fromJson(json);
                if (!refreshed.url.isEmpty() || tenant.url != null) {
                    // An answer lacking url or domain keeps the stored values, so the saved tenant
                    // never loses its address.
                    if (refreshed.url.isEmpty()) refreshed.url = tenant.url;
                    if (refreshed.domain.isEmpty()) refreshed.domain = tenant.domain;
                    session.saveTenant(refreshed);
                }
            }

            // Nested inside the tenant callback, so it runs after the refreshed tenant has been
            // saved.
            api.get("/api/auth/perfil-activo", (pcode, pjson, perr) -> {
                if (isFinishing() || isDestroyed()) return;
                if (pcode < 400 && pjson != null && pjson.optBoolean("success", false)) {
                    JSONObject user = pjson.optJSONObject("user");
                    // A success answer without "user" goes to login but leaves cookies in place.
                    if (user == null) {
                        goToLogin();
                        return;
                    }
                    session.saveProfile(user);
                    RoleRouter.routeAuthenticatedUser(SplashActivity.this, getIntent(),
                            new RoleRouter.RouteCallback() {
                                @Override
                                public void onBlockedWebOnly(String baseUrl) {
                                    // After the web-only dialog the user is sent to login, unlike
                                    // on the login screen, where they simply stay.
                                    RoleRouter.showWebOnlyDialog(SplashActivity.this, baseUrl, () -> goToLogin());
                                }

                                @Override
                                public void onError(String message) {
                                    goToLogin();
                                }
                            });
                } else {
                    // A rejected profile drops every cookie and calls clearAuthOnly before showing
                    // login.
                    api.getCookieJar().clearAll();
                    session.clearAuthOnly();
                    goToLogin();
                }
            });
        });
    }

    /**
     * Starts login in a cleared task and finishes splash so back cannot return here.
     */
    private void goToLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
