/*
 * Shows the student's weekly timetable or their lateness record in one card list, toggled by two
 * chips built at runtime. Chip taps, pull-to-refresh and host refreshes all call refreshData,
 * which chooses the endpoint by activeSegment and rebuilds the items list the adapter reads. The
 * timetable response carries an object under "data" while the lateness response carries an array,
 * so each has its own parser.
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
import org.json.JSONObject;

public class EstHorarioFragment extends Fragment implements RefreshableTab {

    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    private GenericCardAdapter adapter;
    /**
     * The adapter holds this same list, so it is only cleared and refilled.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    private int activeSegment = 0; // 0: Horario Semanal, 1: Registro de Atrasos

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
        String[] labels = {"Horario Semanal", "Registro de Atrasos"};
        for (int i = 0; i < labels.length; i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(labels[i]);
            chip.setCheckable(true);
            chip.setChecked(i == activeSegment);

            final int index = i;
            chip.setOnClickListener(v -> {
                // Switching segment before a request returns makes the older callback discard its
                // result.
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
        // No request starts once the view is gone, since there would be nowhere to show it.
        if (binding == null || !isAdded()) return;
        binding.swipeRefresh.setRefreshing(true);

        if (activeSegment == 0) {
            // Load Horario
            api.get("/api/alumno/horario", (code, body, err) -> {
                // The request can finish after the view is destroyed or another chip was picked.
                if (binding == null || !isAdded() || activeSegment != 0) return;
                binding.swipeRefresh.setRefreshing(false);
                items.clear();
                if (code < 400 && body != null) {
                    // optJSONObject yields null when "data" is missing or is not an object, and
                    // that null is passed on to parseHorario as is.
                    JSONObject obj = body.optJSONObject("data");
                    items.addAll(StudentSectionHelper.parseHorario(obj));
                }
                adapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), err != null ? err : "Horario aún no disponible.");
            });
        } else {
            // Load Atrasos
            api.get("/api/alumno/atrasos", (code, body, err) -> {
                if (binding == null || !isAdded() || activeSegment == 0) return;
                binding.swipeRefresh.setRefreshing(false);
                // Clearing before the success check means a failed request empties the list and
                // the empty-state view shows the error.
                items.clear();
                if (code < 400 && body != null) {
                    JSONArray arr = body.optJSONArray("data");
                    items.addAll(StudentSectionHelper.parseAtrasos(arr));
                }
                adapter.notifyDataSetChanged();
                // A non-null err takes the place of the default message.
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), err != null ? err : "No registras atrasos este año.");
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still in flight then see null and stop.
        binding = null;
    }
}
