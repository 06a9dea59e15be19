package cl.evdato.familia.push;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cl.evdato.familia.BuildConfig;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SessionManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Registra el dispositivo Android en el backend para recibir notificaciones FCM.
 * Endpoint: POST /api/movil/dispositivo/registrar
 * Payload:
 *   fcm_token, sistema_operativo = "Android", app_version, device_name
 */
public final class PushRegistrar {

    /**
     * Only passed to requestPermissions; the result is identified by this code.
     */
    private static final int REQ_NOTIF_PERMISSION = 4102;

    private PushRegistrar() {}

    /**
     * Solicita el permiso POST_NOTIFICATIONS (Android 13+) si aún no fue otorgado.
     */
    public static void requestPermissionIfNeeded(Activity activity) {
        if (activity == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        int granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQ_NOTIF_PERMISSION
            );
        }
    }

    /**
     * Obtiene el token actual de FCM y lo envía al backend si hay sesión cargada.
     */
    public static void syncTokenWithBackend(Context context) {
        if (context == null) return;
        // The application context is kept so the async listener does not hold on to an Activity.
        final Context appCtx = context.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenTask -> {
                if (!tokenTask.isSuccessful()) return;
                String token = tokenTask.getResult();
                if (token == null || token.trim().isEmpty()) return;
                sendRegisterRequest(appCtx, token.trim());
            });
        } catch (Exception ignored) {
            // Firebase no disponible: se ignora
        }
    }

    /**
     * Guarda el token y lo envía al endpoint /dispositivo/registrar si hay sesión.
     */
    public static void sendRegisterRequest(Context context, String fcmToken) {
        if (context == null || fcmToken == null || fcmToken.trim().isEmpty()) return;
        ApiClient api = ApiClient.getInstance(context);
        SessionManager session = api.getSession();
        // The token is stored before the session check so logout can later unlink it. It can also
        // be sent once a session exists.
        session.saveFcmToken(fcmToken.trim());

        // No intentar registrar si no hay sesión cargada todavía
        if (session.getProfile() == null || session.getBaseUrl().isEmpty()) return;

        try {
            JSONObject body = new JSONObject();
            body.put("fcm_token", fcmToken.trim());
            body.put("sistema_operativo", "Android");
            body.put("app_version", BuildConfig.VERSION_NAME);
            body.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
            // The callback is null, so the registration result is never checked.
            api.postJson("/api/movil/dispositivo/registrar", body, null);
        } catch (Exception ignored) {
            // Falla silenciosa: no bloquear UI por problemas de push
        }
    }

    /**
     * Desvincula el token FCM del usuario y cierra sesión en backend + local.
     */
    public static void unregisterAndLogout(Context context, Runnable onComplete) {
        ApiClient api = ApiClient.getInstance(context);
        SessionManager session = api.getSession();
        String fcmToken = session.getFcmToken();
        String baseUrl = session.getBaseUrl();

        // Cookies and local auth are cleared only after the logout call returns, whatever its
        // result, so the logout request still carries the session.
        Runnable logoutAction = () -> {
            if (!baseUrl.isEmpty()) {
                api.postJson("/api/auth/logout", new JSONObject(), (code, json, err) -> {
                    api.getCookieJar().clearAll();
                    session.clearAuthOnly();
                    if (onComplete != null) onComplete.run();
                });
            } else {
                api.getCookieJar().clearAll();
                session.clearAuthOnly();
                if (onComplete != null) onComplete.run();
            }
        };

        // With no server or no saved token there is nothing to unlink, so the app goes straight to
        // logout.
        if (baseUrl.isEmpty() || fcmToken.isEmpty()) {
            logoutAction.run();
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("fcm_token", fcmToken);
            // Unlinking happens while still authenticated, and logout follows whether or not it
            // succeeded.
            api.postJson("/api/movil/dispositivo/desvincular", body, (code, json, err) -> logoutAction.run());
        } catch (Exception ignored) {
            // If the body cannot be built, the local logout still happens.
            logoutAction.run();
        }
    }
}
