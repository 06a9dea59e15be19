/*
 * Builds the guardian's notices tab as one card list that chips switch between server-fetched
 * notices and locally built account cards. For notices, refreshData reads the pupil query from
 * ApoderadoMainActivity, requests messages through the shared ApiClient, and parses them with
 * StudentSectionHelper.parseMensajes, passing refreshData itself as a callback. Both segments
 * clear and refill the same items list the adapter wraps. Async replies check the binding, which
 * onDestroyView nulls.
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

/**
 * Tab de comunicados del apoderado: una lista con dos segmentos,
 * "Comunicados" y "Mi Cuenta", elegidos con chips. La seccion activa se
 * mantiene entre un {@code refreshData()} y otro, partiendo en "Comunicados".
 */
public class ApoderadoComunicadosFragment extends Fragment implements RefreshableTab {

    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    private GenericCardAdapter adapter;
    /**
     * Shared with the adapter by reference; each refresh clears and refills it, then notifies the
     * adapter.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    private int activeSegment = 0; // 0 = Comunicados, 1 = Mi Cuenta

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

        // Spinner color comes from the tenant's primary color.
        binding.swipeRefresh.setColorSchemeColors(
                ThemeManager.parsePrimaryColor(api.getSession().getTenant())
        );
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        // First load uses segment 0, so the tab opens on notices.
        refreshData();
    }

    private void setupSegments() {
        binding.hsvSegments.setVisibility(View.VISIBLE);
        String[] titles = {"Comunicados", "Mi Cuenta"};
        for (int i = 0; i < titles.length; i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(titles[i]);
            chip.setCheckable(true);
            chip.setChecked(i == activeSegment);
            // Copies the loop index so each listener sets its own segment.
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
        // Guards against calls after the view is gone or the fragment is detached, since later
        // steps need the binding and requireActivity.
        if (binding == null || !isAdded()) return;

        if (activeSegment == 1) {
            // "Mi Cuenta" no requiere llamada de red, asi que se arma de inmediato.
            binding.swipeRefresh.setRefreshing(false);
            items.clear();
            // The freshly cleared list is passed in to be filled, so cards do not pile up across
            // refreshes.
            StudentSectionHelper.appendAccountCards(requireActivity(), items);
            adapter.notifyDataSetChanged();
            // The empty flag is always false here, so no empty message is needed.
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, false, null);
            return;
        }

        binding.swipeRefresh.setRefreshing(true);
        String query = ((ApoderadoMainActivity) requireActivity()).getPupiloQuery();
        // Handed to parseMensajes as a way to re-run this refresh with the current segment.
        Runnable onChanged = this::refreshData;
        api.get("/api/alumno/mensajes" + query, (code, json, error) -> {
            if (binding == null || !isAdded() || activeSegment == 1) return; // fragmento reemplazado/destruido o "Mi Cuenta" elegida mientras volvia el request
            // No per-request snapshot is kept: with two segments, activeSegment still being 0
            // means this reply is still wanted.
            binding.swipeRefresh.setRefreshing(false);
            items.clear();
            // Success needs both a code below 400 and a body; anything else goes to the message
            // branch.
            if (code < 400 && json != null) {
                List<GenericCardItem> loaded = StudentSectionHelper.parseMensajes(requireActivity(), json.optJSONArray("data"), true, query, onChanged);
                items.addAll(loaded);
                adapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), "No hay comunicados publicados para tus pupilos.");
            } else {
                // Falls back to a generic text when the client gave no error message.
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, true, error != null ? error : "No hay comunicados.");
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a late messages reply returns at its binding check.
        binding = null;
    }
}
