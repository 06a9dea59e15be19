/*
 * Shows a teacher's annotations for one chosen course as cards, with chips to pick the course or a
 * "Mi Cuenta" segment of account cards. rebuildSegments makes one chip per course name taken from
 * the host DocenteMainActivity, plus the account chip. Chip clicks set selectedCourse or
 * showAccountTab and call refreshData. refreshData either fills the shared item list with account
 * cards locally or requests the course's annotations and maps each one to a coloured card. The top
 * button loads the course's students and opens the create-annotation dialog, passing refreshData
 * as its completion so the list reloads. The host activity must be a DocenteMainActivity or the
 * casts fail.
 */
package cl.evdato.familia.docente;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.FragmentSegmentedListBinding;
import cl.evdato.familia.shared.GenericCardAdapter;
import cl.evdato.familia.shared.GenericCardItem;
import cl.evdato.familia.shared.RefreshableTab;
import cl.evdato.familia.shared.StudentSectionHelper;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Teacher annotations tab: lists the annotations registered per course, allows registering a new one,
 * and offers an account segment.
 */
public class DocAnotacionesFragment extends Fragment implements RefreshableTab {
    /**
     * Non-null only between onCreateView and onDestroyView; every callback checks it before
     * touching views.
     */
    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    /**
     * The same list object is held by the adapter, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged, never replaced.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    private GenericCardAdapter adapter;
    
    /**
     * Empty means no course chosen yet; rebuildSegments then picks the first course and the
     * request is sent without a course filter.
     */
    private String selectedCourse = "";
    /**
     * When true, refreshData shows account cards and ignores selectedCourse.
     */
    private boolean showAccountTab = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentSegmentedListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        api = ApiClient.getInstance(requireContext());

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new GenericCardAdapter(items);
        binding.recyclerView.setAdapter(adapter);

        int primary = ThemeManager.parsePrimaryColor(api.getSession().getTenant());
        ThemeManager.tintButton(binding.btnTopAction, primary);
        binding.btnTopAction.setText("+ Registrar Nueva Anotación");
        binding.btnTopAction.setOnClickListener(v -> openCreateAnnotationForSelectedCourse());

