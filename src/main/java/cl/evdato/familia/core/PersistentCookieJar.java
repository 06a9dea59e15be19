/*
 * Stores each cookie as one JSON string in a private SharedPreferences file, keyed by domain, path
 * and name, so a later cookie with the same key overwrites the earlier one. Responses add, replace
 * or delete entries. Every request rebuilds all stored cookies, returns those matching the URL,
 * and deletes expired or unreadable ones. All methods are synchronized on the jar, so OkHttp
 * worker threads never interleave reads and writes.
 */
package cl.evdato.familia.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * CookieJar persistente para la app familia.
 *
 * OkHttp guarda cookies solo en memoria de forma predeterminada; al cerrar la app,
 * la sesión se perdería. Esta clase persiste las cookies no expiradas en
 * SharedPreferences.
 */
public class PersistentCookieJar implements CookieJar {

    /**
     * Changing this name starts from an empty file, and cookies saved under the old name are no
     * longer read.
     */
    private static final String PREFS_NAME = "evdato_cookies_v2";
    private final SharedPreferences prefs;

    public PersistentCookieJar(@NonNull Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies) {
            String key = buildKey(cookie);
            // An expired or empty-valued cookie removes the stored entry, which is how a server
            // deletes a cookie. Cookies without an explicit expiry are not told apart, so they are
            // saved like persistent ones.
            if (cookie.expiresAt() <= now || cookie.value().isEmpty()) {
                editor.remove(key);
                continue;
            }
            try {
                JSONObject obj = new JSONObject();
                obj.put("name", cookie.name());
                obj.put("value", cookie.value());
                obj.put("expiresAt", cookie.expiresAt());
                obj.put("domain", cookie.domain());
                obj.put("path", cookie.path());
                obj.put("secure", cookie.secure());
                obj.put("httpOnly", cookie.httpOnly());
                obj.put("hostOnly", cookie.hostOnly());
                editor.putString(key, obj.toString());
            } catch (Exception ignored) {
                // No interrumpir la sesión por una cookie malformada.
            }
        }
        // apply updates the in-memory preferences at once, so the next loadForRequest sees these
        // changes while the disk write finishes in the background.
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(@NonNull HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        List<String> expiredKeys = new ArrayList<>();
        long now = System.currentTimeMillis();

        // Every stored cookie is parsed on every request, so the work grows with the number
        // stored.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object raw = entry.getValue();
            if (!(raw instanceof String)) continue;
            try {
                JSONObject obj = new JSONObject((String) raw);
                long expiresAt = obj.optLong("expiresAt", 0L);
                // An expiresAt of 0 or a missing one is treated as no expiry.
                if (expiresAt > 0 && expiresAt <= now) {
                    expiredKeys.add(entry.getKey());
                    continue;
                }
                String domain = obj.getString("domain");
                boolean hostOnly = obj.optBoolean("hostOnly", false);
                Cookie.Builder builder = new Cookie.Builder()
                        .name(obj.getString("name"))
                        .value(obj.getString("value"))
                        .path(obj.optString("path", "/"));

                if (expiresAt > 0) builder.expiresAt(expiresAt);
                // Host-only cookies match only the exact host; with domain() they also match
                // subdomains.
                if (hostOnly) builder.hostOnlyDomain(domain);
                else builder.domain(domain);
                if (obj.optBoolean("secure", false)) builder.secure();
                if (obj.optBoolean("httpOnly", false)) builder.httpOnly();

                Cookie cookie = builder.build();
                // matches checks the domain, path and secure flag against the request URL.
                if (cookie.matches(url)) result.add(cookie);
            } catch (Exception ignored) {
                // Entries that fail to parse are deleted along with the expired ones.
                expiredKeys.add(entry.getKey());
            }
        }

        if (!expiredKeys.isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : expiredKeys) editor.remove(key);
            editor.apply();
        }
        return result;
    }

    /**
     * Goes through loadForRequest, so checking can also delete expired entries; an unparseable URL
     * gives false.
     */
    public synchronized boolean hasCookiesForUrl(@Nullable String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) return false;
        return !loadForRequest(parsed).isEmpty();
    }

    public synchronized void clearAll() {
        // Removes every stored cookie, effectively logging out of all servers at once.
        prefs.edit().clear().apply();
    }

    private String buildKey(@NonNull Cookie cookie) {
        // For example, a cookie "sid" on domain d with path "/" is keyed "d|/|sid".
        return cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
    }
}
