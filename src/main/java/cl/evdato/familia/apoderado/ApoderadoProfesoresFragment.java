/*
 * Builds a two-segment screen for a guardian: one segment lists the chat conversations of the
 * selected student, the other lists the teachers of the student's course as cards with a chat
 * action. refreshData is the single loading path, called from view creation, resume,
 * swipe-to-refresh and chip clicks. It picks the adapter by activeSegment, issues one GET and
 * refills either threads or teachers, the lists given to the two adapters, before notifying them.
 * When the session has the "mensajeria" module off, no request is made and a fixed empty-state
 * message is shown instead. Teacher cards open an existing thread, or create one first, through
 * openOrStartChat.
 */
package cl.evdato.familia.apoderado;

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
import cl.evdato.familia.shared.ChatListAdapter;
import cl.evdato.familia.shared.ChatThreadActivity;
import cl.evdato.familia.shared.GenericCardAdapter;
import cl.evdato.familia.shared.GenericCardItem;
import cl.evdato.familia.shared.RefreshableTab;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApoderadoProfesoresFragment extends Fragment implements RefreshableTab {
    /**
     * Set in onCreateView and nulled in onDestroyView; every response callback checks it because a
     * response can arrive after the view is gone.
     */
    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    /**
     * Raw conversation objects from the server; the final list is cleared and refilled in place on
     * each segment-0 response, and this same instance was passed to threadAdapter.
     */
    private final List<JSONObject> threads = new ArrayList<>();
    /**
     * Card items built from the teacher response; also emptied when the messaging module is
     * disabled so no stale teachers remain.
     */
    private final List<GenericCardItem> teachers = new ArrayList<>();

    private ChatListAdapter threadAdapter;
    private GenericCardAdapter teacherAdapter;
    /**
     * Besides choosing what to load, each response callback compares against it to drop results
     * for a segment the user has left.
     */
    private int activeSegment = 0; // 0: Conversaciones, 1: Directorio de Profesores

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the returned root is attached to the container by the
        // fragment machinery.
        binding = FragmentSegmentedListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        api = ApiClient.getInstance(requireContext());
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Both adapters must exist before setupSegments and the first refreshData, since
        // refreshData swaps one of them onto the RecyclerView.
        threadAdapter = new ChatListAdapter(threads, false);
        teacherAdapter = new GenericCardAdapter(teachers);

        setupSegments();

        // The pull-to-refresh spinner uses the tenant's primary color.
        int primary = ThemeManager.parsePrimaryColor(api.getSession().getTenant());
        binding.swipeRefresh.setColorSchemeColors(primary);
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);

        // onResume also calls refreshData, so the first display starts two loads; each response
        // clears its list before filling, so a later response replaces rather than appends.
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // binding is null between onDestroyView and the next onCreateView, so a resume without a
        // view does not load.
        if (binding != null && isAdded()) {
            refreshData();
        }
    }

    private void setupSegments() {
        // One checkable Chip per label; array index i becomes segment number i, matching
        // activeSegment's 0/1 meaning.
        binding.hsvSegments.setVisibility(View.VISIBLE);
        String[] labels = {"Mis Conversaciones", "Profesores del Curso"};
        for (int i = 0; i < labels.length; i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(labels[i]);
            chip.setCheckable(true);
            chip.setChecked(i == activeSegment);
            // Copied into an effectively final local so the click lambda captures this chip's
            // index rather than the loop variable.
            int segment = i;
            chip.setOnClickListener(v -> {
                activeSegment = segment;
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }
    }

    @Override
    public void refreshData() {
        if (binding == null || !isAdded()) return;
        // The cast requires the host to be ApoderadoMainActivity; any other host throws
        // ClassCastException here.
        ApoderadoMainActivity hostActivity = (ApoderadoMainActivity) requireActivity();
        // Appended unchanged to the teacher path, so it carries its own query syntax when not
        // empty.
        String pupiloQuery = hostActivity.getPupiloQuery();
        // Disabled module: stop the spinner, show an emptied teacher list and the explanatory
        // message, and return without any request.
        if (!api.getSession().isModuleEnabled("mensajeria")) {
            binding.swipeRefresh.setRefreshing(false);
            binding.recyclerView.setAdapter(teacherAdapter);
            teachers.clear();
            teacherAdapter.notifyDataSetChanged();
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, true,
                "El módulo de mensajería directa no está activo en este establecimiento.");
            return;
        }
        // The spinner stays on until the matching callback; a callback for a segment the user
        // already left returns early, and the newer request's callback turns it off.
        binding.swipeRefresh.setRefreshing(true);

        if (activeSegment == 0) {
            binding.recyclerView.setAdapter(threadAdapter);
            int selectedId = hostActivity.getSelectedPupiloId();
            // Example: selectedId 42 gives "/api/movil/chat/conversaciones?estudiante_id=42"; 0 or
            // a negative id sends no query parameter.
            String path = "/api/movil/chat/conversaciones" + (selectedId > 0 ? "?estudiante_id=" + selectedId : "");
            api.get(path, (status, data, error) -> {
                // The response can arrive after the view is gone or the other segment was picked,
                // so the same guard is repeated before touching the binding.
                if (binding == null || !isAdded() || activeSegment != 0) return;
                binding.swipeRefresh.setRefreshing(false);
                threads.clear();
                // Null data or a missing "conversaciones" array leaves threads empty, which shows
                // the empty-state hint.
                JSONArray arr = data != null ? data.optJSONArray("conversaciones") : null;
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        // Non-object entries in the array are skipped.
                        if (obj != null) threads.add(obj);
                    }
                }
                threadAdapter.notifyDataSetChanged();
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, threads.isEmpty(),
                        "Aún no tienes conversaciones iniciadas. Toca \"Profesores del Curso\" para escribir a un docente.");
            });
        } else {
            binding.recyclerView.setAdapter(teacherAdapter);
            api.get("/api/alumno/profesores" + pupiloQuery, (status, data, error) -> {
                if (binding == null || !isAdded() || activeSegment != 1) return;
                binding.swipeRefresh.setRefreshing(false);
                // When data is null the selectedId below becomes 0, but then no cards are built,
                // so it is never used.
                teachers.clear();
                // Extraemos el id del estudiante seleccionado para chatear.
                // Si la respuesta no lo trae, se usa el pupilo seleccionado.
                int selectedId = data != null
                        ? data.optInt("estudiante_id",
                                ((ApoderadoMainActivity) requireActivity()).getSelectedPupiloId())
                        : 0;
                JSONArray arr = data != null ? data.optJSONArray("profesores") : null;
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj == null) continue;
                        GenericCardItem item = new GenericCardItem();
                        item.title = obj.optString("nombre", "Docente");
                        // Head-teacher flag adds a badge with fixed text and background colors.
                        if (obj.optBoolean("es_profesor_jefe", false)) {
                            item.setBadgeStatus("Profesor Jefe", "#059669", "#ECFDF5");
                        }
                        JSONArray asignaturas = obj.optJSONArray("asignaturas");
                        StringBuilder sb = new StringBuilder();
                        if (asignaturas != null) {
                            // Joins subject names with ", ", e.g. ["Matemática","Física"] becomes
                            // "Matemática, Física".
                            for (int j = 0; j < asignaturas.length(); j++) {
                                if (j > 0) sb.append(", ");
                                sb.append(asignaturas.optString(j));
                            }
                        }
                        // With no subjects, falls back to asignatura_principal, and to "Docente"
                        // when that is empty too.
                        item.subtitle = sb.length() > 0 ? sb.toString()
                                : UiHelpers.firstNonEmpty(obj.optString("asignatura_principal", ""), "Docente");

                        // Cuerpo con el último mensaje.
                        String ultimo = UiHelpers.firstNonEmpty(obj.optString("ultimo_mensaje", ""));
                        if (!ultimo.isEmpty()) {
                            item.body = "Último mensaje: " + ultimo;
                        }

                        // Botón "Abrir Chat" / "Enviar Mensaje" si el chat está disponible.
                        int convId = obj.optInt("conversacion_id", 0);
                        // Defaults to true, so a teacher without the flag still gets a chat
                        // button.
                        boolean disponible = obj.optBoolean("chat_disponible", true);
                        if (disponible) {
                            // A positive conversacion_id means a thread exists; 0 means one must
                            // be created on click.
                            item.action1Label = convId > 0 ? "Abrir Chat" : "Enviar Mensaje";
                            // item.subtitle is read when clicked, and selectedId is shared by
                            // every card of this response.
                            item.action1Click = () -> openOrStartChat(selectedId, obj, item.subtitle, convId);
                        } else {
                            // Unavailable teachers get a footer note and no action.
                            item.footer = "Docente sin cuenta activa para chat móvil.";
                        }
                        teachers.add(item);
                    }
                }
                teacherAdapter.notifyDataSetChanged();
                // Uses the request's error text when present, otherwise a fixed "no teachers"
                // message.
                UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, teachers.isEmpty(), error == null
                        ? "No se encontraron profesores asignados al curso del pupilo." : error);
            });
        }
    }

    /**
     * Abre el hilo si la conversación ya existe; si no, llama a
     * `POST /api/movil/chat/iniciar` para crearla y luego abre el
     * hilo. Esto permite al apoderado escribir a un docente con el
     * que aún no había contacto previo.
     */
    private void openOrStartChat(int estudianteId, JSONObject docenteObj,
                                 String subject, int convId) {
        // An existing thread opens directly with the teacher name as title and the subject line as
        // subtitle, skipping the server call.
        if (convId > 0) {
            android.content.Intent intent = new android.content.Intent(requireContext(),
                    ChatThreadActivity.class);
            intent.putExtra(ChatThreadActivity.EXTRA_CONV_ID, convId);
            intent.putExtra(ChatThreadActivity.EXTRA_TITLE,
                    docenteObj.optString("nombre", "Docente"));
            intent.putExtra(ChatThreadActivity.EXTRA_SUBTITLE, subject);
            startActivity(intent);
            return;
        }
        // The try is needed because JSONObject.put declares JSONException; anything thrown while
        // building or sending is swallowed with no message.
        try {
            JSONObject body = new JSONObject();
            body.put("estudiante_id", estudianteId);
            // Each teacher id is sent only when positive, so the body may carry one, both or
            // neither.
            int docenteUserId = docenteObj.optInt("docente_user_id", 0);
            int docenteFuncionarioId = docenteObj.optInt("funcionario_id", 0);
            if (docenteUserId > 0) {
                body.put("docente_user_id", docenteUserId);
            }
            if (docenteFuncionarioId > 0) {
                body.put("docente_funcionario_id", docenteFuncionarioId);
            }
            // Example: an empty asignatura_principal with subject "Matemática, Física" sends
            // "Matemática, Física".
            String asignaturaNombre = UiHelpers.firstNonEmpty(
                    docenteObj.optString("asignatura_principal", ""), subject);
            body.put("asignatura_nombre", asignaturaNombre);
            api.postJson("/api/movil/chat/iniciar", body, (status, data, error) -> {
                // Only isAdded is checked because this callback uses no binding.
                if (!isAdded()) return;
                // Failure is any of: HTTP status 400 or above, no data, or success not true; the
                // server error text is preferred for the toast.
                if (status >= 400 || data == null || !data.optBoolean("success", false)) {
                    UiHelpers.toast(requireContext(), error != null
                            ? error : "No fue posible iniciar el chat.");
                    return;
                }
                JSONObject conv = data.optJSONObject("conversacion");
                int newConvId = conv != null ? conv.optInt("id", 0) : 0;
                // A successful reply without a positive conversation id opens nothing and shows no
                // message.
                if (newConvId > 0) {
                    android.content.Intent intent = new android.content.Intent(requireContext(),
                            ChatThreadActivity.class);
                    intent.putExtra(ChatThreadActivity.EXTRA_CONV_ID,
                            newConvId);
                    intent.putExtra(ChatThreadActivity.EXTRA_TITLE,
                            docenteObj.optString("nombre", "Docente"));
                    intent.putExtra(ChatThreadActivity.EXTRA_SUBTITLE, subject);
                    startActivity(intent);
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets pending callbacks detect the destroyed view.
        binding = null;
    }
}
