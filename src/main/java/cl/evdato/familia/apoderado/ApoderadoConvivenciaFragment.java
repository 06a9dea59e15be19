/*
 * Shows one of four lists for the pupil chosen in the host activity, picked with chips, and lets
 * the guardian send an absence justification with an optional file. refreshData calls the endpoint
 * for the active segment with the activity's pupil query and turns the JSON into GenericCardItem
 * cards. finishLoad puts those cards into the shared items list, but only if the same segment is
 * still selected. showJustificarDialog clears the attachment fields, onDocumentPicked fills them
 * from the document picker, and the dialog's submit handler posts them as multipart and then
 * refreshes the list.
 */
package cl.evdato.familia.apoderado;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import cl.evdato.familia.R;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.FragmentSegmentedListBinding;
import cl.evdato.familia.shared.CraHelper;
import cl.evdato.familia.shared.FileOpenHelper;
import cl.evdato.familia.shared.GenericCardAdapter;
import cl.evdato.familia.shared.GenericCardItem;
import cl.evdato.familia.shared.RefreshableTab;
import cl.evdato.familia.shared.StudentSectionHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Convivencia segments for the Apoderado:
 * Anotaciones / Atrasos / Justificaciones / CRA y Documentos.
 */
public class ApoderadoConvivenciaFragment extends Fragment implements RefreshableTab {

    /**
     * These indices follow the order of the chip labels in setupSegments; index 3 (CRA y
     * Documentos) has no constant and is handled by the final branch of refreshData.
     */
    private static final int SEGMENT_ANOTACIONES = 0;
    private static final int SEGMENT_ATRASOS = 1;
    private static final int SEGMENT_JUSTIFICACIONES = 2;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; onDocumentPicked stops reading as soon as its running
     * total goes past this.
     */
    private static final int MAX_JUSTIF_FILE_BYTES = 8 * 1024 * 1024;

    /**
     * Set to null in onDestroyView; every network callback that checks it returns early after the
     * view is gone.
     */
    private FragmentSegmentedListBinding binding;
    private ApiClient api;
    /**
     * One list owned by the fragment and shared with the adapter; finishLoad clears and refills it
     * in place, so the adapter keeps the same reference.
     */
    private final List<GenericCardItem> items = new ArrayList<>();
    private GenericCardAdapter adapter;

    /**
     * The segment whose data is wanted; refreshData copies it at request time so that late answers
     * can be recognised and dropped.
     */
    private int activeSegment = SEGMENT_ANOTACIONES;

