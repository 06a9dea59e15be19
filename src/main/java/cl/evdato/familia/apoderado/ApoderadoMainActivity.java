/*
 * Hosts the guardian portal: a themed header, a bottom navigation whose five items each create a
 * fresh fragment in the container, and a header pill naming the active pupil. onCreate wires
 * navigation, loads the pupil list and then routes the launching push intent, which also chooses
 * the first tab, while onNewIntent routes later pushes. The selected pupil id lives in the
 * SessionManager, and fragments reach it and the tabs through getPupiloQuery and selectTab.
 * Choosing another pupil posts the choice to the server, stores it and asks the current tab to
 * refresh its data.
 */
package cl.evdato.familia.apoderado;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cl.evdato.familia.R;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.ActivityPortalShellBinding;
import cl.evdato.familia.push.EvdaToFirebaseService;
import cl.evdato.familia.push.PushRegistrar;
import cl.evdato.familia.shared.ChatThreadActivity;
import cl.evdato.familia.shared.RefreshableTab;
import cl.evdato.familia.shared.StudentSectionHelper;
import cl.evdato.familia.shared.UpdateChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApoderadoMainActivity extends AppCompatActivity {
    private ActivityPortalShellBinding binding;
    private ApiClient api;
    private SessionManager session;
    /**
     * Pupil objects from the last successful list load in server order; the picker dialog indexes
     * into it by item position.
     */
    private final List<JSONObject> pupilos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPortalShellBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        api = ApiClient.getInstance(this);
        session = api.getSession();
        StudentSectionHelper.setupSessionExpiryHandler(this);
        PushRegistrar.requestPermissionIfNeeded(this);

        SchoolTenant tenant = session.getTenant();
        StudentSectionHelper.configurePortalHeader(this, binding.ivHeaderLogo, binding.tvHeaderTitle, binding.tvHeaderSubtitle, binding.portalHeader, "Portal Familia / Apoderado");
        ThemeManager.applyBottomNavTint(binding.bottomNav, tenant);

        binding.bottomNav.inflateMenu(R.menu.menu_apoderado);
        // Each selection builds a new fragment instance, so a tab's on-screen state is not kept
        // across switches.
        binding.bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_ap_inicio) {
                showFragment(new ApoderadoInicioFragment());
            } else if (id == R.id.nav_ap_academico) {
                showFragment(new ApoderadoAcademicoFragment());
            } else if (id == R.id.nav_ap_convivencia) {
                showFragment(new ApoderadoConvivenciaFragment());
            } else if (id == R.id.nav_ap_profesores) {
                showFragment(new ApoderadoProfesoresFragment());
            } else if (id == R.id.nav_ap_comunicados) {
                showFragment(new ApoderadoComunicadosFragment());
            }
            // Returning true lets the navigation bar mark the tapped item as selected.
            return true;
        });

        binding.tvHeaderPill.setOnClickListener(v -> showPupilPicker());

        loadPupilos();
        // This call also picks the initial tab, because no tab is selected before it. A recreated
        // activity keeps its restored tab and does not replay the push that opened it.
        handlePushDeepLink(savedInstanceState == null ? getIntent() : null);
        UpdateChecker.check(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this push rather than the
        // one that started the activity.
        setIntent(intent);
        handlePushDeepLink(intent);
    }

    public String getPupiloQuery() {
        int selected = session.getSelectedPupiloId();
        // A non-positive id means no pupil is chosen and yields an empty string, so callers append
        // the result to any path; id 7 gives "?pupilo_id=7".
        return selected > 0 ? "?pupilo_id=" + selected : "";
    }

    public int getSelectedPupiloId() {
        return session.getSelectedPupiloId();
    }

    public void selectTab(int menuId) {
        binding.bottomNav.setSelectedItemId(menuId);
    }

    public void loadPupilos() {
        api.get("/api/alumno/pupilos", (code, json, error) -> {
            // An error or an activity that is closing leaves the previous list and pill untouched.
            if (isFinishing() || isDestroyed() || code >= 400 || json == null) return;
            org.json.JSONArray arr = json.optJSONArray("pupilos");
            pupilos.clear();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject p = arr.optJSONObject(i);
                    if (p != null) pupilos.add(p);
                }
            }

            // The locally stored choice wins; the server's suggestion is used only when nothing
            // positive is stored.
            int selected = session.getSelectedPupiloId();
            if (selected <= 0) {
                selected = json.optInt("selected_pupilo_id", 0);
            }

            JSONObject active = null;
            for (JSONObject p : pupilos) {
                if (p.optInt("id", 0) == selected) {
                    active = p;
                    break;
                }
            }

            // An id not found in the list falls back to the first pupil, e.g. stored 9 with pupils
            // 4 and 5 picks 4.
            if (active == null && !pupilos.isEmpty()) {
                active = pupilos.get(0);
                selected = active.optInt("id", 0);
            }
            // Stored only when positive, so a pupil without an id never writes 0 over the session
            // value.
            if (selected > 0) session.setSelectedPupiloId(selected);

            if (active != null) {
                String name = active.optString("name", "Pupilo");
                // Shows only the first word of the name, e.g. "Ana María Rojas" becomes "Ana", and
                // the arrow marks that a picker exists when there is more than one pupil.
                String first = name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name;
                binding.tvHeaderPill.setText(pupilos.size() > 1 ? first + " ▾" : first);
                binding.tvHeaderPill.setVisibility(View.VISIBLE);
                binding.tvHeaderPill.setTextColor(ThemeManager.parsePrimaryColor(session.getTenant()));
            } else {
                binding.tvHeaderPill.setVisibility(View.GONE);
            }
        });
    }

    private void showPupilPicker() {
        // With one pupil a toast shows the name and course; with none nothing happens.
        if (pupilos.size() <= 1) {
            if (!pupilos.isEmpty()) {
                JSONObject p = pupilos.get(0);
                UiHelpers.toast(this, p.optString("name", "") + " · " + p.optString("curso", ""));
            }
            return;
        }
        String[] labels = new String[pupilos.size()];
        for (int i = 0; i < pupilos.size(); i++) {
            JSONObject p = pupilos.get(i);
            labels[i] = p.optString("name", "Estudiante") + " (" + p.optString("curso", "") + ")";
        }
        new AlertDialog.Builder(this)
                .setTitle("Cambiar pupilo activo")
                .setItems(labels, (dialog, which) -> {
                    JSONObject p = pupilos.get(which);
                    int pid = p.optInt("id", 0);
                    // Entries without a positive id cannot be selected.
                    if (pid <= 0) return;
                    try {
                        JSONObject body = new JSONObject();
                        body.put("pupilo_id", pid);
                        // The server is told first; the local choice changes only after it
                        // accepts.
                        api.postJson("/api/alumno/seleccionar-pupilo", body, (code, json, error) -> {
                            if (isFinishing()) return;
                            // A refused or failed selection keeps the current pupil.
                            if (code >= 400 || json == null) {
                                UiHelpers.toast(this, error != null ? error : "No se pudo cambiar el pupilo.");
                                return;
                            }
                            // Storing only after success keeps the session and server selections
                            // in step.
                            session.setSelectedPupiloId(pid);
                            String name = p.optString("name", "Pupilo");
                            String first = name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name;
                            // The arrow is always added here because the dialog only opens when
                            // there is more than one pupil.
                            binding.tvHeaderPill.setText(first + " ▾");
                            // Refresh the data of the active tab
                            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                            if (current instanceof RefreshableTab) {
                                ((RefreshableTab) current).refreshData();
                            }
                        });
                    } catch (Exception ignored) {}
                })
                .show();
    }

    private void handlePushDeepLink(Intent intent) {
        String screen = intent != null ? UiHelpers.firstNonEmpty(intent.getStringExtra(EvdaToFirebaseService.EXTRA_SCREEN)) : "";
        String conversacionId = intent != null ? UiHelpers.firstNonEmpty(intent.getStringExtra(EvdaToFirebaseService.EXTRA_CONVERSACION_ID)) : "";
        // A chat push with a conversation id opens the thread on top of the teachers tab, while a
        // chat push without one only switches tabs; screen names match ignoring case, e.g. "Notas"
        // opens the academic tab.
        if ("chat".equalsIgnoreCase(screen) && !conversacionId.isEmpty()) {
            selectTab(R.id.nav_ap_profesores);
            Intent i = new Intent(this, ChatThreadActivity.class);
            i.putExtra(EvdaToFirebaseService.EXTRA_CONVERSACION_ID, conversacionId);
            startActivity(i);
        } else if ("chat".equalsIgnoreCase(screen) || "profesores".equalsIgnoreCase(screen)) {
            selectTab(R.id.nav_ap_profesores);
        } else if ("notas".equalsIgnoreCase(screen) || "evaluaciones".equalsIgnoreCase(screen) || "horario".equalsIgnoreCase(screen)) {
            selectTab(R.id.nav_ap_academico);
        } else if ("anotaciones".equalsIgnoreCase(screen) || "atrasos".equalsIgnoreCase(screen) || "convivencia".equalsIgnoreCase(screen)) {
            selectTab(R.id.nav_ap_convivencia);
        } else if ("mensajes".equalsIgnoreCase(screen) || "comunicados".equalsIgnoreCase(screen)) {
            selectTab(R.id.nav_ap_comunicados);
        } else if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) {
            selectTab(R.id.nav_ap_inicio);
        }
    }

    private void showFragment(Fragment fragment) {
        // Tabs are not added to the back stack, so back does not step through previously shown
        // tabs.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }
}
