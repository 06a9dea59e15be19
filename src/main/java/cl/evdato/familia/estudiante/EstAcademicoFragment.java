/*
 * Shows the student's grades or their evaluation calendar in one refreshable card list, switched
 * by two chips built at runtime. Chip taps, pull-to-refresh and the host's RefreshableTab call all
 * go through refreshData. It picks the endpoint from activeSegment, then clears and refills the
 * items list that the adapter renders. Each callback drops results that arrive after the view is
 * gone or after the other segment has been picked.
 */
package cl.evdato.familia.estudiante;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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

public class EstAcademicoFragment extends Fragment implements RefreshableTab {

    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    private GenericCardAdapter adapter;
    /**
     * Handed to the adapter once, so it is changed in place and never reassigned.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    private int activeSegment = 0; // 0: Mis Notas, 1: Calendario Evaluaciones

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSegmentedListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        api = ApiClient.getInstance(requireContext());

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new GenericCardAdapter(items);
        binding.recyclerView.setAdapter(adapter);

        // Setup Chips dynamically
        binding.hsvSegments.setVisibility(View.VISIBLE);
        String[] labels = {"Mis Notas", "Calendario de Evaluaciones"};
        for (int i = 0; i < labels.length; i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(labels[i]);
            chip.setCheckable(true);
            chip.setChecked(i == activeSegment);

            final int index = i;
            chip.setOnClickListener(v -> {
                // The captured index decides which endpoint the following refreshData call uses.
                activeSegment = index;
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }

        binding.swipeRefresh.setColorSchemeColors(ThemeManager.parsePrimaryColor(api.getSession().getTenant()));
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        refreshData();
    }

    @Override
    public void refreshData() {
        // Guards calls from the host or from a late refresh after the view is destroyed, when
        // binding is null.
        if (binding == null || !isAdded()) return;
        binding.swipeRefresh.setRefreshing(true);

        if (activeSegment == 0) {
            // Load Notas
            api.get("/api/alumno/notas", (code, body, err) -> {
                // The view may have been destroyed, or another chip picked, while the request was
                // in flight.
                if (binding == null || !isAdded() || activeSegment != 0) return;
                // The spinner stops on any response, success or error.
                binding.swipeRefresh.setRefreshing(false);
                // Cleared even on error, so a failed load shows the empty state with the error
                // text instead of stale rows.
                items.clear();
                if (code < 400 && body != null) {
                    JSONArray arr = body.optJSONArray("data");
                    items.addAll(StudentSectionHelper.parseNotas(requireActivity(), arr));
                }
                adapter.notifyDataSetChanged();
                // The server's error text, when present, replaces the default empty message.
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), err != null ? err : "Aún no tienes calificaciones registradas.");
            });
        } else {
            // Load Evaluaciones
            api.get("/api/alumno/evaluaciones", (code, body, err) -> {
                // Any non-zero segment counts as the calendar, in line with the else branch that
                // sent this request.
                if (binding == null || !isAdded() || activeSegment == 0) return;
                binding.swipeRefresh.setRefreshing(false);
                items.clear();
                if (code < 400 && body != null) {
                    JSONArray arr = body.optJSONArray("data");
                    items.addAll(StudentSectionHelper.parseEvaluaciones(arr));
                }
                adapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), err != null ? err : "No hay evaluaciones próximas publicadas.");
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that callbacks still in flight see null and return early.
        binding = null;
    }
}
