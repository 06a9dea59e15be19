/*
 * Receives FCM tokens and messages. New tokens go to PushRegistrar for backend registration. For
 * each message it creates the channels, takes the title and body from the notification payload and
 * then from the data map, and broadcasts chat updates within the app package. It then picks a
 * channel and, if notifications are permitted, posts one whose tap opens SplashActivity carrying
 * the screen and id extras. The EXTRA_* names serve both as FCM data keys and as intent extra
 * keys, and EstudianteMainActivity reads EXTRA_SCREEN.
 */
package cl.evdato.familia.push;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cl.evdato.familia.R;
import cl.evdato.familia.auth.SplashActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class EvdaToFirebaseService extends FirebaseMessagingService {

    public static final String ACTION_CHAT_PUSH = "cl.evdato.familia.ACTION_CHAT_PUSH";
    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_CONVERSACION_ID = "conversacion_id";
    public static final String EXTRA_TARGET_ID = "target_id";
    public static final String EXTRA_ESTUDIANTE_ID = "estudiante_id";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        PushRegistrar.sendRegisterRequest(this, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The channels must exist before the builder below posts to one of them by id.
        NotificationChannels.ensureCreated(this);

        Map<String, String> data = remoteMessage.getData();
        String title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;
        String body = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;
        // The data map is only a fallback when the notification field is missing or empty. With
        // neither, the title becomes the app name and the body becomes empty.
        if ((title == null || title.isEmpty()) && data.containsKey("title")) title = data.get("title");
        if ((body == null || body.isEmpty()) && data.containsKey("body")) body = data.get("body");
        if (title == null || title.isEmpty()) title = getString(R.string.app_name);
        if (body == null) body = "";

        String screen = data.getOrDefault(EXTRA_SCREEN, "");
        String conversacionId = data.getOrDefault(EXTRA_CONVERSACION_ID, "");
        String targetId = data.getOrDefault(EXTRA_TARGET_ID, "");
        String estudianteId = data.getOrDefault(EXTRA_ESTUDIANTE_ID, "");
        String channelId = data.getOrDefault("channel_id", "");

        // Si es chat, emitir broadcast para actualizar vistas activas
        if ("chat".equalsIgnoreCase(screen) && !conversacionId.isEmpty()) {
            // setPackage limits delivery to this app's receivers. The broadcast is sent before the
            // permission check, so open chat views update even when notifications are blocked.
            Intent chatIntent = new Intent(ACTION_CHAT_PUSH);
            chatIntent.setPackage(getPackageName());
            chatIntent.putExtra(EXTRA_CONVERSACION_ID, conversacionId);
            sendBroadcast(chatIntent);
        }

        // Determinar el canal según el tipo de push si el payload no trae channel_id
        if (channelId == null || channelId.isEmpty()) {
            if ("chat".equalsIgnoreCase(screen)) {
                channelId = NotificationChannels.CHANNEL_CHAT;
            } else if ("anotaciones".equalsIgnoreCase(screen) || "atrasos".equalsIgnoreCase(screen)) {
                channelId = NotificationChannels.CHANNEL_URGENTE;
            } else {
                channelId = NotificationChannels.CHANNEL_COMUNICADOS;
            }
        }

        // Verificar permiso de notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, without POST_NOTIFICATIONS nothing is shown, although the chat
            // broadcast above has already gone out.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_CONVERSACION_ID, conversacionId);
        intent.putExtra(EXTRA_TARGET_ID, targetId);
        intent.putExtra(EXTRA_ESTUDIANTE_ID, estudianteId);

        // The same value is both the PendingIntent request code and the notification id. Messages
        // for one conversation share it, so a new one replaces the previous notification and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        int requestCode;
        if (!conversacionId.isEmpty()) {
            requestCode = ("chat_" + conversacionId).hashCode();
        } else {
            // Masking clears the sign bit and keeps the low 31 bits of the time. Two non-chat
            // pushes in the same millisecond would share an id and the later would replace the
            // earlier.
            requestCode = (int) (System.currentTimeMillis() & 0x7fffffff);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // PRIORITY_HIGH matters only below Android 8. From then on the channel's importance
        // decides whether a heads-up banner appears.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(requestCode, builder.build());
        }
    }
}
