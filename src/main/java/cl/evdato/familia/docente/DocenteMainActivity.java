/*
 * Hosts the teacher portal: a bottom-navigation shell whose items swap four tab fragments into one
 * container, under a header that shows the head-teacher course and an unread-chat pill. onCreate
 * builds the header from the stored profile, hides tabs for disabled modules and installs the nav
 * listener. It then starts two requests and routes any push deep link. onResume and onNewIntent
 * re-run the pill request and the link routing respectively. The course list and head-teacher
 * course fetched from the server stay on the activity, where fragments read them through the two
 * getters, and the visible tab is told to refresh if it implements RefreshableTab.
 */
package cl.evdato.familia.docente;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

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
import cl.evdato.familia.shared.ChatThreadActivity;
import cl.evdato.familia.shared.RefreshableTab;
import cl.evdato.familia.shared.StudentSectionHelper;
import cl.evdato.familia.shared.UpdateChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocenteMainActivity extends AppCompatActivity {

    private ActivityPortalShellBinding binding;
    private ApiClient api;
    private SessionManager session;

    /**
     * Filled by loadTeacherMetadata and handed out by reference through getCursosDetalle, so
     * fragments see it change once the fetch completes; it stays empty until then.
     */
    private final List<JSONObject> cursosDetalle = new ArrayList<>();
    /**
     * Starts from the stored profile and is overwritten only by a non-empty server value, so it is
     * never null.
     */
    private String jefaturaCurso = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPortalShellBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        api = ApiClient.getInstance(this);
        session = api.getSession();
        StudentSectionHelper.setupSessionExpiryHandler(this);
        PushRegistrar.requestPermissionIfNeeded(this);

        JSONObject profile = session.getProfile();
        // A missing profile or flag counts as not head teacher, which gives the generic title.
        boolean isProfesorJefe = profile != null && profile.optBoolean("is_profesor_jefe", false);
        jefaturaCurso = profile != null ? UiHelpers.firstNonEmpty(profile.optString("curso_jefatura", "")) : "";
        // Example: the flag is true and the course is "3°B", giving "Profesor Jefe · 3°B"; the
        // flag is true but the course is empty, falling back to "Portal Docente".
        String headerTitle = (isProfesorJefe && !jefaturaCurso.isEmpty())
                ? "Profesor Jefe · " + jefaturaCurso
                : "Portal Docente";
        StudentSectionHelper.configurePortalHeader(
                this,
                binding.ivHeaderLogo,
                binding.tvHeaderTitle,
                binding.tvHeaderSubtitle,
                binding.portalHeader,
                headerTitle);
        ThemeManager.applyBottomNavTint(binding.bottomNav, session.getTenant());

        // The menu is filled at runtime, so applyModuleGuards must run after this line; before it,
        // findItem returns null and nothing would be hidden.
        binding.bottomNav.inflateMenu(R.menu.menu_docente);
        applyModuleGuards();

        // Each selection builds a fresh fragment and returns true so the item shows as selected;
        // an id outside the four known ones also returns true but leaves the container unchanged.
        binding.bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_doc_cursos) {
                showFragment(new DocCursosFragment());
            } else if (id == R.id.nav_doc_evaluaciones) {
                showFragment(new DocEvaluacionesFragment());
            } else if (id == R.id.nav_doc_mensajes) {
                showFragment(new DocMensajesFragment());
            } else if (id == R.id.nav_doc_anotaciones) {
                showFragment(new DocAnotacionesFragment());
            }
            return true;
        });

        binding.tvHeaderPill.setOnClickListener(v -> {
            // With the module off the tap does nothing; selectTab would also ignore the hidden
            // item.
            if (session.isModuleEnabled("mensajeria")) {
                selectTab(R.id.nav_doc_mensajes);
            }
        });

        // Neither request is awaited here; their callbacks check isFinishing and isDestroyed
        // because they can land after the activity is gone.
        loadTeacherMetadata();
        loadUnreadPill();
        // Runs after the nav listener is set, because selectTab only shows a fragment through that
        // listener. A recreated activity keeps its restored tab and does not replay the link.
        handleDeepLink(savedInstanceState == null ? getIntent() : null);
        UpdateChecker.check(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the count each time the activity returns to the front, for example after
        // leaving a chat thread opened from here.
        loadUnreadPill();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return the newest link, which is routed even though a
        // tab is already showing.
        setIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * Hides rather than removes the items, so it is selectTab's visibility check that blocks
     * navigation to a disabled module.
     */
    private void applyModuleGuards() {
        MenuItem evals = binding.bottomNav.getMenu().findItem(R.id.nav_doc_evaluaciones);
        if (evals != null) {
            evals.setVisible(session.isModuleEnabled("publicar_evaluacion"));
        }
        MenuItem messages = binding.bottomNav.getMenu().findItem(R.id.nav_doc_mensajes);
        if (messages != null) {
            messages.setVisible(session.isModuleEnabled("mensajeria"));
        }
    }

    /**
     * Unknown or hidden items are ignored, so a tap on the pill for a disabled module changes
     * nothing.
     */
    public void selectTab(int itemId) {
        MenuItem item = binding.bottomNav.getMenu().findItem(itemId);
        if (item == null || !item.isVisible()) {
            return;
        }
        // Fires the nav listener, which swaps in the fragment for that item.
        binding.bottomNav.setSelectedItemId(itemId);
    }

    public void loadTeacherMetadata() {
        api.get("/api/docente/cursos-asignaturas", (code, body, err) -> {
            if (isFinishing() || isDestroyed()) return;
            // On an error the previous list and header are left as they were.
            if (code >= 400 || body == null) return;
            // Cleared before the refill so repeated calls replace rather than append; null array
            // entries are skipped.
            cursosDetalle.clear();
            JSONArray arr = body.optJSONArray("cursos_detalle");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.optJSONObject(i);
                    if (c != null) {
                        cursosDetalle.add(c);
                    }
                }
            }
            JSONObject docente = body.optJSONObject("docente");
            if (docente != null) {
                String jefatura = UiHelpers.firstNonEmpty(docente.optString("jefatura_curso", ""));
                // An empty server value keeps the course taken from the profile instead of wiping
                // it.
                if (!jefatura.isEmpty()) {
                    jefaturaCurso = jefatura;
                    binding.tvHeaderSubtitle.setText("Profesor Jefe · " + jefatura);
                }
            }
            // The visible tab may have been built before this data arrived, so it is asked to
            // reload now that the getters return the fetched values.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (fragment instanceof RefreshableTab) {
                ((RefreshableTab) fragment).refreshData();
            }
        });
    }

    private void loadUnreadPill() {
        if (!session.isModuleEnabled("mensajeria")) {
            return;
        }
        api.get("/api/movil/chat/conversaciones", (code, body, err) -> {
            if (isFinishing() || isDestroyed()) return;
            // An error leaves the pill as it was last shown.
            if (code >= 400 || body == null) return;
            int unread = body.optInt("total_no_leidos", 0);
            // Example: total_no_leidos 3 shows "3 chats ▾" in the tenant colour; 0, a missing
            // field or a negative number hides the pill.
            if (unread > 0) {
                binding.tvHeaderPill.setText(unread + " chats ▾");
                binding.tvHeaderPill.setTextColor(ThemeManager.parsePrimaryColor(session.getTenant()));
                binding.tvHeaderPill.setVisibility(View.VISIBLE);
            } else {
                binding.tvHeaderPill.setVisibility(View.GONE);
            }
        });
    }

    private void handleDeepLink(Intent intent) {
        // A null intent, passed in for a restored activity, gives empty strings, so only the
        // default-tab check at the end can act.
        String screen = intent != null ? UiHelpers.firstNonEmpty(intent.getStringExtra(EvdaToFirebaseService.EXTRA_SCREEN)) : "";
        String conversacionId = intent != null ? UiHelpers.firstNonEmpty(intent.getStringExtra(EvdaToFirebaseService.EXTRA_CONVERSACION_ID)) : "";
        // "chat" with an id opens the thread on top of the messages tab; "chat" without an id
        // falls through to the plain messages tab below. A link to a disabled module falls
        // through to the default tab.
        if ("chat".equalsIgnoreCase(screen) && !conversacionId.isEmpty() && session.isModuleEnabled("mensajeria")) {
            selectTab(R.id.nav_doc_mensajes);
            Intent i = new Intent(this, ChatThreadActivity.class);
            i.putExtra(EvdaToFirebaseService.EXTRA_CONVERSACION_ID, conversacionId);
            startActivity(i);
            return;
        }
        if ("evaluaciones".equalsIgnoreCase(screen) && session.isModuleEnabled("publicar_evaluacion")) {
            selectTab(R.id.nav_doc_evaluaciones);
            return;
        }
        if (("mensajes".equalsIgnoreCase(screen) || "chat".equalsIgnoreCase(screen)) && session.isModuleEnabled("mensajeria")) {
            selectTab(R.id.nav_doc_mensajes);
            return;
        }
        // This tab has no module check, in line with applyModuleGuards, which never hides it.
        if ("anotaciones".equalsIgnoreCase(screen)) {
            selectTab(R.id.nav_doc_anotaciones);
            return;
        }
        // Falls back to the courses tab only when the container is empty, so an unknown link
        // arriving through onNewIntent leaves the current tab alone.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) {
            selectTab(R.id.nav_doc_cursos);
        }
    }

    private void showFragment(Fragment fragment) {
        // The replace is not added to the back stack, so Back leaves the activity instead of
        // stepping through earlier tabs.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    /**
     * Returns the live list, not a copy, so callers see later refills.
     */
    public List<JSONObject> getCursosDetalle() {
        return cursosDetalle;
    }

    public String getJefaturaCurso() {
        return jefaturaCurso;
    }
}
