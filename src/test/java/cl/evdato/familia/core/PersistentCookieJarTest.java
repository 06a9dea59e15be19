/*
 * Checks that PersistentCookieJar keeps cookies beyond one instance and applies domain, path,
 * Secure and expiry rules when it loads them. The helpers build a new jar from the same
 * Application on every call. As a result, each save and each load runs on separate instances, and
 * every assertion also tests persistence.
 */
package cl.evdato.familia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieJarTest {

    /**
     * Used as the response URL when parsing Set-Cookie headers, so cookies without a Domain
     * attribute are bound to this host only.
     */
    private static final HttpUrl SCHOOL = HttpUrl.get("https://colegio-a.example/api/login");

    private PersistentCookieJar jar() {
        // A fresh jar on each call, so anything read back must come from storage.
        return new PersistentCookieJar(RuntimeEnvironment.getApplication());
    }

    private void receive(HttpUrl url, String... setCookies) {
        Cookie[] cookies = new Cookie[setCookies.length];
        for (int i = 0; i < setCookies.length; i++) cookies[i] = Cookie.parse(url, setCookies[i]);
        jar().saveFromResponse(url, Arrays.asList(cookies));
    }

    /** The cookies a request to the URL carries, sorted. */
    private String sent(String url) {
        List<String> out = new ArrayList<>();
        // Sorted, so the result does not depend on the order in which cookies are stored.
        for (Cookie c : jar().loadForRequest(HttpUrl.get(url))) out.add(c.name() + "=" + c.value());
        Collections.sort(out);
        return String.join(" ", out);
    }

    @Test
    public void cookiesSurviveANewJarAndFollowDomainPathAndSecure() {
        receive(SCHOOL, "sid=abc; Path=/; HttpOnly; Secure",
                "pref=1; Domain=colegio-a.example; Path=/api",
                "old=x; Path=/; Max-Age=3600");

        // All three cookies match /api. Under /img, "pref" is missing because of its Path=/api.
        // Over plain http on the www subdomain, only "pref" is sent, since it alone has a Domain
        // attribute and no Secure flag. Another school gets nothing.
        assertEquals("old=x pref=1 sid=abc", sent("https://colegio-a.example/api/alumno/me"));
        assertEquals("old=x sid=abc", sent("https://colegio-a.example/img/logo.png"));
        assertEquals("pref=1", sent("http://www.colegio-a.example/api/x"));
        assertEquals("", sent("https://colegio-b.example/api/x"));
    }

    @Test
    public void anExpiredOrEmptyCookieDeletesTheStoredOne() throws Exception {
        // A later empty value and a Max-Age=0 remove "sid" and "pref". "short" lapses during the
        // 1.1-second sleep.
        receive(SCHOOL, "sid=abc; Path=/", "pref=1; Path=/", "short=1; Path=/; Max-Age=1");
        receive(SCHOOL, "sid=; Path=/", "pref=2; Path=/; Max-Age=0");
        Thread.sleep(1100);
        assertEquals("", sent("https://colegio-a.example/"));

        // A cookie with the same name, host and path replaces the stored one instead of being
        // added beside it.
        receive(SCHOOL, "sid=new; Path=/");
        receive(SCHOOL, "sid=newer; Path=/");
        List<Cookie> one = jar().loadForRequest(SCHOOL);
        assertEquals(1, one.size());
        assertEquals("newer", one.get(0).value());
    }

    @Test
    public void hasCookiesForUrlMatchesOnlyLiveCookiesOfThatSite() {
        PersistentCookieJar jar = jar();
        // The URL needs a scheme. A Secure cookie does not match http. Null gives false, and
        // `clearAll` removes everything.
        assertFalse(jar.hasCookiesForUrl("https://colegio-a.example"));
        receive(SCHOOL, "sid=abc; Path=/; Secure");
        assertTrue(jar.hasCookiesForUrl("https://colegio-a.example"));
        assertFalse(jar.hasCookiesForUrl("http://colegio-a.example"));
        assertFalse(jar.hasCookiesForUrl("https://colegio-b.example"));
        assertFalse(jar.hasCookiesForUrl("colegio-a.example"));
        assertFalse(jar.hasCookiesForUrl(null));
        jar.clearAll();
        assertFalse(jar.hasCookiesForUrl("https://colegio-a.example"));
    }
}
