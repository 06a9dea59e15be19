/*
 * Robolectric tests drive the guardian portal's conduct tab against the in-process server held by
 * the StandIn rule. Each test logs in through openTab, taps visible text and polls with idleUntil
 * until the screen reflects the server's reply. Data changes are checked twice: on screen, and in
 * the server's JSON state read back through seeded. The started helper and the activity shadow
 * catch the document picker, chooser and browser intents the tab fires, and feed results back
 * where a flow needs them.
 */
package cl.evdato.familia.apoderado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.core.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class ApoderadoConvivenciaFragmentTest {

    /**
     * JUnit applies this rule around every test; it supplies the server, the logIn helper and the
     * tap and wait utilities used below.
     */
    @Rule public StandIn standIn = new StandIn();

    /**
     * Set only by openTab, so each test must call it before touching these fields.
     */
    private ApoderadoMainActivity a;
    private View screen;

    /**
     * Logs in as the guardian, keeps the decor view so text lookups search the whole window
     * including the bottom bar, and switches to the conduct tab.
     */
    private void openTab() throws Exception {
        a = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        screen = a.getWindow().getDecorView();
        a.selectTab(R.id.nav_ap_convivencia);
    }

    /**
     * Returns a list from the first school in the server state; the array is live, so writes the
     * app makes through the server show up here without another read.
     */
    private JSONArray seeded(String list) throws Exception {
        return standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray(list);
    }

    /** The next intent the portal starts with that action, passing over others. */
    private Intent started(String action) {
        // A one-element array lets the lambda store the last intent it saw; getNextStartedActivity
        // consumes each intent, so ones with another action are dropped while polling.
        Intent[] next = new Intent[1];
        StandIn.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null && action.equals(next[0].getAction()));
        return next[0];
    }

    @Test
    public void guardianConfirmsAnnotationAndSeesLateArrivalsAndJustifications() throws Exception {
        openTab();
        // Confirming clears the pending notice once the reply lands; the second seeded annotation
        // (index 1) must then carry the confirmation flag.
        StandIn.tap(screen, "Confirmar toma de conocimiento");
        StandIn.idleUntil(() -> !StandIn.shows(screen, "Pendiente de confirmación por apoderado."));
        assertEquals("Toma de conocimiento confirmada.", ShadowToast.getTextOfLatestToast());
        assertTrue(seeded("anotaciones").getJSONObject(1).getBoolean("apoderado_confirmado"));

        // Each segment loads its own list from the server, so the test waits for a row's text
        // before asserting the rest of it.
        StandIn.tap(screen, "Atrasos");
        StandIn.idleUntil(() -> StandIn.shows(screen, "17 min"));
        assertTrue(StandIn.shows(screen, "Registrado por: Luis Tapia Morales"));
        StandIn.tap(screen, "Justificaciones");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Aprobada"));
        assertTrue(StandIn.shows(screen, "Enfermedad / Certificado Médico"));
        assertTrue(StandIn.shows(screen, "+ Justificar Inasistencia"));
    }

    @Test
    public void aLateAnswerOfTheLastSegmentDoesNotReplaceTheSelectedOne() throws Exception {
        openTab();
        StandIn.idleUntil(() -> StandIn.shows(screen, "Confirmar toma de conocimiento"));
        // The Atrasos reply is held back until Justificaciones has been tapped, so the
        // late-arrivals row must not show and the justifications list must still appear.
        standIn.answerLate(() -> StandIn.withText(screen, "Atrasos").performClick(),
                () -> StandIn.withText(screen, "Justificaciones").performClick());
        assertFalse(StandIn.shows(screen, "17 min"));
        StandIn.idleUntil(() -> StandIn.shows(screen, "Aprobada"));
    }

    @Test
    public void justifyDialogChecksFieldsThenSendsDocumentThatOpensThroughDownload() throws Exception {
        openTab();
        // Selecting pupil 102 makes the later request carry that student id, and this pupil starts
        // with no justifications.
        ApiClient.getInstance(a).getSession().setSelectedPupiloId(102);
        StandIn.tap(screen, "Justificaciones");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Aún no has enviado justificaciones de inasistencia."));
        StandIn.tap(screen, "+ Justificar Inasistencia");
        AlertDialog dialog = (AlertDialog) StandIn.shownDialog();
        EditText fecha = dialog.findViewById(R.id.etJustFecha);
        EditText motivo = dialog.findViewById(R.id.etJustMotivo);
        // Each pair fails the client check: the first has no date, the second a three-letter
        // reason; the toast is reset so the next pair's message is not confused with this one.
        String[][] missing = {{"", "Fiebre"}, {"2026-03-14", "Fie"}};
        for (String[] fields : missing) {
            fecha.setText(fields[0]);
            motivo.setText(fields[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("Indica la fecha y un motivo claro.", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // A day/month/year date passes the client check, but the reply asks for year-month-day;
        // the wait on the re-enabled button marks the request's end, and the list keeps only its
        // single seeded entry.
        fecha.setText("14/03/2026");
        motivo.setText("Fiebre alta");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("Indica la fecha de la inasistencia (AAAA-MM-DD).", ShadowToast.getTextOfLatestToast());
        assertEquals(1, seeded("justificaciones").length());

        // The range runs from two days ago to yesterday, so both ends stay in the past whatever
        // day the test runs.
        LocalDate end = LocalDate.now().minusDays(1);
        fecha.setText(end.minusDays(1).toString());
        dialog.findViewById(R.id.etJustFechaFin).performClick();
        DatePickerDialog picker = (DatePickerDialog) StandIn.shownDialog();
        // DatePicker months start at zero while LocalDate months start at one, hence the minus
        // one.
        picker.getDatePicker().updateDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> !picker.isShowing());
        ((Spinner) dialog.findViewById(R.id.spJustTipo)).setSelection(1);

        // The content resolver shadow serves these bytes for the URI, so whatever the app reads
        // from the picked document is exactly this array.
        byte[] pdf = "%PDF-1.4 certificado".getBytes();
        Uri doc = Uri.parse("content://docs.example/certificado");
        shadowOf(a.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(pdf));
        dialog.findViewById(R.id.btnJustAttach).performClick();
        // The attach button must launch an open-document picker; its result is returned with the
        // registered URI as data.
        Intent pick = started(Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
        assertTrue(StandIn.shows(dialog.getWindow().getDecorView(), "Adjunto listo: certificado.pdf"));

        // Submitting now succeeds; the dialog closes only after the server accepts it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> !dialog.isShowing());
        assertEquals("Justificación registrada correctamente.", ShadowToast.getTextOfLatestToast());
        // Index 1 is the new entry, after the one seeded entry.
        JSONObject sent = seeded("justificaciones").getJSONObject(1);
        assertEquals(end.toString(), sent.getString("fecha_fin"));
        // The type comes from spinner position 1, set just before attaching.
        assertEquals("Trámite Familiar", sent.getString("tipo"));
        assertEquals(102, sent.getInt("estudiante_id"));
        // The stored size equals the array length, so the whole attachment reached the server.
        assertEquals(pdf.length, sent.getInt("archivo_bytes"));

        // The receipt is downloaded into the cache's attachments folder and offered through a
        // chooser whose inner intent uses the app's FileProvider authority.
        StandIn.tap(screen, "Ver comprobante (certificado.pdf)");
        Intent view = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("cl.evdato.familia.fileprovider", view.getData().getAuthority());
        assertArrayEquals(pdf, Files.readAllBytes(new File(a.getCacheDir(), "attachments/certificado.pdf").toPath()));
    }

    /**
     * The 1600dp height qualifier gives a taller screen, so cards lower on the page are laid out
     * and can be found by their text.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void craRequestLowersStockAndDocumentCardOpensCredentialAndCertificate() throws Exception {
        openTab();
        StandIn.tap(screen, "CRA y Documentos");
        StandIn.tap(screen, "Solicitar en Biblioteca CRA");
        StandIn.idleUntil(() -> StandIn.shows(screen, "Solicitado"));
        assertEquals("Solicitud registrada: retira \"Papelucho\" en la biblioteca CRA.", ShadowToast.getTextOfLatestToast());
        // The first book's stock drops after the request, and the card shows the new count.
        assertEquals(2, seeded("libros_cra").getJSONObject(0).getInt("cantidad_disponible"));
        assertTrue(StandIn.shows(screen, "2 disp."));

        StandIn.tap(screen, "Ver Credencial QR");
        Dialog credential = StandIn.shownDialog();
        assertTrue(StandIn.shows(credential.getWindow().getDecorView(), "Nombre: Ana María Soto Rojas"));
        credential.dismiss();
        // The certificate card asks for confirmation first; only then does it open a browser
        // intent on the school's host under the certificados path.
        StandIn.tap(screen, "Certificado Alumno Regular");
        ((AlertDialog) StandIn.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Uri page = started(Intent.ACTION_VIEW).getData();
        assertEquals("colegio-a.example", page.getHost());
        assertTrue(page.getPath().startsWith("/certificados/"));
    }
}
