/*
 * Lets the signed-in user change their password. onCreate themes the toolbar and save button from
 * the session's tenant and wires the button to submit. submit validates the three fields locally,
 * then posts the current and new password to the change-password endpoint, showing a progress bar
 * and disabling the button until the callback restores them. Success shows the server message and
 * finishes the activity; failure shows the server error or a default text.
 */
package cl.evdato.familia.auth;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.ActivityChangePasswordBinding;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    private ActivityChangePasswordBinding binding;
    private ApiClient api;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChangePasswordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        api = ApiClient.getInstance(this);
        SchoolTenant tenant = api.getSession().getTenant();
        ThemeManager.applyStatusBarAndHeader(this, binding.toolbarChangePass, tenant);
        // The save button is tinted with the tenant's primary color.
        ThemeManager.tintButton(binding.btnSavePassword, ThemeManager.parsePrimaryColor(tenant));

        binding.toolbarChangePass.setNavigationOnClickListener(v -> finish());
        binding.btnSavePassword.setOnClickListener(v -> submit());
    }

    private void submit() {
        // Text is read null-safely and trimmed, so leading or trailing spaces never reach the
        // server.
        String current = binding.etCurrentPass.getText() != null ? binding.etCurrentPass.getText().toString().trim() : "";
        String newPass = binding.etNewPass.getText() != null ? binding.etNewPass.getText().toString().trim() : "";
        String confirm = binding.etConfirmPass.getText() != null ? binding.etConfirmPass.getText().toString().trim() : "";

        // The length check runs after trimming: "abc " becomes "abc", length 3, and is rejected.
        if (current.isEmpty() || newPass.length() < 4) {
            UiHelpers.toast(this, "Completa tu clave actual y una nueva clave de al menos 4 caracteres.");
            return;
        }
        // Confirmation is compared after trimming too and is never sent; it is checked only here.
        if (!newPass.equals(confirm)) {
            UiHelpers.toast(this, "La confirmación no coincide con la nueva contraseña.");
            return;
        }

        // Disabling the button blocks a second submit while the request is pending.
        binding.pbChangePass.setVisibility(View.VISIBLE);
        binding.btnSavePassword.setEnabled(false);
        try {
            JSONObject body = new JSONObject();
            body.put("current_password", current);
            body.put("new_password", newPass);
            api.postJson("/api/auth/cambiar-clave", body, (status, data, error) -> {
                // Skips UI updates if the activity is closing or already destroyed when the
                // response arrives.
                if (isFinishing() || isDestroyed()) return;
                binding.pbChangePass.setVisibility(View.GONE);
                binding.btnSavePassword.setEnabled(true);
                // Success requires status below 400, a body, and success true.
                if (status < 400 && data != null && data.optBoolean("success", false)) {
                    UiHelpers.toast(this, data.optString("message", "Contraseña actualizada."));
                    finish();
                } else {
                    UiHelpers.toast(this, error != null ? error : "No fue posible cambiar la contraseña.");
                }
            });
        } catch (Exception e) {
            // Restores the controls if building the body throws; no message is shown in that case.
            binding.pbChangePass.setVisibility(View.GONE);
            binding.btnSavePassword.setEnabled(true);
        }
    }
}
