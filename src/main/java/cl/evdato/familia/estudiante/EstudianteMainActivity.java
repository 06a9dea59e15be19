/*
 * Hosts the student portal. It inflates the shared shell layout, sets up the header, navigation
 * tint, session-expiry handling and notification permission, then shows one fragment per bottom
 * navigation item in fragmentContainer. The screen extra set by push notifications is mapped to a
 * tab by handleDeepLink, both in onCreate and when a new intent reaches the running activity.
 * Every tab change, including deep links, goes through the bottom navigation listener.
 */
package cl.evdato.familia.estudiante;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cl.evdato.familia.R;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.ActivityPortalShellBinding;
import cl.evdato.familia.push.EvdaToFirebaseService;
import cl.evdato.familia.push.PushRegistrar;
import cl.evdato.familia.shared.StudentSectionHelper;
import cl.evdato.familia.shared.UpdateChecker;

public class EstudianteMainActivity extends AppCompatActivity {

    private ActivityPortalShellBinding binding;
    private ApiClient api;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPortalShellBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        api = ApiClient.getInstance(this);
        session = api.getSession();

        StudentSectionHelper.setupSessionExpiryHandler(this);
        PushRegistrar.requestPermissionIfNeeded(this);
        StudentSectionHelper.configurePortalHeader(this, binding.ivHeaderLogo, binding.tvHeaderTitle,
                binding.tvHeaderSubtitle, binding.portalHeader, "Portal Estudiante");
        ThemeManager.applyBottomNavTint(binding.bottomNav, session.getTenant());

        // The menu is inflated before the listener is set and before handleDeepLink runs, so
        // selectTab finds the item ids.
        binding.bottomNav.inflateMenu(R.menu.menu_estudiante);
        // Each selection creates a new fragment, so the previous tab's state is not kept.
        // Returning true marks the item as selected.
        binding.bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_est_inicio) {
                showFragment(new EstInicioFragment());
            } else if (id == R.id.nav_est_academico) {
                showFragment(new EstAcademicoFragment());
            } else if (id == R.id.nav_est_horario) {
                showFragment(new EstHorarioFragment());
            } else if (id == R.id.nav_est_vida) {
                showFragment(new EstVidaFragment());
            }
            return true;
        });

        // This runs after the listener is registered because selectTab relies on setSelectedItemId
        // firing it to show a fragment.
        handleDeepLink(getIntent());
        UpdateChecker.check(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the latest notification intent rather than
        // the launch one.
        setIntent(intent);
        handleDeepLink(intent);
    }

    public void selectTab(int navId) {
        binding.bottomNav.setSelectedItemId(navId);
    }

    private void handleDeepLink(Intent intent) {
        // A null intent gives an empty screen. Matching is case-insensitive, so "Horario" also
        // opens the schedule tab.
        String screen = intent != null ? UiHelpers.firstNonEmpty(intent.getStringExtra(EvdaToFirebaseService.EXTRA_SCREEN)) : "";
        if ("notas".equalsIgnoreCase(screen) || "evaluaciones".equalsIgnoreCase(screen)) {
            selectTab(R.id.nav_est_academico);
        } else if ("horario".equalsIgnoreCase(screen)) {
            selectTab(R.id.nav_est_horario);
        } else if ("mensajes".equalsIgnoreCase(screen) || "anotaciones".equalsIgnoreCase(screen)) {
            selectTab(R.id.nav_est_vida);
        } else {
            // For an unknown or empty screen, Inicio is chosen only when nothing is shown yet, so
            // a new intent without a screen keeps the current tab.
            if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) {
                selectTab(R.id.nav_est_inicio);
            }
        }
    }

    private void showFragment(Fragment fragment) {
        // replace keeps at most one tab fragment in the container, and no back stack entry is
        // added.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }
}
