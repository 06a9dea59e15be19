/*
 * Tests of the Firebase messaging service: token handling with and without a session, Firebase
 * start-up from the manifest provider, and how each incoming data message becomes a notification
 * and, for chats, a refresh of the open thread. Robolectric creates the service and the tests call
 * its callbacks directly. push builds a RemoteMessage from key/value pairs and returns the first
 * notification posted. Device rows are read from the StandIn server state under its lock.
 */
package cl.evdato.familia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cl.evdato.familia.StandIn;
import cl.evdato.familia.apoderado.ApoderadoMainActivity;
import cl.evdato.familia.auth.SplashActivity;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.shared.ChatThreadActivity;

@RunWith(RobolectricTestRunner.class)
public class EvdaToFirebaseServiceTest {

    @Rule public StandIn standIn = new StandIn();

    /**
     * Created fresh for each test, since JUnit builds a new test instance per test method.
     */
    private final EvdaToFirebaseService service = Robolectric.setupService(EvdaToFirebaseService.class);

    private JSONArray devices() {
        // Reads under the same server lock the tests use when they write to server state.
        synchronized (standIn.server) {
            return standIn.server.state().optJSONArray("schools").optJSONObject(0).optJSONArray("dispositivos");
        }
    }

    @Test
    public void newTokenIsOnlyStoredWithoutSessionAndRegisteredWithOne() throws Exception {
        SessionManager session = new SessionManager(StandIn.app());
        // With no session the token is only saved in SessionManager; after login a new token
        // creates one device row for user 1 with OS and app version.
        service.onNewToken("token-antes");
        assertEquals("token-antes", session.getFcmToken());

        standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        service.onNewToken("token-nuevo");
        // Registration completes asynchronously, so the test waits for the row to appear.
        StandIn.idleUntil(() -> devices().length() == 1);
        JSONObject device = devices().getJSONObject(0);
        assertEquals("token-nuevo", device.getString("fcm_token"));
        assertEquals(1, device.getInt("usuario_id"));
        assertEquals("Android", device.getString("sistema_operativo"));
        assertEquals("2.0.0", device.getString("app_version"));
    }

    @Test
    public void firebaseStartsFromTheManifestAsTheHostWould() {
        // Starts Firebase through its init provider as app start-up would, and expects the project
        // id from the app's configuration.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "cl.evdato.familia.firebaseinitprovider");
        assertEquals("evdato-familia-local", FirebaseApp.getInstance().getOptions().getProjectId());
        assertNotNull(FirebaseMessaging.getInstance());
    }

    private Notification push(String... keyValues) {
        NotificationManager manager = StandIn.app().getSystemService(NotificationManager.class);
        // Cancelling first means get(0) below is this message's notification.
        manager.cancelAll();
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        // Arguments alternate key and value, so the count has to be even.
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(message.build());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void messagesPostOnTheirChannelAndOpenSplashWithTheDeepLink() {
        // Granting POST_NOTIFICATIONS lets the service post at all.
        shadowOf(StandIn.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // An annotation message goes to the urgent channel; its tap intent opens SplashActivity
        // and carries screen and estudiante_id as string extras.
        Notification n = push("title", "Nueva anotación", "body", "Ana recibió una anotación", "screen", "anotaciones", "estudiante_id", "101");
        assertEquals(NotificationChannels.CHANNEL_URGENTE, n.getChannelId());
        assertEquals("Nueva anotación", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("anotaciones", tap.getStringExtra("screen"));
        assertEquals("101", tap.getStringExtra("estudiante_id"));

        // An explicit channel_id of evdato_comunicados sends even a chat there, and a notas
        // message with no channel_id lands on comunicados as well.
        assertEquals(NotificationChannels.CHANNEL_COMUNICADOS, push("screen", "chat", "channel_id", "evdato_comunicados").getChannelId());
        assertEquals(NotificationChannels.CHANNEL_COMUNICADOS, push("screen", "notas").getChannelId());
    }

    @Test
    public void chatPushMakesTheOpenThreadFetchTheNewMessage() throws Exception {
        shadowOf(StandIn.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        standIn.logIn("colegio-a.example", "12.345.678-5", "apoderado123", ApoderadoMainActivity.class);
        // Opens conversation 1 and waits for its first message so the thread is live when the push
        // arrives.
        ChatThreadActivity thread = Robolectric.buildActivity(ChatThreadActivity.class,
                new Intent(StandIn.app(), ChatThreadActivity.class).putExtra(ChatThreadActivity.EXTRA_CONV_ID, 1)).setup().get();
        StandIn.idleUntil(() -> StandIn.shows(thread.getWindow().getDecorView(), "Papelucho"));
        // The docente's reply exists only on the server, so it can reach the thread only through a
        // fetch started by the push.
        synchronized (standIn.server) {
            standIn.server.state().getJSONArray("schools").getJSONObject(0).getJSONArray("mensajes_chat")
                    .put(new JSONObject().put("id", 3).put("conversacion_id", 1).put("remitente_id", 3)
                            .put("remitente_tipo", "docente").put("cuerpo", "Mañana hay reunión").put("created_at", "2025-03-14 10:00:00"));
        }

        Notification n = push("screen", "chat", "conversacion_id", "1", "body", "Mañana hay reunión");
        // Without a channel_id a chat uses the chat channel, and the tap intent keeps
        // conversacion_id as a string.
        assertEquals(NotificationChannels.CHANNEL_CHAT, n.getChannelId());
        assertEquals("1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("conversacion_id"));
        StandIn.idleUntil(() -> StandIn.shows(thread.getWindow().getDecorView(), "Mañana hay reunión"));
    }
}
