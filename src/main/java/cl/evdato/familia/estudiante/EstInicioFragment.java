/*
 * Builds the student home dashboard: a profile card with average grade and attendance, four
 * shortcut buttons, and up to three upcoming evaluations. refreshData fires two independent
 * requests, one for the profile summary and one for evaluations, and each writes its own part of
 * the layout. Only the profile callback stops the pull-to-refresh spinner. The first two shortcuts
 * switch tabs on the hosting EstudianteMainActivity, and the other two open dialogs from
 * StudentSectionHelper.
 */
package cl.evdato.familia.estudiante;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cl.evdato.familia.R;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.FragmentHomeDashboardBinding;
import cl.evdato.familia.shared.RefreshableTab;
import cl.evdato.familia.shared.StudentSectionHelper;

import com.bumptech.glide.Glide;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstInicioFragment extends Fragment implements RefreshableTab {

    private FragmentHomeDashboardBinding binding;
    private ApiClient api;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentHomeDashboardBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        api = ApiClient.getInstance(requireContext());
        // The tenant's primary colour is used for the first button's tint and for the refresh
        // spinner.
        int primary = ThemeManager.parsePrimaryColor(api.getSession().getTenant());

        // Theme buttons
        ThemeManager.tintButton(binding.btnHomeQuick1, primary);
        binding.btnHomeQuick1.setText("Mis Notas");
        binding.btnHomeQuick2.setText("Mi Horario");
        binding.btnHomeQuick3.setText("Mi Credencial QR");
        binding.btnHomeQuick4.setText("Certificado");

        // Setup listeners
        binding.btnHomeQuick1.setOnClickListener(v -> host().selectTab(R.id.nav_est_academico));
        binding.btnHomeQuick2.setOnClickListener(v -> host().selectTab(R.id.nav_est_horario));
        binding.btnHomeQuick3.setOnClickListener(v -> StudentSectionHelper.showCredencialDialog(requireActivity(), ""));
        binding.btnHomeQuick4.setOnClickListener(v -> StudentSectionHelper.showCertificadoDialog(requireActivity(), ""));

        binding.swipeHome.setColorSchemeColors(primary);
        binding.swipeHome.setOnRefreshListener(this::refreshData);

        refreshData();
    }

    @Override
    public void refreshData() {
        if (binding == null || !isAdded()) return;
        binding.swipeHome.setRefreshing(true);

        // Set at once, before either request returns.
        binding.tvHomeGreeting.setText("¡Hola! Tu resumen académico");

        // Fetch alumno me profile
        api.get("/api/alumno/me", (code, body, err) -> {
            if (binding == null || !isAdded()) return;
            // Stops the spinner even on error, since the evaluations request never touches it.
            binding.swipeHome.setRefreshing(false);
            // On an error or missing data the card keeps whatever it showed before.
            if (code >= 400 || body == null) return;
            JSONObject data = body.optJSONObject("data");
            if (data == null) return;

            binding.tvHomeStudentName.setText(data.optString("nombre_completo", "Estudiante"));
            String curso = data.optString("curso", "");
            String rut = data.optString("rut", "");
            // Missing fields become empty strings, so with no curso the line starts with " · RUT
            // ".
            binding.tvHomeStudentMeta.setText(curso + " · RUT " + rut);

            String fotoUrl = UiHelpers.firstNonEmpty(data.optString("foto_url", ""));
            // With no photo URL the current image stays; Glide is bound to this fragment, so the
            // load is dropped along with it.
            if (!fotoUrl.isEmpty()) {
                Glide.with(this).load(fotoUrl).circleCrop().placeholder(R.drawable.ic_school_24).into(binding.ivStudentAvatar);
            }

            // General Average
            double promedio = data.optDouble("promedio_general", 0.0);
            // The no-data flag defaults to true when the average is 0 or missing. Example:
            // promedio 5.8 and no flag shows the formatted grade in its grade colour; promedio 0.0
            // or a true flag shows "S/N" in the colour for 0.0.
            boolean sinPromedio = data.optBoolean("promedio_sin_datos", promedio <= 0.0);
            if (sinPromedio || promedio <= 0.0) {
                binding.tvHomePromedio.setText("S/N");
                binding.tvHomePromedio.setTextColor(UiHelpers.gradeColor(0.0));
                binding.tvHomePromedioHint.setText("Sin notas publicadas");
            } else {
                binding.tvHomePromedio.setText(UiHelpers.formatGrade(promedio));
                binding.tvHomePromedio.setTextColor(UiHelpers.gradeColor(promedio));
                binding.tvHomePromedioHint.setText("Escala 1.0 - 7.0");
            }

            // Asistencia
            double asistencia = data.optDouble("asistencia_pct", 0.0);
            // Unlike the average, attendance shows "0.0%" when the percentage is missing and no
            // flag is set.
            boolean sinAsistencia = data.optBoolean("asistencia_sin_datos", false);
            if (sinAsistencia) {
                binding.tvHomeAsistencia.setText("Sin reg.");
                binding.tvHomeAsistenciaHint.setText("Sin registro diario");
            } else {
                // Locale.US keeps a dot as the decimal separator: 91.26 becomes "91.3%".
                binding.tvHomeAsistencia.setText(String.format(Locale.US, "%.1f%%", asistencia));
                binding.tvHomeAsistenciaHint.setText("Asistencia acumulada");
            }
        });

        // Fetch upcoming evaluations
        api.get("/api/alumno/evaluaciones", (code, body, err) -> {
            if (binding == null || !isAdded()) return;
            // Cleared first so repeated refreshes do not stack rows.
            binding.llHomeUpcomingEvals.removeAllViews();

            // An error, a missing array or an empty array each show one muted text line instead of
            // cards.
            if (code >= 400 || body == null || body.optJSONArray("data") == null || body.optJSONArray("data").length() == 0) {
                // Show empty state
                android.widget.TextView empty = new android.widget.TextView(requireContext());
                empty.setText("Sin evaluaciones próximas programadas.");
                empty.setTextColor(getResources().getColor(R.color.text_muted, null));
                // These padding values are raw pixels.
                empty.setPadding(4, 8, 4, 8);
                binding.llHomeUpcomingEvals.addView(empty);
                return;
            }

            JSONArray arr = body.optJSONArray("data");
            // Example: with five evaluations only the first three entries are read; a null among
            // those three is skipped without pulling in a fourth, so fewer than three cards can
            // appear.
            int limit = Math.min(3, arr.length());
            for (int i = 0; i < limit; i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;

                // Inflated against the list as parent but not attached, so its layout params suit
                // the list and it is added explicitly below.
                View v = LayoutInflater.from(requireContext()).inflate(R.layout.item_generic_card, binding.llHomeUpcomingEvals, false);
                ((TextView) v.findViewById(R.id.tvCardTitle)).setText(item.optString("titulo", "Evaluación"));

                TextView tvBadge = v.findViewById(R.id.tvCardBadge);
                tvBadge.setText(UiHelpers.formatDate(item.optString("fecha", "")));
                tvBadge.setVisibility(View.VISIBLE);

                TextView tvSubtitle = v.findViewById(R.id.tvCardSubtitle);
                // Missing fields leave empty parts, so an entry with neither field shows just " ·
                // ".
                tvSubtitle.setText(item.optString("asignatura_nombre", "") + " · " + item.optString("tipo", ""));
                tvSubtitle.setVisibility(View.VISIBLE);

                binding.llHomeUpcomingEvals.addView(v);
            }
        });
    }

    private EstudianteMainActivity host() {
        // Throws if the fragment is not attached to an activity.
        return (EstudianteMainActivity) requireActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both callbacks check for a null binding, so responses that arrive after this are
        // ignored.
        binding = null;
    }
}
