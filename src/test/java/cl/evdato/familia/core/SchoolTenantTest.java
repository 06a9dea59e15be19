/*
 * Checks how `SchoolTenant.fromJson` cleans a directory row into a URL, asset URLs, a name,
 * colours and active modules. Blank or absent fields, and the text "null", fall back to defaults.
 */
package cl.evdato.familia.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchoolTenantTest {

    private static SchoolTenant row(String json) throws Exception {
        return SchoolTenant.fromJson(new JSONObject(json));
    }

    @Test
    public void urlIsForcedToHttpsWithoutTrailingSlashOrBuiltFromTheDomain() throws Exception {
        // The URL is trimmed, moved to https and stripped of trailing slashes. An empty or null
        // URL is built from the trimmed domain. With neither, the URL is "".
        assertEquals("https://a.example/portal", row("{\"url\":\" http://a.example/portal// \"}").url);
        assertEquals("https://b.example", row("{\"url\":\"\",\"domain\":\" b.example \"}").url);
        assertEquals("https://b.example/l.png", row("{\"url\":null,\"domain\":\"b.example\",\"logo_url\":\"l.png\"}").logoUrl);
        assertEquals("", row("{}").url);
    }

    @Test
    public void assetsAreJoinedToTheSchoolUrlAndNullMeansNone() throws Exception {
        // A relative asset is joined to the school URL with one slash. An absolute http asset is
        // moved to https. "NULL" in any case gives "". With no school URL or domain, a relative
        // path is kept as is.
        SchoolTenant t = row("{\"url\":\"https://a.example/\",\"logo_url\":\"img/logo.png\",\"icon_url\":\"http://cdn.example/i.png\"}");
        assertEquals("https://a.example/img/logo.png", t.logoUrl);
        assertEquals("https://cdn.example/i.png", t.iconUrl);
        assertEquals("https://b.example/l.png", row("{\"domain\":\"b.example\",\"logo_url\":\"/l.png\"}").logoUrl);
        assertEquals("", row("{\"url\":\"https://a.example\",\"logo_url\":\"NULL\"}").logoUrl);
        assertEquals("l.png", row("{\"logo_url\":\"l.png\"}").logoUrl);
    }

    @Test
    public void nameColoursAndModulesFallBackToDefaults() throws Exception {
        // Names are tried in the order nombre_colegio, colegio, then name. The text "null" and
        // blanks are skipped, and the result is trimmed. With none left, the name is
        // "PortalEscolar".
        assertEquals("Liceo", row("{\"nombre_colegio\":\"null\",\"colegio\":\"  \",\"name\":\" Liceo \"}").nombreColegio);
        assertEquals("PortalEscolar", row("{\"nombre_colegio\":null}").nombreColegio);

        // Six hex digits without "#" gain one. The value is trimmed. "#FFF" and "azul" are
        // rejected in favour of defaults. Module names are trimmed, and empty ones are dropped.
        SchoolTenant t = row("{\"color_primary\":\"7c2d12\",\"color_secondary\":\"#FFF\",\"color_accent\":\" #ca8a04 \","
                + "\"modulos_activos\":[\" mensajeria \",\"\",\"anotaciones\"]}");
        assertEquals("#7c2d12", t.colorPrimary);
        assertEquals("#3B82F6", t.colorSecondary);
        assertEquals("#ca8a04", t.colorAccent);
        assertEquals(Arrays.asList("mensajeria", "anotaciones"), t.modulosActivos);
        assertEquals("#1E3A8A", row("{\"color_primary\":\"azul\"}").colorPrimary);
    }
}
