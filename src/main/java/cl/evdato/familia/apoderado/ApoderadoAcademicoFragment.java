/*
 * Shows the guardian's academic tab as one swipe-to-refresh card list that chips switch between
 * grades, upcoming evaluations and timetable. Each refresh reads the pupil query from the hosting
 * ApoderadoMainActivity and calls the active segment's endpoint through the shared ApiClient. The
 * reply goes to finishLoad, which refills the one items list the adapter wraps. activeSegment is
 * the shared state: chip clicks set it, refreshData captures it per request, and finishLoad
 * compares against it to drop stale replies.
 */
package cl.evdato.familia.apoderado;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class ApoderadoAcademicoFragment extends Fragment implements RefreshableTab {
    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    private GenericCardAdapter adapter;
    /**
     * The adapter holds this exact list instance, so it is cleared and refilled in place and then
     * notified, never replaced.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    /**
     * Chip index: 0 grades, 1 evaluations, any other value timetable; it lives as long as this
     * fragment instance.
     */
    private int activeSegment = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSegmentedListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        api = ApiClient.getInstance(requireContext());
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new GenericCardAdapter(items);
        binding.recyclerView.setAdapter(adapter);

        setupSegments();

        // The spinner color comes from the tenant's primary color as parsed by ThemeManager.
        binding.swipeRefresh.setColorSchemeColors(
                ThemeManager.parsePrimaryColor(api.getSession().getTenant())
        );
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        // Loads the starting segment right away, without waiting for a pull gesture.
        refreshData();
    }

    private void setupSegments() {
        binding.hsvSegments.setVisibility(View.VISIBLE);
        String[] titles = {"Calificaciones", "Evaluaciones", "Horario"};
        for (int i = 0; i < titles.length; i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(titles[i]);
            chip.setCheckable(true);
            chip.setChecked(i == activeSegment);
            // Copies the loop index so each click listener keeps its own segment number.
            final int segment = i;
            chip.setOnClickListener(v -> {
                activeSegment = segment;
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }
    }

    @Override
    public void refreshData() {
        // Does nothing once the view is destroyed or the fragment is detached, because both the
        // binding and requireActivity are needed below.
        if (binding != null && isAdded()) {
            binding.swipeRefresh.setRefreshing(true);
            String query = ((ApoderadoMainActivity) requireActivity()).getPupiloQuery();
            // Snapshot of the segment this request serves. For example, if the user taps Horario
            // (2) while grades (0) load, the grades reply carries 0, which is not 2, and is
            // ignored.
            int segment = activeSegment;

            if (activeSegment == 0) {
                api.get("/api/alumno/notas" + query, (code, json, error) ->
                        finishLoad(segment, code, json != null && isAdded() ? StudentSectionHelper.parseNotas(requireActivity(), json.optJSONArray("data")) : null, error, "Aún no hay calificaciones registradas para este pupilo.")
                );
            } else if (activeSegment == 1) {
                // Evaluations read data as a JSON array.
                api.get("/api/alumno/evaluaciones" + query, (code, json, error) ->
                        finishLoad(segment, code, json != null ? StudentSectionHelper.parseEvaluaciones(json.optJSONArray("data")) : null, error, "No hay evaluaciones próximas publicadas.")
                );
            } else {
                // The timetable reads data as a JSON object, not an array; any segment other than
                // 0 or 1 lands here.
                api.get("/api/alumno/horario" + query, (code, json, error) ->
                        finishLoad(segment, code, json != null ? StudentSectionHelper.parseHorario(json.optJSONObject("data")) : null, error, "Horario aún no configurado para el curso.")
                );
            }
        }
    }

    /**
     * Applies one reply. A code below 400 with a non-null parse shows the cards, or emptyMsg when
     * there are none; otherwise it shows error, or emptyMsg when error is null.
     */
    private void finishLoad(int segment, int code, List<GenericCardItem> loaded, String error, String emptyMsg) {
        // The response may arrive after the view is gone, or after another chip was picked.
        if (binding == null || !isAdded() || segment != activeSegment) return;
        binding.swipeRefresh.setRefreshing(false);
        // The list is emptied before success is checked, so a failed load keeps no cards from an
        // earlier segment.
        items.clear();
        if (code < 400 && loaded != null) {
            items.addAll(loaded);
            adapter.notifyDataSetChanged();
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), emptyMsg);
        } else {
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, true, error != null ? error : emptyMsg);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so that in-flight callbacks hit the binding check and return.
        binding = null;
    }
}
