package cl.evdato.familia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cl.evdato.familia.auth.LoginActivity;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.SessionManager;
import cl.evdato.familia.shared.ChatThreadActivity;
import stubs.StandInServer;

/**
 * Test rule: a fresh stand-in server (stubs/) from its seed for each test, a fresh ApiClient
 * singleton bound to this test's application, and helpers that let the main looper run the
 * network answers and read what a screen shows.
 */
public class StandIn extends ExternalResource {

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        resetApiClient();
        server = StandInServer.start();
    }

    @Override
    protected void after() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
        resetApiClient();
        forgetFileProviderRoots();
    }

    private static void resetApiClient() {
        try {
            Field instance = ApiClient.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in as the login screen does, with the school of that domain already chosen, and
     * returns the portal the app opens.
     */
    public <T extends Activity> T logIn(String domain, String rut, String password, Class<T> portal)
            throws Exception {
        JSONArray schools = server.state().getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            if (domain.equals(schools.getJSONObject(i).optString("domain"))) {
                new SessionManager(app()).saveTenant(SchoolTenant.fromJson(schools.getJSONObject(i)));
            }
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etLoginRut)).setText(rut);
        ((TextView) login.findViewById(R.id.etLoginPassword)).setText(password);
        login.findViewById(R.id.btnLoginSubmit).performClick();
        return nextActivity(portal);
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets pending network answers arrive for a short while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Waits for the app to start the given activity and brings it up as Android would. Intents
     * without a component (the system's permission request) are passed over.
     */
    public static <T extends Activity> T nextActivity(Class<T> expected) {
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            next[0] = shadowOf(app()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        assertTrue("started " + next[0].getComponent(),
                expected.getName().equals(next[0].getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Every visible text under the view, in screen order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView v : textViews(root)) out.add(v.getText().toString());
        return out;
    }

    /** Every visible view under root that shows a text, in screen order. */
    public static List<TextView> textViews(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** True when some visible text under the view contains the given text. */
    public static boolean shows(View root, String text) {
        for (String t : texts(root)) {
            if (t.contains(text)) return true;
        }
        return false;
    }

    /** The first visible view under root whose text is exactly the given text, to tap it. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until a view with exactly this text shows under root, then taps it. */
    public static void tap(View root, String text) {
        idleUntil(() -> withText(root, text) != null);
        withText(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the app's session on the school server (a logout from elsewhere); the app keeps its cookie. */
    public static void endSession(String schoolUrl) throws Exception {
        HttpUrl url = HttpUrl.get(schoolUrl + "/api/auth/logout");
        StringBuilder cookies = new StringBuilder();
        for (Cookie c : ApiClient.getInstance(app()).getCookieJar().loadForRequest(url)) {
            cookies.append(c.name()).append('=').append(c.value()).append("; ");
        }
        new OkHttpClient().newCall(new Request.Builder().url(url).header("Cookie", cookies.toString())
                .post(RequestBody.create(new byte[0])).build()).execute().close();
    }

    /** Waits for the app to start an intent with the given action (a viewer, installer or chooser). */
    public static Intent nextIntent(String action) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
                && action.equals(next[0].getAction()));
        return next[0];
    }

    /** FileProvider caches its roots for the process, but each test has its own data folder. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs `first`, lets the answers to its requests reach the app's queue, then runs `second`
     * while this stand-in holds every later answer, so that the first answers arrive after it.
     */
    public void answerLate(Runnable first, Runnable second) throws InterruptedException {
        synchronized (server) {
            first.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(1000);
        synchronized (server) {
            second.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Opens the portal from a push for chat 1, moves to another tab, recreates the portal as a
     * rotation would, checks that the chat opened once only, and returns the fragment it shows.
     */
    public static Fragment recreateAfterChatPush(Class<? extends FragmentActivity> portal, int tab) {
        ActivityController<? extends FragmentActivity> c = Robolectric.buildActivity(portal,
                new Intent(app(), portal).putExtra("screen", "chat").putExtra("conversacion_id", "1")).setup();
        assertTrue(started(ChatThreadActivity.class));
        ((BottomNavigationView) c.get().findViewById(R.id.bottomNav)).setSelectedItemId(tab);
        settle();
        c.recreate();
        settle();
        assertFalse(started(ChatThreadActivity.class));
        return c.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** True when the app started an activity of this class since the last look; every started intent is passed. */
    private static boolean started(Class<? extends Activity> activity) {
        boolean found = false;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName());
        }
        return found;
    }

    /** Waits until the app shows a dialog and returns it. */
    public static Dialog shownDialog() {
        Dialog[] d = new Dialog[1];
        idleUntil(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing());
        return d[0];
    }
}