    /**
     * Null means no attachment. It is reset by showJustificarDialog and set only after a file has
     * been read completely.
     */
    private byte[] selectedFileBytes;
    private String selectedFileName = "";
    private String selectedMimeType = "application/octet-stream";
    /**
     * The file label of the dialog opened most recently, kept so the picker result can update it.
     */
    private TextView activeDialogFileLabel;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment reaches the created state.
     */
    private final ActivityResultLauncher<String[]> filePicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onDocumentPicked);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSegmentedListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client is fetched here, before any refresh, because refreshData and the dialog both
        // use it.
        api = ApiClient.getInstance(requireContext());

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new GenericCardAdapter(items);
        binding.recyclerView.setAdapter(adapter);

        // One tenant color tints both the top button and the pull-to-refresh spinner.
        int primary = ThemeManager.parsePrimaryColor(api.getSession().getTenant());
        ThemeManager.tintButton(binding.btnTopAction, primary);
        // The button opens the justification dialog; setupSegments shows its bar only while the
        // Justificaciones segment is active.
        binding.btnTopAction.setText("+ Justificar Inasistencia");
        binding.btnTopAction.setOnClickListener(v -> showJustificarDialog());

        setupSegments();

        binding.swipeRefresh.setColorSchemeColors(primary);
        binding.swipeRefresh.setOnRefreshListener(this::refreshData);
        refreshData();
    }

    /**
     * Adds one checkable chip per label. A tap stores that chip's index, shows or hides the action
     * bar, and reloads; for example, tapping the third chip (i = 2) selects
     * SEGMENT_JUSTIFICACIONES and shows the bar.
     */
    private void setupSegments() {
        binding.hsvSegments.setVisibility(View.VISIBLE);
        String[] labels = new String[]{"Anotaciones", "Atrasos", "Justificaciones", "CRA y Documentos"};
        for (int i = 0; i < labels.length; i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(labels[i]);
            chip.setCheckable(true);
            chip.setChecked(i == activeSegment);
            // A final copy of the loop index, because the click lambda can only capture
            // effectively final values.
            final int targetSegment = i;
            chip.setOnClickListener(v -> {
                activeSegment = targetSegment;
                binding.topActionBar.setVisibility(activeSegment == SEGMENT_JUSTIFICACIONES
                        ? View.VISIBLE
                        : View.GONE);
                refreshData();
            });
            binding.chipGroupSegments.addView(chip);
        }
        // Sets the first visibility to match the starting segment; with the default, Anotaciones,
        // the bar is hidden.
        binding.topActionBar.setVisibility(activeSegment == SEGMENT_JUSTIFICACIONES ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refreshData() {
        // Skips the call when the view is destroyed or the fragment is detached, for example when
        // this method is reached again through a callback.
        if (binding == null || !isAdded()) return;
        binding.swipeRefresh.setRefreshing(true);

        // The query string is appended to every endpoint below; the cast requires the host to be
        // ApoderadoMainActivity.
        String query = ((ApoderadoMainActivity) requireActivity()).getPupiloQuery();
        // A snapshot of the segment, so finishLoad can tell whether the user switched chips while
        // the request was in flight.
        int segment = activeSegment;

        if (activeSegment == SEGMENT_ANOTACIONES) {
            api.get("/api/alumno/anotaciones" + query, (status, json, error) -> {
                if (binding == null || !isAdded()) return;
                // A null json gives a null list, which finishLoad shows as the error state rather
                // than as an empty list.
                List<GenericCardItem> parsed = json != null
                        ? StudentSectionHelper.parseAnotaciones(requireActivity(), json.optJSONArray("data"), true, query, this::refreshData)
                        : null;
                finishLoad(segment, status, parsed, error, "No se registran anotaciones en la hoja de vida.");
            });
            return;
        }

        if (activeSegment == SEGMENT_ATRASOS) {
            api.get("/api/alumno/atrasos" + query, (status, json, error) -> {
                List<GenericCardItem> parsed = json != null
                        ? StudentSectionHelper.parseAtrasos(json.optJSONArray("data"))
                        : null;
                finishLoad(segment, status, parsed, error, "Sin registros de atrasos en el año escolar.");
            });
            return;
        }

        if (activeSegment == SEGMENT_JUSTIFICACIONES) {
            api.get("/api/alumno/justificaciones" + query, (status, json, error) -> {
                if (binding == null || !isAdded()) return;
                List<GenericCardItem> out = new ArrayList<>();
                JSONArray data = json != null ? json.optJSONArray("data") : null;
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.optJSONObject(i);
                        if (row == null) continue;

                        GenericCardItem card = new GenericCardItem();
                        // The title starts from fecha_inicio, or from fecha when that is absent,
                        // so a single-day record shows one date.
                        String range = UiHelpers.formatDate(row.optString("fecha_inicio", row.optString("fecha", "")));
                        String end = UiHelpers.firstNonEmpty(row.optString("fecha_fin", ""));
                        // An end date is added as "<inicio> al <fin>" only when present; the check
                        // on the text "null" keeps a JSON null value out of the title.
                        if (!end.isEmpty() && !"null".equalsIgnoreCase(end)) {
                            range += " al " + UiHelpers.formatDate(end);
                        }
                        card.title = range;

                        String estado = UiHelpers.firstNonEmpty(row.optString("estado", ""), "Enviada");
                        // A case-insensitive substring test, so "Aprobada" gets the green badge;
                        // any other state, including the default "Enviada", gets the blue one.
                        if (estado.toLowerCase().contains("aproba")) {
                            card.setBadgeStatus(estado, "#059669", "#ECFDF5");
                        } else {
                            card.setBadgeStatus(estado, "#1E3A8A", "#EFF6FF");
                        }
                        card.subtitle = UiHelpers.firstNonEmpty(row.optString("tipo", ""), "Justificación");
                        card.body = UiHelpers.firstNonEmpty(row.optString("motivo", ""), "");

                        String archivoUrl = UiHelpers.firstNonEmpty(row.optString("archivo_url", ""));
                        String archivoNombre = UiHelpers.firstNonEmpty(row.optString("archivo_nombre", ""), "comprobante.pdf");
                        // The download action is offered only when the row says it has a file and
                        // a URL is present; without archivo_nombre the label uses comprobante.pdf.
                        if (row.optBoolean("tiene_archivo", false) && !archivoUrl.isEmpty()) {
                            card.action1Label = "Ver comprobante (" + archivoNombre + ")";
                            card.action1Click = () -> FileOpenHelper.downloadAndOpenAuthenticated(
                                    requireActivity(),
                                    archivoUrl,
                                    archivoNombre
                            );
                        }
                        out.add(card);
                    }
                }

                // A null json is passed on as a null list (error state); otherwise out, even when
                // empty, gives either cards or the empty message.
                finishLoad(
                        segment,
                        status,
                        json == null ? null : out,
                        error,
                        "Aún no has enviado justificaciones de inasistencia."
                );
            });
            return;
        }

        // The CRA segment needs two responses. The catalogue request starts only after the books
        // request returns, and either array is null when its response had no JSON.
        api.get("/api/alumno/libros-cra" + query, (libStatus, libJson, libError) -> {
            if (binding == null || !isAdded()) return;
            api.get("/api/alumno/catalogo-cra" + query, (catStatus, catJson, catError) -> {
                if (binding == null || !isAdded()) return;
                ArrayList<GenericCardItem> out = new ArrayList<>();
                CraHelper.appendDocumentsAndCraCards(
                        requireActivity(),
                        query,
                        libJson != null ? libJson.optJSONArray("data") : null,
                        catJson != null ? catJson.optJSONArray("data") : null,
                        out,
                        this::refreshData
                );
                // Passes status 0 and a null error, so finishLoad shows the cards or the empty
                // message here, never error text.
                finishLoad(segment, 0, out, null, "Sin recursos CRA disponibles.");
            });
        });
    }

    /**
     * Clears the attachment state so a file picked for an earlier dialog is not sent with this
     * one.
     */
    private void showJustificarDialog() {
        selectedFileBytes = null;
        selectedFileName = "";
        selectedMimeType = "application/octet-stream";

        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_justificar_inasistencia, null);
        EditText etFecha = view.findViewById(R.id.etJustFecha);
        EditText etFechaFin = view.findViewById(R.id.etJustFechaFin);
        Spinner spTipo = view.findViewById(R.id.spJustTipo);
        EditText etMotivo = view.findViewById(R.id.etJustMotivo);
        MaterialButton btnAttach = view.findViewById(R.id.btnJustAttach);
        activeDialogFileLabel = view.findViewById(R.id.tvJustFileName);

        String[] tipos = new String[]{
                "Enfermedad / Certificado Médico",
                "Trámite Familiar",
                "Fuerza Mayor",
                "Otro"
        };
        spTipo.setAdapter(new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                tipos
        ));

        // Fills in today's date as yyyy-MM-dd; Calendar.MONTH starts at zero, so January (0)
        // becomes "01".
        Calendar today = Calendar.getInstance();
        etFecha.setText(String.format(
                Locale.US,
                "%04d-%02d-%02d",
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH)
        ));

        etFecha.setOnClickListener(v -> pickIsoDate(etFecha));
        etFechaFin.setOnClickListener(v -> pickIsoDate(etFechaFin));

        // The MIME filter limits the picker to PDF, JPEG and PNG; the result arrives in
        // onDocumentPicked.
        btnAttach.setOnClickListener(v -> filePicker.launch(new String[]{"application/pdf", "image/jpeg", "image/png"}));

        // The positive button is given a null listener here and its real listener in
        // onShowListener, so a failed check does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Justificar Inasistencia")
                .setView(view)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Enviar Justificación", null)
                .create();

        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String fecha = etFecha.getText().toString().trim();
            String fechaFin = etFechaFin.getText().toString().trim();
            String motivo = etMotivo.getText().toString().trim();
            String tipo = tipos[spTipo.getSelectedItemPosition()];

            // Requires a date and a reason of at least 4 characters after trimming: "gripe" (5)
            // passes, "tos" (3) is rejected.
            if (fecha.isEmpty() || motivo.length() < 4) {
                UiHelpers.toast(requireContext(), "Indica la fecha y un motivo claro.");
                return;
            }

            // Disabled so the user cannot submit twice while waiting; the failure branch enables
            // it again.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            Map<String, String> fields = new HashMap<>();
            fields.put("fecha", fecha);
            // fecha_fin is sent only when the user filled it in, so a single-day absence sends
            // fecha alone.
            if (!fechaFin.isEmpty()) fields.put("fecha_fin", fechaFin);
            fields.put("tipo", tipo);
            fields.put("motivo", motivo);

            int pupiloId = ((ApoderadoMainActivity) requireActivity()).getSelectedPupiloId();
            // pupilo_id is added only for a positive id; otherwise the request carries no pupil
            // field.
            if (pupiloId > 0) {
                fields.put("pupilo_id", String.valueOf(pupiloId));
            }

            // The file fields are passed as they stand, so selectedFileBytes is null when nothing
            // was attached.
            api.postMultipart(
                    "/api/alumno/justificar-inasistencia",
                    fields,
                    selectedFileBytes,
                    selectedFileName,
                    selectedMimeType,
                    "archivo",
                    (status, body, error) -> {
                        if (!isAdded()) return;
                        // A status of 400 or more, or a missing body, counts as failure: the
                        // dialog stays open and shows the server error or a default message.
                        if (status >= 400 || body == null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            UiHelpers.toast(requireContext(), error == null ? "No se pudo enviar la justificación." : error);
                            return;
                        }
                        // On success the dialog closes, shows the server's message if it has one,
                        // and reloads the active segment.
                        dialog.dismiss();
                        UiHelpers.toast(
                                requireContext(),
                                body.optString("message", "Justificación registrada correctamente.")
                        );
                        refreshData();
                    }
            );
        }));

        dialog.show();
    }

    /**
     * Opens a date picker set to today and writes the chosen date as yyyy-MM-dd; the picker's
     * month is zero-based, hence month + 1.
     */
    private void pickIsoDate(EditText targetField) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(
                requireContext(),
                (view, year, month, dayOfMonth) -> targetField.setText(
                        String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)
                ),
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        picker.show();
    }

    private void onDocumentPicked(@Nullable Uri uri) {
        // The URI is null when the user leaves the picker without choosing a file.
        if (uri == null || !isAdded()) return;
        try {
            String mime = requireContext().getContentResolver().getType(uri);
            // Fallback name, used when the provider returns no display name column.
            String name = "certificado.pdf";
            try (Cursor c = requireContext().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) name = c.getString(idx);
                }
            }

            try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                if (in == null) return;
                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                // Copies in 8192-byte chunks and keeps a running total. A 9 MB file passes
                // 8,388,608 partway through, shows the toast and returns, leaving any earlier
                // selection as it was.
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_JUSTIF_FILE_BYTES) {
                        UiHelpers.toast(requireContext(), "El archivo supera el máximo permitido de 8 MB.");
                        return;
                    }
                    out.write(buffer, 0, read);
                }
                // The file name, bytes and MIME type are stored together, only after a complete
                // read, so a partial file is never kept.
                selectedFileBytes = out.toByteArray();
                selectedFileName = name;
                selectedMimeType = mime == null ? "application/octet-stream" : mime;
                if (activeDialogFileLabel != null) {
                    activeDialogFileLabel.setText("Adjunto listo: " + name);
                    activeDialogFileLabel.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            UiHelpers.toast(requireContext(), "No se pudo leer el archivo seleccionado.");
        }
    }

    private void finishLoad(int segment, int status, List<GenericCardItem> parsedItems, String error, String emptyMessage) {
        // An answer for a segment that is no longer selected is dropped.
        if (binding == null || !isAdded() || segment != activeSegment) return;
        binding.swipeRefresh.setRefreshing(false);
        items.clear();
        // A status of 400 or more, or a null list, shows the error text, or the empty message when
        // there is no error text.
        if (status >= 400 || parsedItems == null) {
            UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, true, error != null ? error : emptyMessage);
            return;
        }

        items.addAll(parsedItems);
        adapter.notifyDataSetChanged();
        // On success the empty-state view appears only when the new list has no cards.
        UiHelpers.setEmptyState(binding.recyclerView, binding.tvEmptyState, items.isEmpty(), emptyMessage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
