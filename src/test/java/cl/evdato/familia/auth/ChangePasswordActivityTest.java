/*
 * Drives the password change screen reached from the account card. Each submit fills the three
 * fields, taps save and returns the toast. Client checks, a wrong current password and a success
 * are covered in turn. A fresh login then proves the old password is gone and the new one works.
 */
package cl.evdato.familia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Rule public StandIn standIn = new StandIn();

    /**
     * The toast is reset before the tap, so the wait only ends on the message this submit
     * produced.
     */
    private static String submit(ChangePasswordActivity screen, String current, String next, String confirm) {
        ((TextView) screen.findViewById(R.id.etCurrentPass)).setText(current);
        ((TextView) screen.findViewById(R.id.etNewPass)).setText(next);
        ((TextView) screen.findViewById(R.id.etConfirmPass)).setText(confirm);
        ShadowToast.reset();
        screen.findViewById(R.id.btnSavePassword).performClick();
        StandIn.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void accountCardChangesThePasswordAfterTheClientChecks() throws Exception {
        ApoderadoMainActivity portal = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        View root = portal.getWindow().getDecorView();
        portal.selectTab(R.id.nav_ap_comunicados);
        StandIn.settle();
        StandIn.tap(root, "Mi Cuenta");
        StandIn.tap(root, "Cambiar clave");
        ChangePasswordActivity screen = StandIn.nextActivity(ChangePasswordActivity.class);

        // Both an empty current password and a new one shorter than four characters get this
        // message.
        String tooShort = "Completa tu clave actual y una nueva clave de al menos 4 caracteres.";
        assertEquals(tooShort, submit(screen, "", "nueva123", "nueva123"));
        // Spaces are trimmed: " abc " counts as three characters and fails the length check.
        assertEquals(tooShort, submit(screen, "apoderado123", " abc ", " abc "));
        assertEquals("La confirmación no coincide con la nueva contraseña.", submit(screen, "apoderado123", "nueva123", "nueva124"));
        // This case passes the client checks and is refused by the server.
        assertEquals("La contraseña actual no es correcta.", submit(screen, "otra", "nueva123", "nueva123"));
        assertEquals("Contraseña actualizada.", submit(screen, "apoderado123", "nueva123", "nueva123"));
        assertTrue(screen.isFinishing());
        // Closing the portal leaves the next login to start from the login screen alone.
        portal.finish();

        // Only the password is typed; the old password must now be refused.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etLoginPassword)).setText("apoderado123");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        StandIn.idleUntil(() -> login.findViewById(R.id.tvLoginError).getVisibility() == View.VISIBLE);
        assertEquals("La contraseña ingresada no es correcta.",
                ((TextView) login.findViewById(R.id.tvLoginError)).getText().toString());
        // The new password logs in to the guardian portal.
        standIn.logIn("colegio-a.example", "12.345.678-5", "nueva123", ApoderadoMainActivity.class);
    }
}