        binding.swipeRefresh.setColorSchemeColors(primary);
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        // Segments are built before the first refresh so selectedCourse is already set when the
        // request query is built.
        rebuildSegments();
        refreshData();
    }

    private void rebuildSegments() {
        if (binding == null) return;
        binding.hsvSegments.setVisibility(View.VISIBLE);
        // Clearing first keeps repeated rebuilds from duplicating chips.
        binding.chipGroupSegments.removeAllViews();

        // Course names are read only when the "anotaciones" module is enabled; otherwise the list
        // stays empty and only the account chip is added.
        boolean moduleEnabled = api.getSession().isModuleEnabled("anotaciones");
        List<String> courses = new ArrayList<>();
        if (moduleEnabled) {
            courses = DocenteDialogs.extractCourseNames(((DocenteMainActivity) requireActivity()).getCursosDetalle());
        }

        // With the module off or zero courses, the account segment is forced on, e.g. no courses
        // gives a single checked "Mi Cuenta" chip. This branch never sets showAccountTab back to
        // false.
        if (!moduleEnabled || courses.isEmpty()) {
            showAccountTab = true;
        } else if (selectedCourse.isEmpty()) {
            selectedCourse = courses.get(0);
        }

        for (String course : courses) {
            Chip chip = new Chip(requireContext());
            chip.setText(course);
            chip.setCheckable(true);
            // A course chip starts checked only when the account segment is off and it is the
            // selected course.
            chip.setChecked(!showAccountTab && course.equals(selectedCourse));
            chip.setOnClickListener(v -> {
                showAccountTab = false;
                selectedCourse = course;
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }

        Chip tabCuenta = new Chip(requireContext());
        tabCuenta.setText("Mi Cuenta");
        tabCuenta.setCheckable(true);
        tabCuenta.setChecked(showAccountTab);
        tabCuenta.setOnClickListener(v -> {
            showAccountTab = true;
            refreshData();
        });
        binding.chipGroupSegments.addView(tabCuenta);
    }

    @Override
    public void refreshData() {
        if (binding == null || !isAdded()) return;
        // A count of 0 or 1 means that at most the account chip exists, e.g. course data was not
        // yet loaded when the view was built. So each refresh retries building the course chips
        // until they exist.
        if (binding.chipGroupSegments.getChildCount() <= 1) rebuildSegments();

        if (showAccountTab) {
            binding.topActionBar.setVisibility(View.GONE);
            binding.swipeRefresh.setRefreshing(false);
            items.clear();
            // Account cards are built locally with no request, so the spinner is stopped and the
            // empty state is turned off straight away.
            StudentSectionHelper.appendAccountCards(requireActivity(), items);
            adapter.notifyDataSetChanged();
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, false, null);
            return;
        }

        binding.topActionBar.setVisibility(View.VISIBLE);
        binding.swipeRefresh.setRefreshing(true);
        
        // Captured so the callback can tell whether the user picked another chip while the request
        // was in flight.
        String course = selectedCourse;
        // With no course the query is omitted; otherwise the name is URL-encoded, e.g. a space
        // becomes %20.
        String query = course.isEmpty() ? "" : "?curso=" + Uri.encode(course);
        api.get("/api/docente/anotaciones" + query, (code, response, error) -> {
            // The response can arrive after the view is destroyed, the fragment is detached, or
            // another chip was picked. In that case it is dropped.
            if (binding == null || !isAdded() || showAccountTab || !course.equals(selectedCourse)) return;
            binding.swipeRefresh.setRefreshing(false);
            items.clear();

            JSONArray listado = response != null ? response.optJSONArray("anotaciones") : null;
            if (listado != null) {
                for (int i = 0; i < listado.length(); i++) {
                    JSONObject a = listado.optJSONObject(i);
                    if (a == null) continue;
                    String clasificacion = UiHelpers.firstNonEmpty(a.optString("clasificacion", ""), "Observación");
                    // Any classification containing "positiv", ignoring case, gets a green badge,
                    // e.g. "Positiva". All others get a red badge, including the "Observación"
                    // default.
                    boolean isPositiva = clasificacion.toLowerCase().contains("positiv");
                    // Confirmation is accepted either as the number 1 or as boolean true.
                    boolean confirmado = a.optInt("apoderado_confirmado", 0) == 1 || a.optBoolean("apoderado_confirmado", false);

                    GenericCardItem item = new GenericCardItem();
                    item.title = a.optString("estudiante_nombre", "Estudiante");
                    if (isPositiva) {
                        item.setBadgeStatus(clasificacion, "#059669", "#ECFDF5");
                    } else {
                        item.setBadgeStatus(clasificacion, "#DC2626", "#FEF2F2");
                    }
                    // The subtitle text after the date is the motive, falling back to the rule
                    // infraction when the motive is empty.
                    item.subtitle = UiHelpers.formatDate(a.optString("fecha", "")) + " · " + UiHelpers.firstNonEmpty(a.optString("motivo", ""), a.optString("falta_reglamento", ""));
                    item.body = a.optString("observacion", "");
                    item.footer = "Registra: " + UiHelpers.firstNonEmpty(a.optString("docente_registra", ""), "Docente") + (confirmado ? " · ✓ Confirmada por apoderado" : " · Pendiente de lectura apoderado");
                    items.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            // When the list is empty, the request error is shown if there was one, otherwise a
            // message naming the course.
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), error == null ? "No hay anotaciones registradas en " + selectedCourse + "." : error);
        });
    }

    private void openCreateAnnotationForSelectedCourse() {
        // With nothing selected, it falls back to the first course for this request only;
        // selectedCourse itself is not changed.
        String course = selectedCourse;
        if (course.isEmpty()) {
            List<String> courses = DocenteDialogs.extractCourseNames(((DocenteMainActivity) requireActivity()).getCursosDetalle());
            if (!courses.isEmpty()) course = courses.get(0);
        }
        if (course.isEmpty()) {
            UiHelpers.toast(requireContext(), "No hay cursos disponibles.");
            return;
        }
        
        api.get("/api/docente/alumnos?curso=" + Uri.encode(course), (code, response, error) -> {
            // Only attachment is checked, since this callback never touches binding.
            if (!isAdded()) return;
            // A response counts as failed when the HTTP code is 400 or above, the body is null, or
            // it has no "alumnos" array. The toast then shows the request error or a generic
            // message.
            if (code >= 400 || response == null || response.optJSONArray("alumnos") == null) {
                UiHelpers.toast(requireContext(), error == null ? "No se pudieron cargar los estudiantes del curso." : error);
                return;
            }
            List<JSONObject> studentsList = new ArrayList<>();
            JSONArray array = response.optJSONArray("alumnos");
            for (int i = 0; i < array.length(); i++) {
                JSONObject s = array.optJSONObject(i);
                if (s != null) studentsList.add(s);
            }
            // Id 0 and an empty name mean no student is preselected; the dialog gets the whole
            // course list to choose from, and refreshData runs after the dialog completes.
            DocenteDialogs.showCreateAnnotationDialog(
                    requireActivity(), 0, "", 
                    studentsList, this::refreshData);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding makes pending callbacks return early instead of touching destroyed
        // views.
        binding = null;
    }
}
