/*
 * Checks the server for a newer app build and, if the user agrees, downloads the APK into the app
 * cache and hands it to the system installer. check() returns early when the activity is gone or
 * no base URL is set, then requests version data asynchronously and compares the reported version
 * code with BuildConfig.VERSION_CODE to decide whether to offer the update. downloadAndInstall()
 * first requires the install-unknown-apps permission, then shows a progress dialog that the
 * download callbacks update and close. Each callback rechecks that the activity is not finishing
 * before touching its views.
 */
package cl.evdato.familia.shared;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cl.evdato.familia.BuildConfig;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.UiHelpers;

import java.io.File;

/**
 * Utility class to check for application updates and handle downloads/installations.
 */
public final class UpdateChecker {
    /**
     * Private constructor so the class is used only through its static methods.
     */
    private UpdateChecker() {}

    /**
     * showMessages only gates the informational toasts; the update dialog is shown whenever a
     * newer build is found.
     */
    public static void check(Activity activity, boolean showMessages) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        ApiClient api = ApiClient.getInstance(activity);
        
        // With no base URL configured no request is made, and the toast reports a fixed version
        // string rather than BuildConfig values.
        if (api.getSession().getBaseUrl().isEmpty()) {
            if (showMessages) UiHelpers.toast(activity, "Versión actual: 2.0.0");
            return;
        }

        api.get("/api/app/version", (status, json, error) -> {
            // The response arrives later, so the activity may have closed in the meantime and must
            // be checked again.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            if (status >= 400 || json == null) {
                if (showMessages) UiHelpers.toast(activity, "No se pudo verificar actualizaciones.");
                return;
            }

            // A missing code defaults to 0, which is never greater than a valid positive
            // VERSION_CODE, so such a response counts as no update.
            int latestCode = json.optInt("latest_version_code", 0);
            String latestName = json.optString("latest_version", "");
            String releaseNotes = json.optString("release_notes", "");
            String apkUrl = UiHelpers.firstNonEmpty(json.optString("apk_url", ""), json.optString("apk_short_url", ""));

            // For example, a server code of 12 against a build code of 11 with a non-empty URL
            // opens the dialog; an equal code or an empty URL falls to the else branch.
            if (latestCode > BuildConfig.VERSION_CODE && !apkUrl.isEmpty()) {
                new AlertDialog.Builder(activity)
                    .setTitle("Nueva versión disponible (" + latestName + ")")
                    .setMessage(releaseNotes.isEmpty() ? "Hay una nueva actualización de EvdaTo Móvil lista para descargar." : releaseNotes)
                    .setPositiveButton("Actualizar ahora", (dialog, which) -> downloadAndInstall(activity, apkUrl, latestName))
                    .setNegativeButton("Más tarde", null)
                    .show();
            } else {
                if (showMessages) UiHelpers.toast(activity, "Estás en la versión más reciente (2.0.0).");
            }
        });
    }

    private static void downloadAndInstall(Activity activity, String url, String versionName) {
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // Check if we can install unknown apps
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Without the permission the download is not started; the user is sent to settings and
            // must tap update again afterwards.
            new AlertDialog.Builder(activity)
                .setTitle("Permiso requerido")
                .setMessage("Habilita \"Instalar aplicaciones desconocidas\" para EvdaTo Móvil para completar la actualización.")
                .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                })
                .setNegativeButton("Cancelar", null)
                .show();
            return;
        }

        // Create a custom dialog for progress
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, so a density of 2.0 gives 40 px.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView tvProgress = new TextView(activity);
        tvProgress.setText("Descargando EvdaTo Móvil v" + versionName + " (0%)...");
        ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        pb.setIndeterminate(false);
        
        layout.addView(tvProgress);
        layout.addView(pb);

        // Not cancelable, so only onSuccess or onError can close it.
        AlertDialog downloadDialog = new AlertDialog.Builder(activity)
            .setTitle("Descargando actualización")
            .setView(layout)
            .setCancelable(false)
            .create();
        downloadDialog.show();

        File cacheDir = new File(activity.getCacheDir(), "apk_updates");
        // A fixed file name means each download overwrites the previous update file.
        File destFile = new File(cacheDir, "evdato_update.apk");

        ApiClient.getInstance(activity).downloadToFile(url, destFile, new ApiClient.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                if (activity.isFinishing()) return;
                pb.setProgress(progress);
                tvProgress.setText("Descargando EvdaTo Móvil v" + versionName + " (" + progress + "%)...");
            }

            @Override
            public void onSuccess(File file) {
                // A destroyed activity's dialog window is gone, and dismissing it then throws.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (downloadDialog.isShowing()) downloadDialog.dismiss();

                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws.
                String authority = activity.getPackageName() + ".fileprovider";
                Uri contentUri = FileProvider.getUriForFile(activity, authority, file);
                
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the cache file through the content URI.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                
                try {
                    activity.startActivity(installIntent);
                } catch (Exception e) {
                     // Covers cases such as no activity being able to handle the APK intent.
                     UiHelpers.toast(activity, "No se pudo abrir el instalador: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (downloadDialog.isShowing()) downloadDialog.dismiss();
                UiHelpers.toast(activity, error);
            }
        });
    }
}
