/*
 * Shows the student's "Vida" tab as one card list with four chip-selected segments: annotations,
 * CRA resources and documents, messages, and account cards. onViewCreated builds the shared
 * adapter, adds one chip per segment and wires swipe-to-refresh, then calls refreshData for
 * whatever activeSegment holds. Segments 0 to 2 load from the API asynchronously, and each
 * callback clears and refills the shared items list. Segment 3 is built locally and synchronously.
 * binding is non-null only while the view exists, and both refreshData and every callback check it
 * before touching views.
 */
package cl.evdato.familia.estudiante;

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
import cl.evdato.familia.shared.CraHelper;
import cl.evdato.familia.shared.GenericCardAdapter;
import cl.evdato.familia.shared.GenericCardItem;
import cl.evdato.familia.shared.RefreshableTab;
import cl.evdato.familia.shared.StudentSectionHelper;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab "Vida" — Segmented tabs horizontales con Hoja de Vida, CRA y Documentos, Comunicados y Mi Cuenta.
 */
public class EstVidaFragment extends Fragment implements RefreshableTab {

    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    /**
     * Any value other than 0, 1 or 3 falls into the messages branch of refreshData, whose callback
     * then returns early unless the value is exactly 2.
     */
    private int activeSegment = 0; // 0: hoja de vida, 1: CRA, 2: mensajes, 3: cuenta y seguridad

    /**
     * refreshData only edits this list and then calls notifyDataSetChanged, so the code relies on
     * the adapter reading from this same instance.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    private GenericCardAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        binding = FragmentSegmentedListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // api is set here, before the refreshData call at the end of this method uses it.
        api = ApiClient.getInstance(requireContext());

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter exists before the first refreshData, so the notifyDataSetChanged calls
        // always have a target.
        adapter = new GenericCardAdapter(items);
        binding.recyclerView.setAdapter(adapter);

        // Chips de segmentos
        binding.hsvSegments.setVisibility(View.VISIBLE);
        // The position in this array is the value stored in activeSegment, so the order must match
        // the branches in refreshData.
        String[] titles = {"Hoja de Vida", "CRA y Documentos", "Comunicados", "Mi Cuenta"};
        for (int i = 0; i < titles.length; i++) {
            com.google.android.material.chip.Chip chip = new com.google.android.material.chip.Chip(requireContext());
            chip.setText(titles[i]);
            chip.setCheckable(true);
            // activeSegment starts at 0, so on a fresh view only the "Hoja de Vida" chip starts
            // checked.
            chip.setChecked(i == activeSegment);
            // The lambda can only capture an effectively final value, so the loop counter is
            // copied.
            final int index = i;
            // Every segment shares items and adapter, so a chip click only records the index
            // and reloads the list.
            chip.setOnClickListener(v -> {
                activeSegment = index;
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }

        // The pull-to-refresh spinner takes the tenant's primary color.
        binding.swipeRefresh.setColorSchemeColors(ThemeManager.parsePrimaryColor(api.getSession().getTenant()));
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        refreshData();
    }

    @Override
    public void refreshData() {
        // refreshData can be reached through RefreshableTab, the swipe listener or helper
        // callbacks after the view is gone or the fragment is detached, so it returns without
        // doing anything then.
        if (binding == null || !isAdded()) return;
        // The account segment needs no network: the spinner is stopped at once and the empty state
        // is forced off with false.
        if (activeSegment == 3) {
            binding.swipeRefresh.setRefreshing(false);
            items.clear();
            StudentSectionHelper.appendAccountCards(requireActivity(), items);
            adapter.notifyDataSetChanged();
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, false, null);
            return;
        }
        
        // The spinner stays on until a callback for the current segment stops it. A callback for
        // an older segment returns early, and the newer request's callback stops the spinner
        // instead.
        binding.swipeRefresh.setRefreshing(true);

        if (activeSegment == 0) {
            // Hoja de Vida — cargar anotaciones
            api.get("/api/alumno/anotaciones", (code, json, error) -> {
                // The response may arrive after onDestroyView or after another chip was picked, so
                // the binding and the segment are checked again before touching views.
                if (binding == null || !isAdded() || activeSegment != 0) return;
                binding.swipeRefresh.setRefreshing(false);
                items.clear();
                // With a code of 400 or above or a null body the list stays empty. For example, a
                // 500 with error "Sin conexión" leaves no cards and shows that error text instead
                // of the default message.
                if (code < 400 && json != null) {
                    items.addAll(StudentSectionHelper.parseAnotaciones(
                            requireActivity(), json.optJSONArray("data"), false, "", null));
                }
                adapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState,
                        items.isEmpty(), error != null ? error : "No registras anotaciones en tu hoja de vida.");
            });
        } else if (activeSegment == 1) {
            // CRA y Documentos — cargar recursos CRA
            api.get("/api/alumno/libros-cra", (code, json, error) -> {
                // The outer callback checks only the view. The segment is checked after the second
                // response, so switching chips during either request discards the result.
                if (binding == null || !isAdded()) return;
                // The two requests run one after the other, and cards are built once both answers
                // are in. Only a null body is treated as missing here; the response codes are not
                // examined.
                api.get("/api/alumno/catalogo-cra", (code2, json2, error2) -> {
                    if (binding == null || !isAdded() || activeSegment != 1) return;
                    binding.swipeRefresh.setRefreshing(false);
                    items.clear();
                    // Passing refreshData lets cards made by the helper reload this segment.
                    CraHelper.appendDocumentsAndCraCards(requireActivity(), "",
                            json != null ? json.optJSONArray("data") : null,
                            json2 != null ? json2.optJSONArray("data") : null,
                            items, this::refreshData);
                    adapter.notifyDataSetChanged();
                    UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), "Sin recursos CRA.");
                });
            });
        } else {
            // Mensajes — cargar comunicados
            api.get("/api/alumno/mensajes", (code, json, error) -> {
                if (binding == null || !isAdded() || activeSegment != 2) return;
                binding.swipeRefresh.setRefreshing(false);
                items.clear();
                if (code < 400 && json != null) {
                    items.addAll(StudentSectionHelper.parseMensajes(
                            requireActivity(), json.optJSONArray("data"), false, "", this::refreshData));
                }
                adapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState,
                        items.isEmpty(), error != null ? error : "No hay comunicados estudiantiles publicados.");
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the view hierarchy be released. Late callbacks then see null
        // and return.
        binding = null;
    }
}
