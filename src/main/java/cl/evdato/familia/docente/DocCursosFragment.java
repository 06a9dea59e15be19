/*
 * Teacher courses tab with up to two chip segments: the assigned courses, with drill-down into a
 * course's students, and an optional weekly block schedule. refreshData decides what to show from
 * activeSegment and selectedCourse. Segment 1 loads the schedule. A selected course loads its
 * students. Otherwise course cards are built locally from the host activity's data. Clicking a
 * course card sets selectedCourse, and the top button clears it to go back. Each request callback
 * discards its result if the fields changed while it was in flight. The host activity must be a
 * DocenteMainActivity.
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

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Teacher courses tab: assigned courses, the students of a course and the weekly block schedule. */
public class DocCursosFragment extends Fragment implements RefreshableTab {
    /**
     * Non-null only while the view exists; callbacks check it first.
     */
    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    /**
     * Shared with the adapter; always refilled in place and followed by a notify call.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    private GenericCardAdapter adapter;
    
    /**
     * Index of the checked chip; index 1 exists only when the "carga_horaria" module is enabled.
     */
    private int activeSegment = 0; // 0 = Mis Cursos, 1 = Mi Horario
    private String selectedCourse = ""; // Si tiene valor, estamos en la vista expandida del curso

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
        // Clearing the selection makes refreshData fall through to the course list.
        binding.btnTopAction.setOnClickListener(v -> {
            selectedCourse = "";
            refreshData();
        });

        // setupSegments adds chips without clearing, so it runs once per view creation.
        setupSegments();

