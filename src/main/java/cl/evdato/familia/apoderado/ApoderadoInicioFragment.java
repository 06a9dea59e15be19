/*
 * Shows the guardian's home dashboard for the selected pupil: a greeting from the stored profile,
 * the pupil's name, course, photo, grade average and attendance, a chat banner, and up to three
 * upcoming evaluations. onViewCreated themes and wires four quick-action buttons and the banner to
 * tab switches or dialogs on the hosting ApoderadoMainActivity, then calls refreshData, which the
 * swipe gesture and the activity's pupil switch also call. refreshData sends three separate GET
 * requests with the same pupil query. Each callback checks that the binding still exists and the
 * fragment is attached before touching views, because onDestroyView clears the binding.
 */
package cl.evdato.familia.apoderado;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cl.evdato.familia.R;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.FragmentHomeDashboardBinding;
import cl.evdato.familia.shared.RefreshableTab;
import cl.evdato.familia.shared.StudentSectionHelper;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class ApoderadoInicioFragment extends Fragment implements RefreshableTab {
    /**
     * Holds the inflated views only between onCreateView and onDestroyView and is null otherwise,
     * which refreshData and every network callback test before use.
     */
    private FragmentHomeDashboardBinding binding;
    private ApiClient api;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentHomeDashboardBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // refreshData reads this field, so it must be set before the first refresh below and
        // before the swipe listener can fire.
        api = ApiClient.getInstance(requireContext());
        SchoolTenant tenant = api.getSession().getTenant();
        // The same tenant colour tints the first quick button and the swipe spinner.
        int primary = ThemeManager.parsePrimaryColor(tenant);

        ThemeManager.tintButton(binding.btnHomeQuick1, primary);
        binding.btnHomeQuick1.setText("Chat con Docentes");
        binding.btnHomeQuick2.setText("Justificar Inasistencia");
        binding.btnHomeQuick3.setText("Credencial QR");
        binding.btnHomeQuick4.setText("Certificado");

        binding.btnHomeQuick1.setOnClickListener(v -> host().selectTab(R.id.nav_ap_profesores));
        binding.btnHomeQuick2.setOnClickListener(v -> host().selectTab(R.id.nav_ap_convivencia));
        // The pupil query is read at click time, so a pupil chosen after this view was built is
        // still the one used.
        binding.btnHomeQuick3.setOnClickListener(v -> StudentSectionHelper.showCredencialDialog(requireActivity(), host().getPupiloQuery()));
        binding.btnHomeQuick4.setOnClickListener(v -> StudentSectionHelper.showCertificadoDialog(requireActivity(), host().getPupiloQuery()));

        binding.cardHomeChatBanner.setOnClickListener(v -> host().selectTab(R.id.nav_ap_profesores));

        binding.swipeHome.setColorSchemeColors(primary);
        binding.swipeHome.setOnRefreshListener(this::refreshData);

        refreshData();
    }

    @Override
    public void refreshData() {
        // Guards calls from the swipe or from the activity's pupil switch that arrive after the
        // view has been destroyed.
        if (binding == null || !isAdded()) return;
        binding.swipeHome.setRefreshing(true);

        // Empty when no pupil is selected, so the requests go to the bare path; for pupil id 12 it
        // is "?pupilo_id=12".
        String q = host().getPupiloQuery();

        // 1. Load up Profile Session header info
        JSONObject profile = api.getSession().getProfile();
        String guardianName = profile != null ? profile.optString("name", "Apoderado") : "Apoderado";
        binding.tvHomeGreeting.setText("Bienvenido/a, " + guardianName);

        // 2. Load current child dashboard
        api.get("/api/alumno/me" + q, (code, json, error) -> {
            if (binding == null || !isAdded()) return;
            // Only this request stops the spinner, so it stops when the student data returns, even
            // if chat or evaluations are still pending, and it also stops on an error.
            binding.swipeHome.setRefreshing(false);
            // On failure the texts from the previous load stay on screen.
            if (code < 400 && json != null) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    binding.tvHomeStudentName.setText(data.optString("nombre_completo", "Pupilo"));
                    binding.tvHomeStudentMeta.setText(data.optString("curso", "") + " · RUT " + data.optString("rut", ""));

                    String fotoUrl = UiHelpers.firstNonEmpty(data.optString("foto_url", ""));
                    // An empty photo URL falls back to the school icon directly instead of going
                    // through Glide.
                    if (!fotoUrl.isEmpty()) {
                        Glide.with(this).load(fotoUrl).circleCrop().placeholder(R.drawable.ic_school_24).into(binding.ivStudentAvatar);
                    } else {
                        binding.ivStudentAvatar.setImageResource(R.drawable.ic_school_24);
                    }

                    double prom = data.optDouble("promedio_general", 0.0);
                    // The server flag wins when present, and when absent the average itself
                    // decides; a non-positive average always shows S/N, e.g. 0.0 gives S/N in the
                    // zero-grade colour while 5.8 is formatted and coloured by its value.
                    boolean sinDatos = data.optBoolean("promedio_sin_datos", prom <= 0.0);
                    if (sinDatos || prom <= 0.0) {
                        binding.tvHomePromedio.setText("S/N");
                        binding.tvHomePromedio.setTextColor(UiHelpers.gradeColor(0.0));
                        binding.tvHomePromedioHint.setText("Sin notas registradas");
                    } else {
                        binding.tvHomePromedio.setText(UiHelpers.formatGrade(prom));
                        binding.tvHomePromedio.setTextColor(UiHelpers.gradeColor(prom));
                        binding.tvHomePromedioHint.setText("Escala 1.0 - 7.0");
                    }

                    double asis = data.optDouble("asistencia_pct", 0.0);
                    // Unlike the average, a missing flag counts as having data, so a missing
                    // percentage shows as 0.0%; Locale.US keeps the dot separator, e.g. 91.26
                    // shows as 91.3%.
                    boolean asistenciaSinDatos = data.optBoolean("asistencia_sin_datos", false);
                    if (asistenciaSinDatos) {
                        binding.tvHomeAsistencia.setText("Sin reg.");
                        binding.tvHomeAsistenciaHint.setText("Aún sin registro diario");
                    } else {
                        binding.tvHomeAsistencia.setText(String.format(java.util.Locale.US, "%.1f%%", asis));
                        binding.tvHomeAsistenciaHint.setText("Asistencia acumulada");
                    }
                }
            }
        });

        // 3. Chat conversations and unread count
        api.get("/api/movil/chat/conversaciones" + q, (code, json, error) -> {
            if (binding == null || !isAdded()) return;
            // A failed request leaves the banner's visibility and title as they were.
            if (code < 400 && json != null) {
                int unread = json.optInt("total_no_leidos", 0);
                org.json.JSONArray conversaciones = json.optJSONArray("conversaciones");
                int total = conversaciones != null ? conversaciones.length() : 0;

                binding.cardHomeChatBanner.setVisibility(View.VISIBLE);
                // Unread messages take priority: 3 unread shows the unread text, while 0 unread
                // with 5 conversations shows the conversation count.
                String titleText = unread > 0
                        ? "Tienes " + unread + " mensajes sin leer de docentes"
                        : "Chat directo con Profesores (" + total + " conversaciones)";
                binding.tvHomeChatBannerTitle.setText(titleText);
            }
        });

        // 4. Upcoming Evaluations
        api.get("/api/alumno/evaluaciones" + q, (code, json, error) -> {
            if (binding == null || !isAdded()) return;
            // Cleared first so repeated refreshes replace the rows instead of stacking them.
            binding.llHomeUpcomingEvals.removeAllViews();
            // A failed request, a missing array and an empty array all show the same placeholder
            // row.
            if (code >= 400 || json == null || json.optJSONArray("data") == null || json.optJSONArray("data").length() == 0) {
                TextView emptyTv = new TextView(requireContext());
                emptyTv.setText("No hay evaluaciones próximas publicadas.");
                emptyTv.setTextColor(getResources().getColor(R.color.text_muted, null));
                emptyTv.setPadding(4, 8, 4, 8);
                binding.llHomeUpcomingEvals.addView(emptyTv);
                return;
            }

            org.json.JSONArray arr = json.optJSONArray("data");
            // Takes the first three entries in server order, e.g. 5 entries give 3 rows; a null
            // entry among them is skipped and not replaced, so fewer rows can appear.
            int limit = Math.min(3, arr.length());
            for (int i = 0; i < limit; i++) {
                JSONObject ev = arr.optJSONObject(i);
                if (ev == null) continue;

                // Inflated with the container as parent for layout params but not attached, since
                // addView below attaches it.
                View itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_generic_card, binding.llHomeUpcomingEvals, false);

                TextView title = itemView.findViewById(R.id.tvCardTitle);
                title.setText(ev.optString("titulo", "Evaluación"));

                TextView badge = itemView.findViewById(R.id.tvCardBadge);
                String dateStr = ev.optString("fecha", "");
                badge.setText(UiHelpers.formatDate(dateStr));
                badge.setVisibility(View.VISIBLE);

                TextView subTitle = itemView.findViewById(R.id.tvCardSubtitle);
                subTitle.setText(ev.optString("asignatura_nombre", "") + " · " + ev.optString("tipo", ""));
                subTitle.setVisibility(View.VISIBLE);

                binding.llHomeUpcomingEvals.addView(itemView);
            }
        });
    }

    private ApoderadoMainActivity host() {
        // Casts the hosting activity, so this fragment only works inside ApoderadoMainActivity and
        // must be attached when called.
        return (ApoderadoMainActivity) requireActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references; callbacks arriving later see null and return early.
        binding = null;
    }
}
