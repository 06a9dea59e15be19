/*
 * Tests the login screen: the school directory cache and picker search, school detection from a
 * RUT or email, the portal each role reaches, and inputs or profiles that keep the user on login.
 * Helpers fill fields, tap, and wait for the button to re-enable as the sign that a request
 * finished. Picker rows are read as text from the dialog's RecyclerView, and dialog messages
 * through ShadowDialog.
 */
package cl.evdato.familia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.docente.DocenteMainActivity;
import cl.evdato.familia.estudiante.EstudianteMainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule public StandIn standIn = new StandIn();

    /**
     * Reads the same stored session the app writes, so the test can inspect the cached directory.
     */
    private final SessionManager session = new SessionManager(StandIn.app());

    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Names listed by the open school picker. */
    private static List<String> pickerRows() {
        // Settle lets the RecyclerView lay out rows after a search filter change.
        StandIn.settle();
        return StandIn.texts(ShadowDialog.getLatestDialog().findViewById(R.id.rvSchools));
    }

    @Test
    public void directoryIsCachedAndAPickBrandsTheLoginScreen() throws Exception {
        LoginActivity login = open();
        // Opening login fetches the directory and caches both schools.
        StandIn.idleUntil(() -> session.getCachedDirectory().size() == 2);
        login.findViewById(R.id.cardSelectedSchool).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TextView) picker.findViewById(R.id.etSearchSchool)).setText("20567");
        List<String> rows = pickerRows();
        assertTrue(rows.toString(), rows.contains("Liceo Bicentenario Río Claro") && !rows.contains("Colegio Los Aromos"));
        ((TextView) picker.findViewById(R.id.etSearchSchool)).setText("COLEGIO-A");
        assertTrue(pickerRows().contains("Colegio Los Aromos"));
        ((TextView) picker.findViewById(R.id.etSearchSchool)).setText("río claro");
        RecyclerView rv = picker.findViewById(R.id.rvSchools);
        StandIn.settle();
        rv.getChildAt(0).performClick();

        assertEquals("Liceo Bicentenario Río Claro", text(login, R.id.tvLoginSchoolName));
        assertEquals("Excelencia con sentido humano", text(login, R.id.tvLoginSchoolSubtitle));
        assertEquals("RBD 20567 · colegio-b.example", text(login, R.id.tvPickerDomain));
        // The chosen school's colour is applied to the header, and the downloaded logo carries the
        // same colour.
        assertEquals(0xFF7C2D12, ((ColorDrawable) login.findViewById(R.id.loginHeader).getBackground()).getColor());

        ImageView logo = login.findViewById(R.id.ivLoginLogo);
        StandIn.idleUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(2, 2) == 0xFF7C2D12);

        // With the server stopped, a new login screen must list both schools from the cache; each
        // school row holds one text starting with RBD.
        standIn.server.stop();
        login = open();
        login.findViewById(R.id.cardSelectedSchool).performClick();
        assertEquals(2, pickerRows().stream().filter(t -> t.startsWith("RBD")).count());
    }

    /**
     * The detect button is disabled during lookup, so its re-enabling marks the reply.
     */
    private static void detect(LoginActivity login, String identifier) {
        ((TextView) login.findViewById(R.id.etLoginRut)).setText(identifier);
        login.findViewById(R.id.btnDetectSchool).performClick();
        StandIn.idleUntil(() -> login.findViewById(R.id.btnDetectSchool).isEnabled());
    }

    @Test
    public void detectSelectsOneSchoolOffersSeveralOrFallsBackToTheDirectory() {
        LoginActivity login = open();
        // An empty identifier is rejected before any request is made.
        login.findViewById(R.id.btnDetectSchool).performClick();
        assertEquals("Ingresa primero tu RUT o correo institucional.", text(login, R.id.tvLoginError));

        // A school email matches one school, which is selected at once with the role shown.
        detect(login, "ana.soto@alumnos.colegio-a.example");
        assertEquals("Colegio Los Aromos", text(login, R.id.tvLoginSchoolName));
        assertEquals("Perfil detectado: Estudiante", text(login, R.id.tvRoleHintBadge));

        // This RUT belongs to two schools, so a chooser lists each with its role.
        detect(login, "12.345.678-5");
        assertEquals("Encontramos más de un establecimiento",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogSchoolTitle)).getText().toString());
        List<String> rows = pickerRows();
        assertTrue(rows.toString(), rows.contains("Liceo Bicentenario Río Claro") && rows.contains("Apoderado"));

        // An unknown RUT falls back to the manual picker listing the full directory.
        detect(login, "1-9");
        assertEquals("No encontramos ese RUT/correo automáticamente. Elige tu colegio arriba.", text(login, R.id.tvLoginError));
        assertEquals("Elige tu colegio manualmente",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogSchoolTitle)).getText().toString());
        assertEquals(2, pickerRows().stream().filter(t -> t.startsWith("RBD")).count());
    }

    @Test
    public void eachRoleReachesItsPortal() throws Exception {
        // Each logIn call fails unless that account lands in the given portal; the teacher and the
        // email account both reach the teacher portal.
        standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        standIn.logIn("colegio-a.example", "23.456.789-6", "alumno123", EstudianteMainActivity.class);
        standIn.logIn("colegio-a.example", "13.579.246-2", "docente123", DocenteMainActivity.class);
        standIn.logIn("colegio-a.example", "pherrera@colegio-a.example", "pie123", DocenteMainActivity.class);
    }

    private static void submit(LoginActivity login, String rut, String password) {
        ((TextView) login.findViewById(R.id.etLoginRut)).setText(rut);
        ((TextView) login.findViewById(R.id.etLoginPassword)).setText(password);
        login.findViewById(R.id.btnLoginSubmit).performClick();
        StandIn.idleUntil(() -> login.findViewById(R.id.btnLoginSubmit).isEnabled());
    }

    private static void awaitDialog() {
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void badInputAndWebOnlyProfilesStayOnLogin() {
        LoginActivity login = open();
        // A blank RUT counts as empty.
        submit(login, " ", "x");
        assertEquals("Ingresa tu RUT o correo institucional.", text(login, R.id.tvLoginError));
        submit(login, "11.222.333-9", "");
        assertEquals("Ingresa tu contraseña.", text(login, R.id.tvLoginError));
        submit(login, "11.222.333-9", "mala");
        assertEquals("La contraseña ingresada no es correcta.", text(login, R.id.tvLoginError));

        // A profile without app access gets a dialog ending with its school's web address instead
        // of a portal.
        submit(login, "11.222.333-9", "porteria123");
        awaitDialog();
        assertTrue(dialogMessage(), dialogMessage().endsWith("https://colegio-a.example"));
        ShadowDialog.getLatestDialog().dismiss();
        // Another profile gets the generic no-access message.
        submit(login, "16.888.777-9", "pie123");
        awaitDialog();
        assertTrue(dialogMessage().startsWith("Tu perfil no tiene acceso a la aplicación móvil."));
    }
}