        binding.swipeRefresh.setColorSchemeColors(primary);
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        refreshData();
    }

    private void setupSegments() {
        binding.hsvSegments.setVisibility(View.VISIBLE);
        List<String> segments = new ArrayList<>();
        segments.add("Mis Cursos");
        if (api.getSession().isModuleEnabled("carga_horaria")) {
            segments.add("Mi Horario");
        }

        for (int i = 0; i < segments.size(); i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(segments.get(i));
            chip.setCheckable(true);
            // The initial check follows activeSegment, which as a field outlives a view
            // recreation.
            chip.setChecked(i == activeSegment);
            final int index = i;
            chip.setOnClickListener(v -> {
                activeSegment = index;
                // Switching to the schedule clears the course, so returning to "Mis Cursos" shows
                // the list. Clicking "Mis Cursos" itself keeps any selected course.
                if (index == 1) selectedCourse = "";
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }
    }

    @Override
    public void refreshData() {
        if (binding == null || !isAdded()) return;
        DocenteMainActivity activity = (DocenteMainActivity) requireActivity();

        // Order of precedence: the schedule segment first, then a selected course, then the course
        // list.
        if (activeSegment == 1) {
            binding.topActionBar.setVisibility(View.GONE);
            loadTeacherSchedule();
            return;
        }

        if (!selectedCourse.isEmpty()) {
            binding.topActionBar.setVisibility(View.VISIBLE);
            binding.btnTopAction.setText("← Volver a Mis Cursos (" + selectedCourse + ")");
            loadCourseStudents(selectedCourse);
            return;
        }

        binding.topActionBar.setVisibility(View.GONE);
        binding.swipeRefresh.setRefreshing(false);
        items.clear();

        // Course cards come from the activity's already loaded data with no request, so the
        // spinner is stopped before the list is filled.
        for (JSONObject c : activity.getCursosDetalle()) {
            String courseName = c.optString("curso", "");
            String fancyName = UiHelpers.firstNonEmpty(c.optString("nombre_fantasia", ""));
            boolean esJefatura = c.optBoolean("es_jefatura", false);
            JSONArray subjects = c.optJSONArray("asignaturas");
            StringBuilder subjectsStr = new StringBuilder();
            if (subjects != null) {
                for (int j = 0; j < subjects.length(); j++) {
                    if (j > 0) subjectsStr.append(" · ");
                    subjectsStr.append(subjects.optString(j));
                }
            }

            GenericCardItem item = new GenericCardItem();
            item.title = courseName;
            if (esJefatura) {
                item.setBadgeStatus("Profesor Jefe", "#059669", "#ECFDF5");
            } else {
                item.setBadgeStatus("Asignatura", "#1E3A8A", "#EFF6FF");
            }
            // The fantasy name is shown only when non-empty and different from the course name
            // ignoring case, e.g. "1°A" against "1°a" is hidden.
            if (!fancyName.isEmpty() && !fancyName.equalsIgnoreCase(courseName)) {
                item.subtitle = fancyName;
            }
            // Subjects are joined with " · ", e.g. ["Lenguaje","Historia"] gives "Asignaturas:
            // Lenguaje · Historia". A missing or empty array gives the homeroom text.
            item.body = subjectsStr.length() > 0 ? "Asignaturas: " + subjectsStr : "Jefatura de curso asignada.";
            item.action1Label = "Ver Alumnos y Chatear";
            // Each lambda captures its own courseName, so clicks open the course of that card.
            item.action1Click = () -> {
                selectedCourse = courseName;
                refreshData();
            };
            // Tapping anywhere on the card does the same as the action button.
            item.cardClick = item.action1Click;
            items.add(item);
        }
        adapter.notifyDataSetChanged();
        UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), "No tienes cursos asignados todavía. Desliza para actualizar.");
    }

    private void loadCourseStudents(String curso) {
        binding.swipeRefresh.setRefreshing(true);
        // Module flags are read when the request starts, not when the response arrives.
        boolean allowChat = api.getSession().isModuleEnabled("mensajeria");
        boolean allowAnot = api.getSession().isModuleEnabled("anotaciones");

        api.get("/api/docente/alumnos?curso=" + Uri.encode(curso), (code, response, error) -> {
            // Dropped when the user has gone back to the list or to the schedule meanwhile.
            if (binding == null || !isAdded() || activeSegment != 0 || !curso.equals(selectedCourse)) return;
            binding.swipeRefresh.setRefreshing(false);
            items.clear();

            // Errors replace the whole list with the message, since the list was cleared just
            // above.
            if (code >= 400 || response == null) {
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, true, error != null ? error : "No fue posible cargar la lista del curso.");
                return;
            }
            JSONArray array = response.optJSONArray("alumnos");

            List<JSONObject> studentsList = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject alumno = array.optJSONObject(i);
                    if (alumno == null) continue;
                    studentsList.add(alumno);

                    int hijoId = alumno.optInt("id", 0);
                    int numeroLista = alumno.optInt("numero_lista", 0);
                    String nombreHijo = alumno.optString("nombre_completo", "Estudiante");
                    String rut = alumno.optString("rut", "");
                    String nombreApoderado = UiHelpers.firstNonEmpty(alumno.optString("nombre_apoderado", ""), "Apoderado");
                    boolean apoderadoDisponible = alumno.optBoolean("apoderado_disponible", false);

                    GenericCardItem item = new GenericCardItem();
                    // The list number is prefixed only when positive, e.g. 5 gives "5. Ana Soto";
                    // 0 or a missing value gives just the name.
                    item.title = (numeroLista > 0 ? numeroLista + ". " : "") + nombreHijo;
                    item.subtitle = "RUT " + rut + " · Apoderado: " + nombreApoderado;
                    if (!apoderadoDisponible) {
                        item.setBadgeStatus("Sin cuenta Apoderado", "#64748B", "#F1F5F9");
                    }

                    // Chat and the message action need both the messaging module and a parent
                    // account; the annotation action needs only its module.
                    if (allowChat && apoderadoDisponible) {
                        item.action1Label = "Chat Apoderado";
                        item.action1Click = () -> DocenteDialogs.startChatWithStudentParent(requireActivity(), hijoId, nombreHijo, curso);
                    }
                    if (allowAnot) {
                        item.action2Label = "Anotación";
                        // Null is passed for both the student list and the callback, since the
                        // student is already fixed.
                        item.action2Click = () -> DocenteDialogs.showCreateAnnotationDialog(
                                requireActivity(), hijoId, nombreHijo, null, null);
                    }
                    if (allowChat && apoderadoDisponible) {
                        item.action3Label = "Comunicado";
                        item.action3Click = () -> DocenteDialogs.showSendMessageDialog(
                                requireActivity(), ((DocenteMainActivity) requireActivity()).getCursosDetalle(), hijoId, nombreHijo, curso, null);
                    }
                    items.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), "Este curso aún no tiene estudiantes matriculados activos.");
        });
    }

    private void loadTeacherSchedule() {
        binding.swipeRefresh.setRefreshing(true);
        api.get("/api/docente/horario", (code, response, error) -> {
            // Dropped when the user left the schedule segment meanwhile.
            if (binding == null || !isAdded() || activeSegment != 1) return;
            binding.swipeRefresh.setRefreshing(false);
            items.clear();

            if (code >= 400 || response == null) {
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, true, error != null ? error : "No se pudo obtener tu horario docente.");
                return;
            }

            JSONObject horario = response.optJSONObject("horario");
            JSONObject bloquesHora = response.optJSONObject("bloques_hora");
            // The block time table is read under either key name.
            if (bloquesHora == null) bloquesHora = response.optJSONObject("bloques_horarios");

            if (horario != null) {
                // Only these five weekday keys are read; any other key in the schedule is ignored.
                List<String> days = Arrays.asList("Lunes", "Martes", "Miércoles", "Jueves", "Viernes");
                for (String day : days) {
                    JSONObject dayBlocks = horario.optJSONObject(day);
                    if (dayBlocks == null || dayBlocks.length() == 0) continue;

                    List<Integer> blockNums = new ArrayList<>();
                    // Keys are parsed as integers and sorted numerically, so "10" comes after "9".
                    // Non-numeric keys are skipped.
                    Iterator<String> keys = dayBlocks.keys();
                    while (keys.hasNext()) {
                        try { blockNums.add(Integer.parseInt(keys.next())); } catch (NumberFormatException ignored) {}
                    }
                    Collections.sort(blockNums);

                    StringBuilder sb = new StringBuilder();
                    for (int b : blockNums) {
                        JSONObject clase = dayBlocks.optJSONObject(String.valueOf(b));
                        if (clase == null) continue;
                        if (sb.length() > 0) sb.append("\n");

                        String range = "";
                        if (bloquesHora != null) range = bloquesHora.optString(String.valueOf(b), "");
                        
                        if (range.isEmpty()) {
                            // The time range comes from the server table, then from DEFAULT_BLOCKS
                            // for blocks 1 to 9, else a plain label. E.g. block 3 with no server
                            // entry gives "09:45 - 10:30", and block 12 gives "Bloque 12".
                            range = b >= 1 && b < DEFAULT_BLOCKS.length ? DEFAULT_BLOCKS[b] : "Bloque " + b;
                        }

                        sb.append(range).append("  ")
                          .append(UiHelpers.firstNonEmpty(clase.optString("asignatura", ""), "Clase"))
                          .append(" · ").append(clase.optString("curso", ""));
                    }

                    // A day whose blocks all lack class objects adds no card.
                    if (sb.length() > 0) {
                        GenericCardItem item = new GenericCardItem();
                        item.title = day;
                        // The count is of numeric keys, including any skipped above for not
                        // holding an object.
                        item.setBadgeStatus(blockNums.size() + " bloques", "#1E3A8A", "#EFF6FF");
                        item.body = sb.toString();
                        items.add(item);
                    }
                }
            }
            adapter.notifyDataSetChanged();
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), "Tu horario por bloques aún no está cargado en el establecimiento.");
        });
    }

    /**
     * Index 0 is a blank so block numbers map straight to positions; the lookup above never reads
     * it because it requires b >= 1.
     */
    private static final String[] DEFAULT_BLOCKS = {"", "08:00 - 08:45", "08:45 - 09:30", "09:45 - 10:30", "10:30 - 11:15", "11:30 - 12:15", "12:15 - 13:00", "13:45 - 14:30", "14:30 - 15:15", "15:15 - 16:00"};

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, pending callbacks see a null binding and return without touching views.
        binding = null;
    }
}
