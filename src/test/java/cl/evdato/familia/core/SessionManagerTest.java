/*
 * Checks SessionManager against the test Application's storage. It covers which portal a saved
 * profile opens, how profile branding and modules override the stored tenant, and which saved
 * values survive `clearAuthOnly`.
 */
package cl.evdato.familia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final SessionManager session =
            new SessionManager(RuntimeEnvironment.getApplication());

    /**
     * Each save replaces the previous profile, so successive calls in one test do not mix.
     */
    private String portalFor(String profile) throws Exception {
        session.saveProfile(new JSONObject(profile));
        return session.resolvePortalRole();
    }

    @Test
    public void portalFollowsTypeThenFlagsInOrder() throws Exception {
        // Without a profile, the session is blocked. The type is trimmed and read without regard
        // to case, and a guardian opens the apoderado portal whatever the flags. For staff,
        // is_porteria blocks before is_docente is read. is_pie leads to the docente check. No type
        // is treated like staff. An unknown type stays blocked even with is_docente set.
        assertEquals(SessionManager.PORTAL_BLOCKED_WEB_ONLY, session.resolvePortalRole());
        assertEquals(SessionManager.PORTAL_APODERADO, portalFor("{\"type\":\" Guardian \",\"is_porteria\":true}"));
        assertEquals(SessionManager.PORTAL_ESTUDIANTE, portalFor("{\"type\":\"student\"}"));
        assertEquals(SessionManager.PORTAL_BLOCKED_WEB_ONLY, portalFor("{\"type\":\"staff\",\"is_porteria\":true,\"is_docente\":true}"));
        assertEquals(SessionManager.PORTAL_CHECK_DOCENTE, portalFor("{\"type\":\"staff\",\"is_pie\":true,\"is_docente\":true}"));
        assertEquals(SessionManager.PORTAL_DOCENTE, portalFor("{\"is_pie_clinico\":true,\"is_profesor_jefe\":true}"));
        assertEquals(SessionManager.PORTAL_DOCENTE, portalFor("{\"type\":\"staff\"}"));
        assertEquals(SessionManager.PORTAL_BLOCKED_WEB_ONLY, portalFor("{\"type\":\"other\",\"is_docente\":1}"));
    }

    @Test
    public void profileBrandingAndModulesOverrideTheStoredTenant() throws Exception {
        SchoolTenant tenant = SchoolTenant.fromJson(new JSONObject(
                "{\"nombre_colegio\":\"Colegio A\",\"url\":\"http://a.example/\",\"modulos_activos\":[\"mensajeria\"]}"));
        session.saveTenant(tenant);
        // The tenant lists only "mensajeria", so other modules are off.
        assertFalse(session.isModuleEnabled("anotaciones"));

        // The profile's school name replaces the tenant's. Its relative logo is joined to the
        // tenant's https base. An empty module list then enables "anotaciones".
        session.saveProfile(new JSONObject("{\"colegio\":\"Otro\",\"colegio_logo_url\":\"img/l.png\",\"modulos_activos\":[]}"));
        SchoolTenant merged = session.getTenant();
        assertEquals("Otro", merged.nombreColegio);
        assertEquals("https://a.example/img/l.png", merged.logoUrl);
        assertEquals("https://a.example", session.getBaseUrl());
        assertTrue(session.isModuleEnabled("anotaciones"));
    }

    @Test
    public void clearingAuthKeepsSchoolRutTokenAndDirectory() throws Exception {
        session.saveTenant(SchoolTenant.fromJson(new JSONObject("{\"domain\":\"a.example\"}")));
        session.saveLastRut(" 12.345.678-5 ");
        session.saveFcmToken("token");
        // The number 3 in the array is dropped, so "B" is read back at index 1.
        session.saveDirectoryCache(new JSONArray("[{\"name\":\"A\"},3,{\"name\":\"B\"}]"));
        session.saveProfile(new JSONObject("{\"type\":\"guardian\"}"));
        session.setSelectedPupiloId(101);

        // Only the profile and the selected pupil are reset. The school URL, the trimmed RUT, the
        // push token and the directory cache remain.
        session.clearAuthOnly();
        assertNull(session.getProfile());
        assertEquals(0, session.getSelectedPupiloId());
        assertEquals("https://a.example", session.getBaseUrl());
        assertEquals("12.345.678-5", session.getLastRut());
        assertEquals("token", session.getFcmToken());
        assertEquals("B", session.getCachedDirectory().get(1).nombreColegio);
    }
}
