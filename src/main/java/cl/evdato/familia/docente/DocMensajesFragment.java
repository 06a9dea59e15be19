/*
 * Teacher messaging screen with three chip segments sharing one list: direct chats with guardians,
 * announcements the teacher sent, and institutional messages received. activeSegment decides which
 * endpoint refreshData calls, which adapter the list shows, and what the top button says or
 * whether it shows at all. Each reply is dropped if the view is gone or the segment changed
 * meanwhile. Chats use their own list and adapter, while the two card segments share items and
 * cardAdapter. The top button starts either the two-step course and student picker for a new chat
 * or the course announcement dialog.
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
import cl.evdato.familia.shared.ChatListAdapter;
import cl.evdato.familia.shared.GenericCardAdapter;
import cl.evdato.familia.shared.GenericCardItem;
import cl.evdato.familia.shared.RefreshableTab;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocMensajesFragment extends Fragment implements RefreshableTab {

    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    private ChatListAdapter threadAdapter;
    private GenericCardAdapter cardAdapter;
    /**
     * Raw conversation objects for ChatListAdapter, used only by segment 0.
     */
    private final List<JSONObject> threads = new ArrayList<>();
    /**
     * Card rows shared by segments 1 and 2; whichever reply last passes its segment check owns the
     * contents.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    /**
     * 0 chats, 1 sent announcements, 2 received inbox; matches each chip's index in setupSegments.
     */
    private int activeSegment = 0;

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
        
        threadAdapter = new ChatListAdapter(threads, true);
        cardAdapter = new GenericCardAdapter(items);

        int primary = ThemeManager.parsePrimaryColor(api.getSession().getTenant());

        ThemeManager.tintButton(binding.btnTopAction, primary);

        // Configurar la acción del botón superior dinámico
        binding.btnTopAction.setOnClickListener(v -> {
            // No branch for segment 2 because refreshData hides the button bar there.
            if (activeSegment == 0) {
                // Pestaña 1: Chats -> Seleccionar curso, luego estudiante
                pickCourseThenStudentForChat();
            } else if (activeSegment == 1) {
                // Pestaña 2: Comunicados -> Enviar a Curso
                DocenteDialogs.showSendMessageDialog(requireActivity(), 
                        ((DocenteMainActivity) requireActivity()).getCursosDetalle(), 
                        0, "", "", this::refreshData);
            }
        });

        setupSegments();
        binding.swipeRefresh.setColorSchemeColors(primary);
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the active segment each time the fragment comes back to the foreground, in
        // addition to onViewCreated's first call.
        if (binding != null && isAdded()) {
            refreshData();
        }
    }

    /**
     * Adds the three chips without clearing the group first, which holds because it only runs from
     * onViewCreated on a freshly inflated binding; each chip sets activeSegment to its own index
     * and reloads.
     */
    private void setupSegments() {
        binding.hsvSegments.setVisibility(View.VISIBLE);
        String[] labels = {"Chats Apoderados", "Comunicados Enviados", "Bandeja Recibidos"};
        for (int i = 0; i < labels.length; i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(labels[i]);
            chip.setCheckable(true);
            chip.setChecked(i == activeSegment);
            final int idx = i;
            chip.setOnClickListener(v -> {
                activeSegment = idx;
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }
    }

    @Override
    public void refreshData() {
        if (binding == null || !isAdded()) return;
        binding.swipeRefresh.setRefreshing(true);

        // Every branch swaps the RecyclerView adapter before requesting, so the list switches at
        // once and the empty state is settled when the reply arrives.
        if (activeSegment == 0) {
            // PESTAÑA 1: CHATS CON APODERADOS
            binding.topActionBar.setVisibility(View.VISIBLE);
            binding.btnTopAction.setText("+ Iniciar Chat con Apoderado");
            
            binding.recyclerView.setAdapter(threadAdapter);
            api.get("/api/movil/chat/conversaciones", (status, body, error) -> {
                // The view may be destroyed, or another segment picked, before the reply arrives,
                // as in the other segments.
                if (binding == null || !isAdded() || activeSegment != 0) return;
                binding.swipeRefresh.setRefreshing(false);
                threads.clear();

                JSONArray array = body != null ? body.optJSONArray("conversaciones") : null;
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject t = array.optJSONObject(i);
                        if (t != null) threads.add(t);
                    }
                }
                threadAdapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, threads.isEmpty(), "Aún no tienes chats directos activos con apoderados.");
            });

        } else if (activeSegment == 1) {
            // PESTAÑA 2: COMUNICADOS ENVIADOS
            binding.topActionBar.setVisibility(View.VISIBLE);
            binding.btnTopAction.setText("+ Enviar Comunicado a Curso");
            
            binding.recyclerView.setAdapter(cardAdapter);
            api.get("/api/docente/mensajes-enviados", (status, body, error) -> {
                // Without the segment check a slow reply could refill items while the inbox is
                // showing, since both segments share that list.
                if (binding == null || !isAdded() || activeSegment != 1) return;
                binding.swipeRefresh.setRefreshing(false);
                items.clear();

                JSONArray array = body != null ? body.optJSONArray("mensajes") : null;
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject msg = array.optJSONObject(i);
                        if (msg == null) continue;

                        int totalDest = msg.optInt("total_destinatarios", 0);
                        int leidos = msg.optInt("leidos_count", 0);
                        int confirmados = msg.optInt("confirmados_count", 0);

                        GenericCardItem item = new GenericCardItem();
                        item.title = msg.optString("titulo", "Comunicado");
                        // The badge shows the course, or the alcance field when curso is absent.
                        item.setBadgeStatus(msg.optString("curso", msg.optString("alcance", "")), "#1E3A8A", "#EFF6FF");
                        // A positive estudiante_id marks a message sent to one student, so id 57
                        // gives "Individual"; 0 or a missing field gives "Curso completo".
                        item.subtitle = UiHelpers.formatDate(msg.optString("created_at", "")) + " · " + (msg.optInt("estudiante_id", 0) > 0 ? "Individual" : "Curso completo");
                        item.body = msg.optString("cuerpo", "");
                        // Counts default to 0; with 30 recipients, 12 read, 5 confirmed and
                        // requiere_confirmacion 1 the footer reads "Leídos: 12/30 · Confirmados:
                        // 5/30", otherwise only "Leídos: 12/30".
                        item.footer = "Leídos: " + leidos + "/" + totalDest + (msg.optInt("requiere_confirmacion", 0) == 1 ? 
                                " · Confirmados: " + confirmados + "/" + totalDest : "");
                        items.add(item);
                    }
                }
                cardAdapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), error == null ? "No has enviado comunicados desde este portal." : error);
            });

        } else {
            // PESTAÑA 3: BANDEJA RECIBIDOS
            binding.topActionBar.setVisibility(View.GONE);
            
            binding.recyclerView.setAdapter(cardAdapter);
            api.get("/api/docente/mensajes-recibidos", (status, body, error) -> {
                if (binding == null || !isAdded() || activeSegment != 2) return;
                binding.swipeRefresh.setRefreshing(false);
                items.clear();

                JSONArray array = body != null ? body.optJSONArray("data") : null;
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject msg = array.optJSONObject(i);
                        if (msg == null) continue;

                        final int msgId = msg.optInt("id", 0);
                        // optInt covers a numeric 1 and optBoolean covers a boolean true, so the
                        // badge is right whichever form the server sends.
                        final boolean leido = msg.optInt("leido", 0) == 1 || msg.optBoolean("leido", false);

                        GenericCardItem item = new GenericCardItem();
                        item.title = msg.optString("titulo", "Aviso Institucional");
                        if (leido) {
                            item.setBadgeStatus("Leído", "#475569", "#F1F5F9");
                        } else {
                            item.setBadgeStatus("Nuevo", "#1E3A8A", "#EFF6FF");
                        }
                        item.subtitle = UiHelpers.firstNonEmpty(msg.optString("emisor_nombre", ""), "Dirección") + " · " + UiHelpers.formatDate(msg.optString("created_at", ""));
                        item.body = msg.optString("cuerpo", "");

                        // The mark-read action is offered only on unread messages with a positive
                        // id, so the endpoint is never called with 0.
                        if (!leido && msgId > 0) {
                            item.action1Label = "Marcar leído";
                            item.action1Click = () -> {
                                // Posts an empty JSON body; a status under 400 reloads the inbox,
                                // turning the badge to "Leído" and dropping the button, while a
                                // failure leaves the card unchanged with no message.
                                api.postJson("/api/docente/mensajes/" + msgId + "/leer", new JSONObject(), (s, b, e) -> {
                                    if (s < 400) refreshData();
                                });
                            };
                        }
                        items.add(item);
                    }
                }
                cardAdapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), error == null ? "No hay mensajes institucionales en tu bandeja." : error);
            });
        }
    }

    /**
     * Two chained dialogs: the chosen course loads its students, and only those flagged
     * apoderado_disponible are offered, listed as student name plus guardian name. An empty course
     * list, a failed load or a course with no eligible students ends with a toast instead of the
     * next dialog.
     */
    private void pickCourseThenStudentForChat() {
        List<String> courses = DocenteDialogs.extractCourseNames(((DocenteMainActivity) requireActivity()).getCursosDetalle());
        if (courses.isEmpty()) {
            UiHelpers.toast(requireContext(), "No tienes cursos asignados.");
            return;
        }

        String[] courseArray = courses.toArray(new String[0]);
        new AlertDialog.Builder(requireContext())
                .setTitle("1. Elige el curso del estudiante")
                .setItems(courseArray, (dialog, which) -> {
                    String selectedCurso = courseArray[which];
                    
                    api.get("/api/docente/alumnos?curso=" + Uri.encode(selectedCurso), (status, body, error) -> {
                        if (!isAdded()) return;
                        // A null body is handled like an error status, since the parsing below
                        // needs it.
                        if (status >= 400 || body == null) {
                            UiHelpers.toast(requireContext(), "No se pudo cargar la lista.");
                            return;
                        }
                        
                        JSONArray arr = body.optJSONArray("alumnos");
                        List<JSONObject> studentList = new ArrayList<>();
                        // Filled in step with studentList, so the index w2 picked in the second
                        // dialog addresses the same student; picking the third name returns
                        // studentList.get(2).
                        List<String> studentNames = new ArrayList<>();
                        if (arr != null) {
                            for (int j = 0; j < arr.length(); j++) {
                                JSONObject stu = arr.optJSONObject(j);
                                if (stu != null && stu.optBoolean("apoderado_disponible", false)) {
                                    studentList.add(stu);
                                    studentNames.add(stu.optString("nombre_completo", "") + " (Apod. " + stu.optString("nombre_apoderado", "") + ")");
                                }
                            }
                        }
                        
                        if (studentList.isEmpty()) {
                            UiHelpers.toast(requireContext(), "Ningún alumno de este curso tiene cuenta de apoderado activa.");
                            return;
                        }
                        
                        new AlertDialog.Builder(requireContext())
                                .setTitle("2. Elige estudiante / apoderado")
                                .setItems(studentNames.toArray(new String[0]), (d2, w2) -> {
                                    JSONObject selected = studentList.get(w2);
                                    // The chat starts from the student's id and full name plus the
                                    // course chosen in step one, which this inner lambda still
                                    // holds.
                                    DocenteDialogs.startChatWithStudentParent(requireActivity(), 
                                            selected.optInt("id", 0), 
                                            selected.optString("nombre_completo", ""), 
                                            selectedCurso);
                                })
                                .show();
                    });
                })
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Callbacks still pending after this see a null binding and stop.
        binding = null;
    }
}
