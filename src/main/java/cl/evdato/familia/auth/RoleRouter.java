/*
 * Decides where a signed-in user goes from the role key the session resolves from its stored
 * profile. Three keys launch a native portal directly. The teacher check key first asks the server
 * for courses. The web-only key, and a teacher with no courses, log the user out of push and the
 * session, then report through the callback or fall back to this class's own dialog. Launching
 * copies notification extras into the new activity and finishes the caller. Callers must save the
 * profile beforehand.
 */
package cl.evdato.familia.auth;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import cl.evdato.familia.R;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.docente.DocenteMainActivity;
import cl.evdato.familia.estudiante.EstudianteMainActivity;
import cl.evdato.familia.push.EvdaToFirebaseService;
import cl.evdato.familia.push.PushRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enruta perfiles autenticados: APODERADO/ESTUDIANTE a portales nativos;
 * CHECK_DOCENTE solo si tiene cursos o es profesor jefe (validado por API). BLOCKED_WEB_ONLY se bloquea.
 */
public final class RoleRouter {

    /**
     * onBlockedWebOnly receives the school base URL only after logout has completed.
     */
    public interface RouteCallback {
        void onBlockedWebOnly(String baseUrl);
        void onError(String message);
    }

    private RoleRouter() {
    }

    /**
     * Lee perfil de sesión y lanza el portal correcto, o muestra bloqueo web-only.
     *
     * @param incomingIntent intent original; se copian sus extras de navegación
     */
    public static void routeAuthenticatedUser(
            Activity activity,
            Intent incomingIntent,
            RouteCallback callback) {
        // Returns silently for a null or closing activity, and then no callback method is invoked.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        ApiClient api = ApiClient.getInstance(activity);
        String roleKey = api.getSession().resolvePortalRole();

        if (SessionManager.PORTAL_BLOCKED_WEB_ONLY.equals(roleKey)) {
            denyWebOnly(activity, api, callback);
            return;
        }

        if (SessionManager.PORTAL_CHECK_DOCENTE.equals(roleKey)) {
            // Access is granted only if the answer is below 400, non-null, and has a non-empty
            // "cursos" array or es_profesor_jefe true. For example, an empty cursos with the flag
            // false is denied, and so is an HTTP 403.
            api.get("/api/docente/cursos-asignaturas", (code, json, err) -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                boolean hasCourses = code < 400 && json != null;
                if (hasCourses) {
                    JSONArray cursos = json.optJSONArray("cursos");
                    JSONObject docente = json.optJSONObject("docente");
                    boolean isProfesorJefe = docente != null && docente.optBoolean("es_profesor_jefe", false);
                    hasCourses = (cursos != null && cursos.length() > 0) || isProfesorJefe;
                }
                if (hasCourses) {
                    launchPortal(activity, DocenteMainActivity.class, incomingIntent);
                } else {
                    denyWebOnly(activity, api, callback);
                }
            });
            return;
        }

        if (SessionManager.PORTAL_APODERADO.equals(roleKey)) {
            launchPortal(activity, ApoderadoMainActivity.class, incomingIntent);
        } else if (SessionManager.PORTAL_ESTUDIANTE.equals(roleKey)) {
            launchPortal(activity, EstudianteMainActivity.class, incomingIntent);
        } else {
            // Resto de roles: portal docente sin validación de cursos
            launchPortal(activity, DocenteMainActivity.class, incomingIntent);
        }
    }

    /**
     * Syncs the push token, then starts the portal in a cleared task and finishes the caller so
     * back navigation cannot return to splash or login.
     */
    private static void launchPortal(Activity from, Class<?> target, Intent incoming) {
        PushRegistrar.syncTokenWithBackend(from);
        Intent i = new Intent(from, target);
        if (incoming != null) {
            // Carries the notification deep-link keys so the portal can open the screen the
            // notification targeted.
            copyExtra(incoming, i, EvdaToFirebaseService.EXTRA_SCREEN);
            copyExtra(incoming, i, EvdaToFirebaseService.EXTRA_CONVERSACION_ID);
            copyExtra(incoming, i, EvdaToFirebaseService.EXTRA_TARGET_ID);
            copyExtra(incoming, i, EvdaToFirebaseService.EXTRA_ESTUDIANTE_ID);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(i);
        from.finish();
    }

    /**
     * Copies only keys that are present, and always reads the value as a String.
     */
    private static void copyExtra(Intent from, Intent to, String key) {
        if (from.hasExtra(key)) {
            to.putExtra(key, from.getStringExtra(key));
        }
    }

    private static void denyWebOnly(Activity activity, ApiClient api, RouteCallback callback) {
        // Falls back to a fixed URL when no tenant is saved.
        SchoolTenant tenant = api.getSession().getTenant();
        String baseUrl = tenant != null ? tenant.url : "https://www.escuelanet.example";

        // The callback or dialog waits until push unregistration and logout have finished.
        PushRegistrar.unregisterAndLogout(activity, () -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (callback != null) {
                callback.onBlockedWebOnly(baseUrl);
            } else {
                // Without a callback, the dialog's button restarts LoginActivity in a cleared
                // task.
                showWebOnlyDialog(activity, baseUrl, () -> {
                    Intent i = new Intent(activity, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                    activity.finish();
                });
            }
        });
    }

    /**
     * The dialog is not cancelable, so only the button closes it; onDismiss may be null.
     */
    public static void showWebOnlyDialog(Activity activity, String baseUrl, Runnable onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.web_only_title)
                .setMessage(activity.getString(R.string.web_only_message)
                        + "\n\nIngresa desde el navegador en:\n" + baseUrl)
                .setCancelable(false)
                .setPositiveButton("Entendido", (d, w) -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }
}
