/*
 * Opens remote documents in two ways. openPublicUrl resolves the address against the current
 * school through ApiClient and opens it in a Custom Tab. If that fails it tries any ACTION_VIEW
 * handler, and after that shows a toast. downloadAndOpenAuthenticated downloads through ApiClient
 * into the attachments cache folder under a sanitized name, exposes the file through FileProvider
 * and opens a chooser with read permission. A null activity or a blank URL makes either method
 * return without doing anything.
 */
package cl.evdato.familia.shared;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.UiHelpers;

import java.io.File;

public final class FileOpenHelper {

    private FileOpenHelper() {
    }

    public static void openPublicUrl(Activity activity, String rawUrl) {
        if (activity == null || rawUrl == null || rawUrl.trim().isEmpty()) return;

        String finalUrl = ApiClient.getInstance(activity).resolveTenantUrl(rawUrl.trim());

        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // launchUrl throws when no browser can handle the URI, and the ACTION_VIEW fallback is
            // then tried.
            customTabsIntent.launchUrl(activity, Uri.parse(finalUrl));
        } catch (Exception ex) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                activity.startActivity(fallback);
            } catch (Exception ignored) {
                UiHelpers.toast(activity, "No hay aplicación disponible para abrir este enlace.");
            }
        }
    }

    public static void downloadAndOpenAuthenticated(Activity activity, String rawUrl, String localBaseName) {
        if (activity == null || rawUrl == null || rawUrl.trim().isEmpty()) return;
        UiHelpers.toast(activity, "Descargando documento...");

        File cacheDir = new File(activity.getCacheDir(), "attachments");
        String safeFileName = (localBaseName == null || localBaseName.trim().isEmpty()) ?
                "documento_" + System.currentTimeMillis() : localBaseName.replaceAll("[^a-zA-Z0-9._-]", "_");
        File targetFile = new File(cacheDir, safeFileName);

        ApiClient.getInstance(activity)
                .downloadToFile(rawUrl.trim(), targetFile, new ApiClient.DownloadCallback() {
                    @Override
                    public void onProgress(int percent) {
                        // Sin indicador de progreso; ya se mostró el toast inicial
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The result may arrive after the activity has closed; then nothing is
                        // opened.
                        if (activity.isFinishing() || activity.isDestroyed()) return;

                        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase();
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        // The suffix checks are case-sensitive, but they run only when the
                        // lowercased extension lookup found no type.
                        if (mimeType == null || mimeType.isEmpty()) {
                            if (file.getName().endsWith(".pdf")) mimeType = "application/pdf";
                            else if (file.getName().endsWith(".png")) mimeType = "image/png";
                            else if (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg")) mimeType = "image/jpeg";
                            else mimeType = "*/*";
                        }

                        // The authority must match a FileProvider declared as the package name
                        // plus ".fileprovider" whose paths cover cache/attachments, or
                        // getUriForFile throws IllegalArgumentException.
                        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(fileUri, mimeType);
                        // Without this grant, the receiving app could not read the content URI.
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            activity.startActivity(Intent.createChooser(viewIntent, "Abrir documento"));
                        } catch (Exception ex) {
                            UiHelpers.toast(activity, "Sin aplicación compatible para abrir " + file.getName());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // The message from ApiClient is shown unchanged.
                        UiHelpers.toast(activity, message);
                    }
                });
    }
}
