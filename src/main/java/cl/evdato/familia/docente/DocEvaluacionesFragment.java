/*
 * Shows the teacher's published evaluations as cards, filtered by course through a row of chips,
 * and lets the teacher publish, edit or delete them. onViewCreated wires the list, the publish
 * button and pull-to-refresh, builds the chips and makes the first load. refreshData fetches the
 * list for the current filterCurso and rebuilds every card. Chip clicks, the swipe gesture, saves
 * from the dialog and successful deletes all lead back into refreshData, and every asynchronous
 * reply checks the binding before touching views.
 */
package cl.evdato.familia.docente;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.FragmentSegmentedListBinding;
import cl.evdato.familia.shared.GenericCardAdapter;
import cl.evdato.familia.shared.GenericCardItem;
import cl.evdato.familia.shared.RefreshableTab;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocEvaluacionesFragment extends Fragment implements RefreshableTab {

    private FragmentSegmentedListBinding binding;
    private GenericCardAdapter adapter;
    /**
     * Handed to the adapter by reference and refilled in place on each reply, so the adapter is
     * notified afterwards rather than recreated.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    private ApiClient api;
    private String filterCurso = "";

    @Nullable @Override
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

        // Mostrar y preparar el botón de publicar
        binding.topActionBar.setVisibility(View.VISIBLE);
        ThemeManager.tintButton(binding.btnTopAction, primary);
        binding.btnTopAction.setText("+ Publicar Evaluación");
        // refreshData is passed as the completion callback so the list reloads after the dialog;
        // cards pass their own JSON here instead of null to edit.
        binding.btnTopAction.setOnClickListener(v -> {
            // Abre el diálogo para crear una nueva evaluación
            DocenteDialogs.showCreateOrEditEvaluacionDialog(requireActivity(), 
                    ((DocenteMainActivity) requireActivity()).getCursosDetalle(), 
                    null, this::refreshData);
        });

        binding.swipeRefresh.setColorSchemeColors(primary);
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        rebuildCourseChips();
        refreshData();
    }

    private void rebuildCourseChips() {
        if (binding == null) return;
        List<String> courses = DocenteDialogs.extractCourseNames(((DocenteMainActivity) requireActivity()).getCursosDetalle());
        
        binding.hsvSegments.setVisibility(courses.isEmpty() ? View.GONE : View.VISIBLE);
        binding.chipGroupSegments.removeAllViews();

        // Chip "Todos"
        Chip chipAll = new Chip(requireContext());
        chipAll.setText("Todos");
        chipAll.setCheckable(true);
        chipAll.setChecked(filterCurso.isEmpty());
        chipAll.setOnClickListener(v -> {
            filterCurso = "";
            refreshData();
        });
        binding.chipGroupSegments.addView(chipAll);

        // Chips de cada curso, filtrando por nombre
        for (String curso : courses) {
            Chip chip = new Chip(requireContext());
            chip.setText(curso);
            chip.setCheckable(true);
            chip.setChecked(curso.equals(filterCurso));
            chip.setOnClickListener(v -> {
                filterCurso = curso;
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }
    }

    @Override
    public void refreshData() {
        if (binding == null || !isAdded()) return;
        
        if (binding.chipGroupSegments.getChildCount() <= 1) {
            rebuildCourseChips();
        }

        binding.swipeRefresh.setRefreshing(true);
        // The course name is percent-encoded, so a filter "1 Medio A" is sent as
        // ?curso=1%20Medio%20A; an empty filter sends no query string.
        String url = "/api/docente/evaluaciones" + (filterCurso.isEmpty() ? "" : "?curso=" + Uri.encode(filterCurso));
        
        api.get(url, (status, body, error) -> {
            // The reply may arrive after the view was destroyed or the fragment detached; then
            // binding is null or isAdded is false and nothing is touched.
            if (binding == null || !isAdded()) return;
            binding.swipeRefresh.setRefreshing(false);
            // Cleared even when the request failed, so an error leaves an empty list with the
            // error text shown as the empty state.
            items.clear();

            JSONArray array = body != null ? body.optJSONArray("evaluaciones") : null;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject ev = array.optJSONObject(i);
                    if (ev == null) continue;
                    // An entry without an id yields 0.
                    final int evId = ev.optInt("id", 0);

                    GenericCardItem item = new GenericCardItem();
                    item.title = ev.optString("titulo", "Evaluación");
                    item.setBadgeStatus(UiHelpers.formatDate(ev.optString("fecha", "")), "#1E3A8A", "#EFF6FF");
                    
                    String subject = UiHelpers.firstNonEmpty(ev.optString("asignatura_nombre", ""), "");
                    item.subtitle = ev.optString("curso", "") + " · " + subject + " · " + UiHelpers.firstNonEmpty(ev.optString("tipo", ""), "");
                    item.body = UiHelpers.firstNonEmpty(ev.optString("descripcion", ""), "Sin descripción adicional.");

                    String hora = UiHelpers.firstNonEmpty(ev.optString("hora", ""));
                    // org.json's optString turns a JSON null into the text "null", so that case is
                    // dropped along with the empty string and no footer is set.
                    if (!hora.isEmpty() && !"null".equalsIgnoreCase(hora)) {
                        item.footer = "Hora: " + hora;
                    }

                    item.action1Label = "Editar";
                    item.action1Click = () -> DocenteDialogs.showCreateOrEditEvaluacionDialog(
                            requireActivity(), 
                            ((DocenteMainActivity) requireActivity()).getCursosDetalle(), 
                            ev, 
                            this::refreshData);

                    item.action2Label = "Eliminar";
                    // item.title is already set above, so the confirmation quotes the displayed
                    // title, including the "Evaluación" fallback.
                    item.action2Click = () -> confirmDelete(evId, item.title);

                    items.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), 
                error == null ? "No tienes evaluaciones publicadas en esta vista." : error);
        });
    }

    /**
     * Deletes only after confirmation; a status of 400 or more shows the server error or a generic
     * message, any other status counts as success and reloads the list.
     */
    private void confirmDelete(int evId, String title) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Eliminar evaluación")
                .setMessage("¿Deseas eliminar \"" + title + "\" del calendario escolar?")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Eliminar", (dialog, which) -> {
                    api.delete("/api/docente/evaluaciones/" + evId, (status, body, error) -> {
                        // Only attachment is checked since requireContext needs it; refreshData
                        // does its own binding check.
                        if (!isAdded()) return;
                        if (status >= 400) {
                            UiHelpers.toast(requireContext(), error != null ? error : "No se pudo eliminar.");
                        } else {
                            UiHelpers.toast(requireContext(), "Evaluación eliminada.");
                            refreshData();
                        }
                    });
                })
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the binding makes the guards in pending callbacks return early once the view is
        // gone.
        binding = null;
    }
}
