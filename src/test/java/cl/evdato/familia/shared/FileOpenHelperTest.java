/*
 * Exercises FileOpenHelper against the running test server. The first test uploads a justification
 * with a PDF attachment and walks the guardian portal to the attachment link. It then checks the
 * chooser intent, the provider URI and the cached copy. The second test opens a relative public
 * path for the saved school and expects a Custom Tab intent.
 */
package cl.evdato.familia.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class FileOpenHelperTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void justificationAttachmentDownloadsWithTheSessionAndOpensThroughTheChooser() throws Exception {
        ApoderadoMainActivity portal = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        byte[] pdf = "%PDF-1.4 receta".getBytes("UTF-8");
        // The server's justify route rejects a missing or invalid fecha and a motivo shorter than
        // four characters. The file travels as the part named "archivo", which is what the route
        // stores as the attachment.
        Map<String, String> form = new HashMap<>();
        form.put("fecha", LocalDate.now().toString());
        form.put("motivo", "Control médico");
        boolean[] sent = new boolean[1];
        ApiClient.getInstance(portal).postMultipart("/api/alumno/justificar-inasistencia", form, pdf,
                "receta médica.pdf", "application/pdf", "archivo", (code, json, err) -> sent[0] = code == 200);
        // Waits for HTTP 200, so the justification exists before the portal lists it.
        StandIn.idleUntil(() -> sent[0]);

        portal.selectTab(R.id.nav_ap_convivencia);
        StandIn.settle();
        StandIn.tap(portal.getWindow().getDecorView(), "Justificaciones");
        StandIn.tap(portal.getWindow().getDecorView(), "Ver comprobante (receta médica.pdf)");

        Intent view = StandIn.nextIntent(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // In the saved file name, the space and the accented letter each become an underscore. The
        // URI points at that sanitized name under attachments.
        assertEquals("content://cl.evdato.familia.fileprovider/attachments/receta_m_dica.pdf", view.getData().toString());
        // The viewer opened through the chooser reads the file through the provider, so the intent
        // must carry read permission.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The cached bytes match the uploaded ones exactly. This shows the helper fetched the
        // attachment with the logged-in session and wrote the body unchanged.
        assertArrayEquals(pdf, Files.readAllBytes(new File(portal.getCacheDir(), "attachments/receta_m_dica.pdf").toPath()));
    }

    @Test
    public void publicUrlOpensInACustomTabAgainstTheSchool() throws Exception {
        new SessionManager(StandIn.app()).saveTenant(SchoolTenant.fromJson(new JSONObject("{\"domain\":\"colegio-a.example\"}")));
        // The surrounding spaces must be trimmed, and the path is joined to https plus the saved
        // tenant's domain.
        FileOpenHelper.openPublicUrl(Robolectric.buildActivity(Activity.class).setup().get(), " /certificados/abc.html ");
        Intent tab = StandIn.nextIntent(Intent.ACTION_VIEW);
        assertEquals(Uri.parse("https://colegio-a.example/certificados/abc.html"), tab.getData());
        // The Custom Tabs session extra distinguishes this intent from a plain ACTION_VIEW to a
        // browser.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
