/*
 * Declares three notification channel ids and registers them with the system. ensureCreated is
 * called on every incoming push. Creating a channel whose id already exists updates its name and
 * description but keeps the importance and any user settings.
 */
package cl.evdato.familia.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Crea los canales de notificación de EvdaTo Familia.
 * Nivel 4 (NotificationManager.IMPORTANCE_HIGH) activa heads-up notification (banner en pantalla).
 */
public final class NotificationChannels {

    private NotificationChannels() {}

    /**
     * The service refers to these ids. Changing one creates a new channel and leaves the old one
     * on the device.
     */
    public static final String CHANNEL_CHAT = "evdato_chat";
    public static final String CHANNEL_URGENTE = "evdato_urgente";
    public static final String CHANNEL_COMUNICADOS = "evdato_comunicados";

    public static void ensureCreated(Context context) {
        if (context == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel chat = new NotificationChannel(
                CHANNEL_CHAT,
                "Chat Apoderado y Profesor",
                NotificationManager.IMPORTANCE_HIGH
        );
        chat.setDescription("Mensajes directos en tiempo real entre apoderados y docentes.");

        NotificationChannel urgente = new NotificationChannel(
                CHANNEL_URGENTE,
                "Alertas Escolares y Convivencia",
                NotificationManager.IMPORTANCE_HIGH
        );
        urgente.setDescription("Alertas importantes sobre asistencia, atrasos o hoja de vida.");

        // Default importance means communiqués appear without a heads-up banner, unlike chat and
        // urgent alerts.
        NotificationChannel comunicados = new NotificationChannel(
                CHANNEL_COMUNICADOS,
                "Comunicados y Evaluaciones",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        comunicados.setDescription("Circulares institucionales y avisos del calendario escolar.");

        manager.createNotificationChannel(chat);
        manager.createNotificationChannel(urgente);
        manager.createNotificationChannel(comunicados);
    }
}
