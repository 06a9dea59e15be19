/*
 * Drives the update check from the guardian portal's account card against the test server. The
 * first check runs at the server's current version and expects a "latest version" toast. The test
 * then raises the version in the server state and expects an offer dialog. Accepting the offer
 * downloads the package into the cache, fires an install intent and leaves a progress dialog
 * showing 100%.
 */
package cl.evdato.familia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cl.evdato.familia.R;
import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Rule public StandIn standIn = new StandIn();

    @Test
    public void accountCardOffersANewerVersionAndInstallsTheDownloadedApk() throws Exception {
        ApoderadoMainActivity portal = standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        StandIn.settle();
        // Logging in alone must not raise an update dialog or toast.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        View root = portal.getWindow().getDecorView();
        portal.selectTab(R.id.nav_ap_comunicados);
        StandIn.settle();
        StandIn.tap(root, "Mi Cuenta");
        StandIn.tap(root, "Actualizaciones");
        StandIn.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The reported latest version is not newer than the installed build, so the check only
        // toasts.
        assertEquals("Estás en la versión más reciente (2.0.0).", ShadowToast.getTextOfLatestToast());

        // Request handling reads the same state under the server's lock, so this edit holds that
        // lock too.
        synchronized (standIn.server) {
            // A version code of 210 must exceed the installed build's code, which turns the next
            // check into an offer.
            standIn.server.state().getJSONObject("app_version").put("latest_version_code", 210).put("latest_version", "2.1.0");
        }
        // Grants the right to request package installs, so the flow can go on to the install
        // intent.
        shadowOf(portal.getPackageManager()).setCanRequestPackageInstalls(true);
        StandIn.tap(root, "Actualizaciones");
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StandIn.shows(offer.getWindow().getDecorView(), "Nueva versión disponible (2.1.0)"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for any dialog other than the offer catches the progress dialog that follows it.
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != offer);
        View progress = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        Intent install = StandIn.nextIntent(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cl.evdato.familia.fileprovider", install.getData().getAuthority());
        // The whole body is written to the cache file behind the provider URI given to the
        // installer.
        assertEquals(16384, new File(portal.getCacheDir(), "apk_updates/evdato_update.apk").length());
        // Passing the collected texts as the assertion message shows what the dialog held if it
        // fails.
        assertTrue(StandIn.texts(progress).toString(), StandIn.shows(progress, "Descargando EvdaTo Móvil v2.1.0 (100%)..."));
    }
}
