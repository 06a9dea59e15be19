/*
 * Stand-in for the two servers the app talks to: the central school directory (central.example)
 * and each school's own server (colegio-a.example, colegio-b.example). It is used by the tests
 * (start()/stop() in-process) and by the start command (main). One HTTPS server answers every host
 * name and routes by the Host header; the host names reach it and its certificate is trusted
 * through JVM settings made at build time (hosts file and trust store), never from here.
 * All data starts from stubs/seed.json, read fresh at each start and kept in memory: logins check
 * the stored passwords, every school call needs the session cookie, and writes change the state so
 * later reads show them. Nothing is written to disk.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servidor de reemplazo (directorio central + servidores de colegio) para pruebas y demo.
 *
 * System properties: stub.ip (127.0.0.1), stub.port (443), stub.keystore (PKCS12, required),
 * stub.storepass (changeit), stub.seed (stubs/seed.json).
 */
public class StandInServer {

    private static final String CENTRAL_HOST = "central.example";
    private static final String COOKIE = "evdato_session";
    private static final String[] DAYS = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes"};
    /** Keys of a school row as the directory, resolve-rut and tenant/info publish it. */
    private static final String[] SCHOOL_KEYS = {"id", "nombre_colegio", "rbd", "slogan", "domain", "url",
            "logo_url", "color_primary", "color_secondary", "color_accent", "modulos_activos"};
    /** Seed dates written as "hoy", "hoy+3" or "hoy-2 18:10:00" are resolved at load time. */
    private static final Pattern RELATIVE_DATE = Pattern.compile("hoy([+-]\\d+)?( \\d{2}:\\d{2}(:\\d{2})?)?");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int MAX_UPLOAD = 8 * 1024 * 1024;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final JSONObject state;
    /** Session token → session; a session belongs to the school host that issued it. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** Uploaded justification files, keyed "host/id". */
    private final Map<String, Upload> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandInServer(String ip, int port, String keystore, String storepass, String seed) throws Exception {
        state = (JSONObject) resolveDates(new JSONObject(
                new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Reads the stub.* system properties, starts the server and returns it. */
    public static StandInServer start() {
        String keystore = System.getProperty("stub.keystore", "");
        if (keystore.isEmpty()) throw new IllegalStateException("Falta -Dstub.keystore (PKCS12 con la clave del servidor).");
        try {
            return new StandInServer(System.getProperty("stub.ip", "127.0.0.1"),
                    Integer.parseInt(System.getProperty("stub.port", "443")), keystore,
                    System.getProperty("stub.storepass", "changeit"),
                    System.getProperty("stub.seed", "stubs/seed.json"));
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo iniciar el servidor de reemplazo: " + e.getMessage(), e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Live state (seed plus writes); callers that change it should synchronize on this server. */
    public synchronized JSONObject state() {
        return state;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        InetSocketAddress a = s.server.getAddress();
        System.out.println("[stub] escuchando en " + a.getAddress().getHostAddress() + ":" + a.getPort()
                + " (central.example, colegio-a.example, colegio-b.example)");
        Thread.currentThread().join();
    }

    // ── Transport ─────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Res res;
        try {
            Req r = new Req(method, host, path, ex);
            synchronized (this) {
                res = route(r);
            }
        } catch (Fail f) {
            res = failure(f);
        } catch (Exception e) {
            e.printStackTrace();
            res = failure(new Fail(500, "Error interno del servidor de reemplazo: " + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", res.type);
            for (String c : res.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        } catch (Exception e) {
            System.out.println("[stub] error al responder: " + e);
        } finally {
            ex.close();
        }
        System.out.println("[stub] " + method + " " + host + " " + path + " -> " + res.status);
    }

    private Res route(Req r) throws Exception {
        if (CENTRAL_HOST.equals(r.host)) {
            if (r.is("GET", "/api/public/schools-directory")) return schoolsDirectory();
            if (r.is("POST", "/api/public/resolve-rut")) return resolveRut(r);
            throw new Fail(404, "Ruta no encontrada en el directorio central: " + r.path);
        }
        JSONObject school = null;
        for (JSONObject s : items(state.getJSONArray("schools"))) {
            if (r.host.equals(URI.create(s.optString("url")).getHost())) school = s;
        }
        if (school == null) throw new Fail(404, "Establecimiento desconocido: " + r.host);
        Ctx c = new Ctx(r, school);

        // Public: images, certificate page, tenant info, login and logout.
        if (r.method.equals("GET") && r.path.startsWith("/img/")) return image(c);
        if (r.method.equals("GET") && r.path.startsWith("/certificados/")) return certificatePage(c);
        if (r.is("GET", "/api/tenant/info")) return json(publicSchool(school));
        if (r.is("POST", "/api/auth/login-rut")) return login(c);
        if (r.is("POST", "/api/auth/logout")) return logout(c);

        Session s = sessions.get(r.cookie(COOKIE));
        if (s == null || !s.host.equals(r.host)) throw new Fail(401, "Tu sesión ha expirado. Inicia sesión nuevamente.");
        c.session = s;
        c.user = find(school.getJSONArray("usuarios"), "id", s.userId);

        switch (r.method + " " + r.path) {
            case "GET /api/auth/perfil-activo": return profile(c);
            case "POST /api/auth/cambiar-clave": return changePassword(c);
            case "POST /api/movil/dispositivo/registrar": return registerDevice(c);
            case "POST /api/movil/dispositivo/desvincular": return unlinkDevice(c);
            case "GET /api/app/version": return appVersion(c);
            case "GET /api/alumno/pupilos": return pupils(c);
            case "POST /api/alumno/seleccionar-pupilo": return selectPupil(c);
            case "GET /api/alumno/me": return me(c);
            case "GET /api/alumno/evaluaciones": return pupilEvaluations(c);
            case "GET /api/alumno/notas": return grades(c);
            case "GET /api/alumno/horario": return pupilTimetable(c);
            case "GET /api/alumno/atrasos": return lateArrivals(c);
            case "GET /api/alumno/anotaciones": return pupilAnnotations(c);
            case "GET /api/alumno/justificaciones": return justifications(c);
            case "POST /api/alumno/justificar-inasistencia": return justify(c);
            case "GET /api/alumno/libros-cra": return craLoans(c);
            case "GET /api/alumno/catalogo-cra": return craCatalogue(c);
            case "POST /api/alumno/solicitar-libro-cra": return craRequest(c);
            case "GET /api/alumno/credencial": return credential(c);
            case "GET /api/alumno/certificado-matricula": return certificate(c);
            case "GET /api/alumno/mensajes": return pupilNotices(c);
            case "GET /api/alumno/profesores": return pupilTeachers(c);
            case "GET /api/movil/chat/conversaciones": return conversations(c);
            case "POST /api/movil/chat/iniciar": return startChat(c);
            case "GET /api/docente/cursos-asignaturas": return teacherCourses(c);
            case "GET /api/docente/alumnos": return roster(c);
            case "GET /api/docente/horario": return teacherTimetable(c);
            case "GET /api/docente/evaluaciones": return teacherEvaluations(c);
            case "POST /api/docente/publicar-evaluacion": return saveEvaluation(c, 0);
            case "GET /api/docente/anotaciones": return teacherAnnotations(c);
            case "POST /api/docente/crear-anotacion": return createAnnotation(c);
            case "POST /api/docente/enviar-mensaje": return sendNotice(c);
            case "GET /api/docente/mensajes-enviados": return sentNotices(c);
            case "GET /api/docente/mensajes-recibidos": return staffInbox(c);
            default: break;
        }
        Matcher m;
        if ((m = r.match("POST", "/api/alumno/anotaciones/(\\d+)/confirmar")) != null) return confirmAnnotation(c, id(m));
        if ((m = r.match("POST", "/api/alumno/mensajes/(\\d+)/(leer|confirmar)")) != null) return markNotice(c, id(m), m.group(2).equals("confirmar"));
        if ((m = r.match("GET", "/api/alumno/justificaciones/(\\d+)/archivo")) != null) return justificationFile(c, id(m));
        if ((m = r.match("GET", "/api/movil/chat/(\\d+)/mensajes")) != null) return chatMessages(c, id(m));
        if ((m = r.match("POST", "/api/movil/chat/(\\d+)/enviar")) != null) return sendChat(c, id(m));
        if ((m = r.match("PUT", "/api/docente/evaluaciones/(\\d+)")) != null) return saveEvaluation(c, id(m));
        if ((m = r.match("DELETE", "/api/docente/evaluaciones/(\\d+)")) != null) return deleteEvaluation(c, id(m));
        if ((m = r.match("POST", "/api/docente/mensajes/(\\d+)/leer")) != null) return markStaffNotice(c, id(m));
        if (r.is("GET", state.getJSONObject("app_version").optString("apk_path"))) return apk();
        throw new Fail(404, "Ruta no encontrada: " + r.method + " " + r.path);
    }

    // ── Central directory ─────────────────────────────────────────────────

    private Res schoolsDirectory() throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject s : items(state.getJSONArray("schools"))) rows.put(publicSchool(s));
        return json(obj("success", true, "schools", rows));
    }

    /** Finds the schools where the RUT or e-mail has an account, with the role as a hint. */
    private Res resolveRut(Req r) throws Exception {
        String identifier = r.json().optString("identifier", "").trim();
        if (identifier.isEmpty()) throw new Fail(422, "Ingresa tu RUT o correo institucional.");
        JSONArray matches = new JSONArray();
        for (JSONObject s : items(state.getJSONArray("schools"))) {
            JSONObject u = account(s, identifier);
            if (u != null) matches.put(publicSchool(s).put("role_hint", u.optString("role", "")));
        }
        return json(obj("success", true, "matches", matches));
    }

    // ── Auth, profile, devices, version ───────────────────────────────────

    private Res login(Ctx c) throws Exception {
        JSONObject b = c.r.json();
        String identifier = b.optString("rut", "").trim();
        String password = b.optString("password", "");
        if (identifier.isEmpty() || password.isEmpty()) throw new Fail(422, "Ingresa tu RUT o correo y tu contraseña.");
        JSONObject u = account(c.school, identifier);
        if (u == null) throw new Fail(401, "No existe una cuenta con ese RUT o correo en este establecimiento.");
        if (!password.equals(u.optString("password"))) throw new Fail(401, "La contraseña ingresada no es correcta.");
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte x : bytes) token.append(String.format("%02x", x));
        sessions.put(token.toString(), new Session(c.r.host, u.optInt("id")));
        Res res = json(obj("success", true, "message", "Sesión iniciada.",
                "user", obj("id", u.optInt("id"), "name", u.optString("name"), "type", u.optString("type"))));
        res.cookies.add(COOKIE + "=" + token + "; Path=/; HttpOnly; Secure");
        return res;
    }

    private Res logout(Ctx c) throws Exception {
        sessions.remove(c.r.cookie(COOKIE));
        Res res = json(obj("success", true, "message", "Sesión cerrada."));
        res.cookies.add(COOKIE + "=; Path=/; Max-Age=0; HttpOnly; Secure");
        return res;
    }

    private Res profile(Ctx c) throws Exception {
        JSONObject u = c.user;
        String jefatura = headOf(c, u.optInt("id"));
        JSONObject user = obj("id", u.optInt("id"), "name", u.optString("name"), "email", u.optString("email"),
                "rut", formatRut(u.optString("rut")), "type", u.optString("type"), "role", u.optString("role"),
                "is_docente", u.optBoolean("is_docente", false), "is_profesor_jefe", !jefatura.isEmpty(),
                "curso_jefatura", jefatura, "is_pie", u.optBoolean("is_pie", false),
                "is_coordinador_pie", u.optBoolean("is_coordinador_pie", false),
                "is_pie_clinico", u.optBoolean("is_pie_clinico", false),
                "is_porteria", u.optBoolean("is_porteria", false),
                "colegio", c.school.optString("nombre_colegio"), "modulos_activos", c.school.optJSONArray("modulos_activos"));
        return json(obj("success", true, "user", user));
    }

    private Res changePassword(Ctx c) throws Exception {
        JSONObject b = c.r.json();
        if (!b.optString("current_password", "").equals(c.user.optString("password"))) {
            throw new Fail(422, "La contraseña actual no es correcta.");
        }
        String next = b.optString("new_password", "").trim();
        if (next.length() < 4) throw new Fail(422, "La nueva contraseña debe tener al menos 4 caracteres.");
        c.user.put("password", next);
        return json(obj("success", true, "message", "Contraseña actualizada."));
    }

    private Res registerDevice(Ctx c) throws Exception {
        JSONObject b = c.r.json();
        String token = b.optString("fcm_token", "").trim();
        if (token.isEmpty()) throw new Fail(422, "Falta el token del dispositivo.");
        JSONArray devices = c.list("dispositivos");
        JSONObject d = find(devices, "fcm_token", token);
        if (d == null) devices.put(d = new JSONObject());
        d.put("fcm_token", token).put("usuario_id", c.uid()).put("sistema_operativo", b.optString("sistema_operativo"))
                .put("app_version", b.optString("app_version")).put("device_name", b.optString("device_name"))
                .put("registrado_en", now());
        return json(obj("success", true, "message", "Dispositivo registrado."));
    }

    private Res unlinkDevice(Ctx c) throws Exception {
        String token = c.r.json().optString("fcm_token", "");
        JSONArray devices = c.list("dispositivos");
        int removed = 0;
        for (int i = devices.length() - 1; i >= 0; i--) {
            if (token.equals(devices.getJSONObject(i).optString("fcm_token"))) {
                devices.remove(i);
                removed++;
            }
        }
        return json(obj("success", true, "eliminados", removed));
    }

    private Res appVersion(Ctx c) throws Exception {
        JSONObject v = state.getJSONObject("app_version");
        return json(obj("success", true, "latest_version_code", v.optInt("latest_version_code"),
                "latest_version", v.optString("latest_version"), "release_notes", v.optString("release_notes"),
                "apk_url", c.school.optString("url") + v.optString("apk_path")));
    }

    private Res apk() throws Exception {
        byte[] bytes = new byte[state.getJSONObject("app_version").optInt("apk_size", 4096)];
        new Random(200).nextBytes(bytes);
        // Only the first four bytes form the ZIP local-file signature. The rest are pseudo-random
        // bytes from a fixed seed, so every download is identical. Unlike a real APK, which is a
        // complete ZIP archive, this body is not an installable package.
        System.arraycopy(new byte[]{'P', 'K', 3, 4}, 0, bytes, 0, Math.min(4, bytes.length));
        return new Res(200, "application/vnd.android.package-archive", bytes);
    }

    // ── Guardian / student data ───────────────────────────────────────────

    private Res pupils(Ctx c) throws Exception {
        if (!c.is("guardian")) throw new Fail(403, "Solo los apoderados tienen pupilos asociados.");
        JSONArray rows = new JSONArray();
        for (JSONObject e : pupilsOf(c)) {
            rows.put(obj("id", e.optInt("id"), "name", e.optString("nombre_completo"),
                    "curso", e.optString("curso"), "rut", formatRut(e.optString("rut"))));
        }
        int selected = rows.length() == 0 ? 0 : pupil(c, null).optInt("id");
        return json(obj("success", true, "pupilos", rows, "selected_pupilo_id", selected));
    }

    private Res selectPupil(Ctx c) throws Exception {
        JSONObject e = pupil(c, String.valueOf(c.r.json().optInt("pupilo_id", 0)));
        c.session.pupiloId = e.optInt("id");
        return json(obj("success", true, "message", "Pupilo seleccionado.", "pupilo_id", e.optInt("id")));
    }

    private Res me(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        double sum = 0;
        int n = 0;
        for (JSONObject g : gradeRows(c, e)) {
            if (g.optDouble("promedio", 0) > 0) {
                sum += g.optDouble("promedio", 0);
                n++;
            }
        }
        boolean noAttendance = e.isNull("asistencia_pct");
        return json(obj("success", true, "data", obj("id", e.optInt("id"), "nombre_completo", e.optString("nombre_completo"),
                "curso", e.optString("curso"), "rut", formatRut(e.optString("rut")),
                "foto_url", c.school.optString("url") + "/img/foto/" + e.optInt("id") + ".png",
                "promedio_general", n == 0 ? 0 : round1(sum / n), "promedio_sin_datos", n == 0,
                "asistencia_pct", noAttendance ? 0 : e.optDouble("asistencia_pct", 0), "asistencia_sin_datos", noAttendance)));
    }

    private Res pupilEvaluations(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        String today = LocalDate.now().toString();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ev : items(c.list("evaluaciones"))) {
            if (ev.optString("curso").equals(e.optString("curso")) && ev.optString("fecha").compareTo(today) >= 0) list.add(ev);
        }
        list.sort(Comparator.comparing((JSONObject ev) -> ev.optString("fecha")).thenComparing(ev -> ev.optString("hora")));
        JSONArray rows = new JSONArray();
        for (JSONObject ev : list) rows.put(evaluationRow(c, ev));
        return json(obj("success", true, "data", rows));
    }

    private Res grades(Ctx c) throws Exception {
        return json(obj("success", true, "data", gradeRows(c, pupil(c))));
    }

    /** One row per subject of the pupil, with its partial grades and their average. */
    private List<JSONObject> gradeRows(Ctx c, JSONObject e) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : items(c.list("notas"))) {
            if (g.optInt("estudiante_id") != e.optInt("id")) continue;
            JSONArray detail = new JSONArray();
            JSONArray parts = g.optJSONArray("parciales");
            double sum = 0;
            for (int i = 0; parts != null && i < parts.length(); i++) {
                JSONObject p = parts.getJSONObject(i);
                sum += p.optDouble("nota", 0);
                detail.put(obj("numero", i + 1, "nota", p.optDouble("nota", 0), "descripcion", p.optString("descripcion"),
                        "tipo", p.optString("tipo"), "fecha", p.opt("fecha")));
            }
            String subject = g.optString("asignatura");
            rows.add(obj("asignatura_nombre", subject, "asignatura", subject,
                    "profesor", nameOf(c, teacherOf(c, e.optString("curso"), subject)),
                    "promedio", detail.length() == 0 ? 0 : round1(sum / detail.length()), "parciales_detalle", detail));
        }
        return rows;
    }

    private Res pupilTimetable(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        JSONObject week = c.school.getJSONObject("horarios").optJSONObject(e.optString("curso"));
        JSONObject hours = c.school.optJSONObject("bloques_hora");
        JSONObject data = new JSONObject();
        for (String day : DAYS) {
            JSONArray blocks = week == null ? null : week.optJSONArray(day);
            JSONObject out = new JSONObject();
            for (int i = 0; blocks != null && i < blocks.length(); i++) {
                String subject = blocks.optString(i, "");
                if (subject.isEmpty()) continue;
                String n = String.valueOf(i + 1);
                out.put(n, obj("hora", hours == null ? "Bloque " + n : hours.optString(n, "Bloque " + n),
                        "asignatura", subject, "profesor", nameOf(c, teacherOf(c, e.optString("curso"), subject))));
            }
            if (out.length() > 0) data.put(day, out);
        }
        return json(obj("success", true, "data", data));
    }

    private Res lateArrivals(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        List<JSONObject> list = byStudent(c.list("atrasos"), e);
        list.sort(Comparator.comparing((JSONObject a) -> a.optString("fecha")).reversed());
        return json(obj("success", true, "data", list));
    }

    private Res pupilAnnotations(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        List<JSONObject> list = byStudent(c.list("anotaciones"), e);
        sortNewestFirst(list, "fecha");
        JSONArray rows = new JSONArray();
        for (JSONObject a : list) {
            rows.put(obj("id", a.optInt("id"), "clasificacion", a.optString("clasificacion"), "tipo", a.optString("clasificacion"),
                    "falta", a.optString("motivo"), "motivo", a.optString("motivo"), "fecha", a.optString("fecha"),
                    "funcionario_nombre", authorOf(c, a), "observacion", a.optString("observacion"),
                    "medida_formativa", a.optString("medida_formativa"),
                    "apoderado_confirmado", a.optBoolean("apoderado_confirmado", false),
                    "apoderado_confirmado_en", a.opt("apoderado_confirmado_en")));
        }
        return json(obj("success", true, "data", rows));
    }

    private Res confirmAnnotation(Ctx c, int id) throws Exception {
        if (!c.is("guardian")) throw new Fail(403, "Solo el apoderado puede confirmar la toma de conocimiento.");
        JSONObject e = pupil(c);
        JSONObject a = find(c.list("anotaciones"), "id", id);
        if (a == null || a.optInt("estudiante_id") != e.optInt("id")) throw new Fail(404, "Anotación no encontrada.");
        if (!a.optBoolean("apoderado_confirmado", false)) {
            a.put("apoderado_confirmado", true).put("apoderado_confirmado_en", now());
        }
        return json(obj("success", true, "message", "Toma de conocimiento confirmada."));
    }

    private Res justifications(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        List<JSONObject> list = byStudent(c.list("justificaciones"), e);
        sortNewestFirst(list, "fecha_inicio");
        JSONArray rows = new JSONArray();
        for (JSONObject j : list) {
            boolean file = j.has("archivo_nombre");
            JSONObject row = obj("id", j.optInt("id"), "fecha_inicio", j.optString("fecha_inicio"), "fecha", j.optString("fecha_inicio"),
                    "estado", j.optString("estado"), "tipo", j.optString("tipo"), "motivo", j.optString("motivo"),
                    "tiene_archivo", file);
            if (!j.isNull("fecha_fin")) row.put("fecha_fin", j.optString("fecha_fin"));
            if (file) {
                row.put("archivo_nombre", j.optString("archivo_nombre"))
                        .put("archivo_url", "/api/alumno/justificaciones/" + j.optInt("id") + "/archivo");
            }
            rows.put(row);
        }
        return json(obj("success", true, "data", rows));
    }

    /** Multipart form: fecha, fecha_fin?, tipo, motivo, pupilo_id? and an optional "archivo" file. */
    private Res justify(Ctx c) throws Exception {
        if (!c.is("guardian")) throw new Fail(403, "Solo el apoderado puede justificar inasistencias.");
        Map<String, Part> form = c.r.multipart();
        JSONObject e = pupil(c, form.containsKey("pupilo_id") ? form.get("pupilo_id").text() : null);
        String from = form.containsKey("fecha") ? form.get("fecha").text().trim() : "";
        String to = form.containsKey("fecha_fin") ? form.get("fecha_fin").text().trim() : "";
        String reason = form.containsKey("motivo") ? form.get("motivo").text().trim() : "";
        if (!isDate(from)) throw new Fail(422, "Indica la fecha de la inasistencia (AAAA-MM-DD).");
        if (!to.isEmpty() && (!isDate(to) || to.compareTo(from) < 0)) throw new Fail(422, "La fecha de término no es válida.");
        if (reason.length() < 4) throw new Fail(422, "Indica un motivo claro (al menos 4 caracteres).");
        JSONArray list = c.list("justificaciones");
        JSONObject j = obj("id", nextId(list), "estudiante_id", e.optInt("id"), "fecha_inicio", from,
                "fecha_fin", to.isEmpty() ? null : to, "tipo", form.containsKey("tipo") ? form.get("tipo").text() : "Otro",
                "motivo", reason, "estado", "Enviada", "enviada_en", now(), "enviada_por", c.uid());
        Part file = form.get("archivo");
        if (file != null && file.data.length > 0) {
            if (file.data.length > MAX_UPLOAD) throw new Fail(413, "El archivo supera el máximo de 8 MB.");
            String type = file.contentType == null ? "application/octet-stream" : file.contentType;
            j.put("archivo_nombre", file.filename == null ? "adjunto.bin" : file.filename)
                    .put("archivo_tipo", type).put("archivo_bytes", file.data.length);
            files.put(c.r.host + "/" + j.optInt("id"), new Upload(type, file.data));
        }
        list.put(j);
        return json(obj("success", true, "message", "Justificación registrada correctamente.", "id", j.optInt("id")));
    }

    private Res justificationFile(Ctx c, int id) throws Exception {
        JSONObject j = find(c.list("justificaciones"), "id", id);
        Upload f = files.get(c.r.host + "/" + id);
        if (j == null || f == null) throw new Fail(404, "Archivo no encontrado.");
        if (pupil(c, String.valueOf(j.optInt("estudiante_id"))).optInt("id") != j.optInt("estudiante_id")) {
            throw new Fail(403, "No tienes acceso a este archivo.");
        }
        return new Res(200, f.type, f.data);
    }

    private Res craLoans(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        JSONArray rows = new JSONArray();
        for (JSONObject p : byStudent(c.list("prestamos_cra"), e)) {
            JSONObject book = find(c.list("libros_cra"), "id", p.optInt("libro_id"));
            rows.put(obj("id", p.optInt("id"), "libro_id", p.optInt("libro_id"),
                    "titulo", book == null ? "Libro CRA" : book.optString("titulo"),
                    "autor", book == null ? "" : book.optString("autor"), "editorial", book == null ? "" : book.optString("editorial"),
                    "estado", p.optString("estado"), "fecha_prestamo", p.optString("fecha_prestamo"),
                    "fecha_devolucion_estimada", p.optString("fecha_devolucion_estimada")));
        }
        return json(obj("success", true, "data", rows));
    }

    private Res craCatalogue(Ctx c) throws Exception {
        pupil(c);
        return json(obj("success", true, "data", c.list("libros_cra")));
    }

    private Res craRequest(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        JSONObject book = find(c.list("libros_cra"), "id", c.r.json().optInt("libro_id", 0));
        if (book == null) throw new Fail(404, "Libro no encontrado en el catálogo CRA.");
        for (JSONObject p : byStudent(c.list("prestamos_cra"), e)) {
            if (p.optInt("libro_id") == book.optInt("id")) throw new Fail(422, "Ya tienes una solicitud o préstamo de este libro.");
        }
        int stock = book.optInt("cantidad_disponible", 0);
        if (stock <= 0) throw new Fail(422, "No quedan ejemplares disponibles de \"" + book.optString("titulo") + "\".");
        book.put("cantidad_disponible", stock - 1);
        JSONArray loans = c.list("prestamos_cra");
        loans.put(obj("id", nextId(loans), "estudiante_id", e.optInt("id"), "libro_id", book.optInt("id"), "estado", "Solicitado",
                "fecha_prestamo", LocalDate.now().toString(), "fecha_devolucion_estimada", LocalDate.now().plusDays(14).toString()));
        return json(obj("success", true, "message", "Solicitud registrada: retira \"" + book.optString("titulo") + "\" en la biblioteca CRA."));
    }

    private Res credential(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        return json(obj("success", true, "data", obj("estudiante_id", e.optInt("id"), "colegio", c.school.optString("nombre_colegio"),
                "nombre", e.optString("nombre_completo"), "rut", formatRut(e.optString("rut")), "curso", e.optString("curso"),
                "anio", LocalDate.now().getYear(), "qr_url", c.school.optString("url") + "/img/qr/" + e.optInt("id") + ".png")));
    }

    private Res certificate(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        String code = verificationCode(c, e);
        return json(obj("success", true, "data", obj("colegio", c.school.optString("nombre_colegio"), "rbd", c.school.optString("rbd"),
                "nombre", e.optString("nombre_completo"), "rut", formatRut(e.optString("rut")), "curso", e.optString("curso"),
                "anio", LocalDate.now().getYear(), "folio_matricula", LocalDate.now().getYear() + "-" + String.format("%04d", e.optInt("id")),
                "codigo_verificacion", code, "url_descarga", c.school.optString("url") + "/certificados/" + code + ".html")));
    }

    /** Comunicados addressed to the pupil (whole school, the pupil's course or the pupil alone). */
    private Res pupilNotices(Ctx c) throws Exception {
        JSONObject e = pupil(c);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : items(c.list("comunicados"))) if (addresses(c, n, e)) list.add(n);
        sortNewestFirst(list, "fecha");
        JSONArray rows = new JSONArray();
        for (JSONObject n : list) {
            JSONObject read = reading(n, c.uid(), e.optInt("id"), false);
            rows.put(obj("id", n.optInt("id"), "titulo", n.optString("titulo"), "cuerpo", n.optString("cuerpo"),
                    "mensaje", n.optString("cuerpo"), "emisor_nombre", n.optString("emisor_nombre"),
                    "remitente", n.optString("emisor_nombre"), "fecha", n.optString("fecha"),
                    "requiere_confirmacion", n.optBoolean("requiere_confirmacion", false),
                    "leido", read != null && !read.isNull("leido_en"), "confirmado", read != null && !read.isNull("confirmado_en")));
        }
        return json(obj("success", true, "data", rows));
    }

    private Res markNotice(Ctx c, int id, boolean confirm) throws Exception {
        JSONObject e = pupil(c);
        JSONObject n = find(c.list("comunicados"), "id", id);
        if (n == null || !addresses(c, n, e)) throw new Fail(404, "Comunicado no encontrado.");
        if (confirm && !c.is("guardian")) throw new Fail(403, "Solo el apoderado puede confirmar la recepción.");
        if (confirm && !n.optBoolean("requiere_confirmacion", false)) throw new Fail(422, "Este comunicado no requiere confirmación.");
        JSONObject read = reading(n, c.uid(), e.optInt("id"), true);
        if (read.isNull("leido_en")) read.put("leido_en", now());
        if (confirm && read.isNull("confirmado_en")) read.put("confirmado_en", now());
        return json(obj("success", true, "message", confirm ? "Recepción confirmada." : "Comunicado marcado como leído."));
    }

    private Res pupilTeachers(Ctx c) throws Exception {
        if (!c.is("guardian")) throw new Fail(403, "Solo los apoderados ven los profesores del curso.");
        JSONObject e = pupil(c);
        boolean chatOn = moduleOn(c, "mensajeria");
        JSONArray rows = new JSONArray();
        for (int uid : teachersOfCourse(c, e.optString("curso"))) {
            JSONObject t = find(c.list("usuarios"), "id", uid);
            List<String> subjects = subjectsOf(c, uid, e.optString("curso"));
            boolean head = uid == courseOf(c, e.optString("curso")).optInt("profesor_jefe");
            boolean active = t.optBoolean("activo", true);
            JSONObject conv = conversation(c, c.uid(), uid, e.optInt("id"));
            JSONObject last = conv == null ? null : lastMessage(c, conv.optInt("id"));
            rows.put(obj("nombre", t.optString("name"), "docente_user_id", active ? uid : 0,
                    "funcionario_id", t.optInt("funcionario_id", 0), "es_profesor_jefe", head, "asignaturas", subjects,
                    "asignatura_principal", subjects.isEmpty() ? (head ? "Profesor Jefe" : "") : subjects.get(0),
                    "chat_disponible", active && chatOn, "conversacion_id", conv == null ? 0 : conv.optInt("id"),
                    "ultimo_mensaje", last == null ? "" : last.optString("cuerpo")));
        }
        return json(obj("success", true, "estudiante_id", e.optInt("id"), "profesores", rows));
    }

    // ── Chat ──────────────────────────────────────────────────────────────

    private Res conversations(Ctx c) throws Exception {
        requireModule(c, "mensajeria");
        boolean teacher = c.chatSide().equals("docente");
        int filter = Math.max(toInt(c.r.query.get("pupilo_id")), toInt(c.r.query.get("estudiante_id")));
        List<JSONObject> rows = new ArrayList<>();
        int unread = 0;
        for (JSONObject conv : items(c.list("conversaciones"))) {
            if (conv.optInt(teacher ? "docente_id" : "apoderado_id") != c.uid()) continue;
            if (filter > 0 && conv.optInt("estudiante_id") != filter) continue;
            JSONObject row = conversationRow(c, conv, teacher);
            unread += row.optInt("no_leidos");
            rows.add(row);
        }
        rows.sort(Comparator.comparing((JSONObject r) -> r.optString("ultimo_mensaje_en")).reversed());
        return json(obj("success", true, "conversaciones", rows, "total_no_leidos", unread));
    }

    /** Returns the existing conversation for guardian, teacher and pupil, or opens a new one. */
    private Res startChat(Ctx c) throws Exception {
        requireModule(c, "mensajeria");
        JSONObject b = c.r.json();
        int studentId = b.optInt("estudiante_id", 0);
        int guardian;
        int teacher;
        String subject;
        JSONObject e;
        if (c.is("staff")) {
            e = find(c.list("estudiantes"), "id", studentId);
            if (e == null || !coursesOf(c, c.uid()).contains(e.optString("curso"))) throw new Fail(403, "El estudiante no pertenece a tus cursos.");
            guardian = e.optInt("apoderado_id", 0);
            if (guardian <= 0) throw new Fail(422, "Este estudiante no tiene apoderado habilitado.");
            teacher = c.uid();
            List<String> subjects = subjectsOf(c, teacher, e.optString("curso"));
            subject = subjects.isEmpty() ? "Profesor Jefe" : subjects.get(0);
        } else if (c.is("guardian")) {
            e = pupil(c, String.valueOf(studentId));
            guardian = c.uid();
            JSONObject t = find(c.list("usuarios"), "id", b.optInt("docente_user_id", 0));
            if (t == null) t = find(c.list("usuarios"), "funcionario_id", b.optInt("docente_funcionario_id", 0));
            if (t == null || !teachersOfCourse(c, e.optString("curso")).contains(t.optInt("id"))) {
                throw new Fail(404, "El docente no hace clases en el curso del estudiante.");
            }
            if (!t.optBoolean("activo", true)) throw new Fail(422, "El docente no tiene cuenta activa para chat móvil.");
            teacher = t.optInt("id");
            subject = b.optString("asignatura_nombre", "");
        } else {
            throw new Fail(403, "El chat es solo para apoderados y docentes.");
        }
        JSONObject conv = conversation(c, guardian, teacher, e.optInt("id"));
        if (conv == null) {
            JSONArray list = c.list("conversaciones");
            conv = obj("id", nextId(list), "apoderado_id", guardian, "docente_id", teacher, "estudiante_id", e.optInt("id"),
                    "asignatura_nombre", subject, "created_at", now());
            list.put(conv);
        }
        return json(obj("success", true, "conversacion", conversationRow(c, conv, c.is("staff"))));
    }

    /** Messages after after_id in ascending order; reading marks the other side's messages read. */
    private Res chatMessages(Ctx c, int id) throws Exception {
        JSONObject conv = myConversation(c, id);
        String other = c.chatSide().equals("docente") ? "apoderado" : "docente";
        int after = toInt(c.r.query.get("after_id"));
        JSONArray rows = new JSONArray();
        for (JSONObject m : items(c.list("mensajes_chat"))) {
            if (m.optInt("conversacion_id") != id) continue;
            if (other.equals(m.optString("remitente_tipo")) && m.isNull("leido_en")) m.put("leido_en", now());
            if (m.optInt("id") > after) rows.put(messageRow(c, m));
        }
        return json(obj("success", true, "conversacion", conversationRow(c, conv, c.chatSide().equals("docente")), "mensajes", rows));
    }

    private Res sendChat(Ctx c, int id) throws Exception {
        myConversation(c, id);
        String body = c.r.json().optString("cuerpo", "").trim();
        if (body.isEmpty()) throw new Fail(422, "Escribe un mensaje antes de enviar.");
        JSONArray list = c.list("mensajes_chat");
        JSONObject m = obj("id", nextId(list), "conversacion_id", id, "remitente_id", c.uid(), "remitente_tipo", c.chatSide(),
                "cuerpo", body, "created_at", now(), "leido_en", null);
        list.put(m);
        return json(obj("success", true, "mensaje", messageRow(c, m)));
    }

    private JSONObject myConversation(Ctx c, int id) throws Exception {
        requireModule(c, "mensajeria");
        JSONObject conv = find(c.list("conversaciones"), "id", id);
        String key = c.chatSide().equals("docente") ? "docente_id" : "apoderado_id";
        if (conv == null || conv.optInt(key) != c.uid() || c.is("student")) throw new Fail(404, "Conversación no encontrada.");
        return conv;
    }

    private JSONObject conversationRow(Ctx c, JSONObject conv, boolean teacherView) throws Exception {
        JSONObject e = find(c.list("estudiantes"), "id", conv.optInt("estudiante_id"));
        String guardian = nameOf(c, conv.optInt("apoderado_id"));
        String teacher = nameOf(c, conv.optInt("docente_id"));
        String other = teacherView ? "apoderado" : "docente";
        JSONObject last = null;
        int unread = 0;
        for (JSONObject m : items(c.list("mensajes_chat"))) {
            if (m.optInt("conversacion_id") != conv.optInt("id")) continue;
            last = m;
            if (other.equals(m.optString("remitente_tipo")) && m.isNull("leido_en")) unread++;
        }
        return obj("id", conv.optInt("id"), "contraparte_nombre", teacherView ? guardian : teacher,
                "apoderado_nombre", guardian, "docente_nombre", teacher, "estudiante_id", e.optInt("id"),
                "estudiante_nombre", e.optString("nombre_completo"), "curso", e.optString("curso"),
                "asignatura_nombre", conv.optString("asignatura_nombre"),
                "es_profesor_jefe", courseOf(c, e.optString("curso")).optInt("profesor_jefe") == conv.optInt("docente_id"),
                "ultimo_mensaje", last == null ? "" : last.optString("cuerpo"),
                "ultimo_mensaje_en", last == null ? conv.optString("created_at") : last.optString("created_at"),
                "no_leidos", unread);
    }

    private JSONObject messageRow(Ctx c, JSONObject m) throws Exception {
        return obj("id", m.optInt("id"), "conversacion_id", m.optInt("conversacion_id"), "remitente_tipo", m.optString("remitente_tipo"),
                "remitente_nombre", nameOf(c, m.optInt("remitente_id")), "cuerpo", m.optString("cuerpo"),
                "created_at", m.optString("created_at"), "leido_en", m.opt("leido_en"));
    }

    // ── Teacher portal ────────────────────────────────────────────────────

    private Res teacherCourses(Ctx c) throws Exception {
        c.requireStaff();
        String head = headOf(c, c.uid());
        JSONArray names = new JSONArray();
        JSONArray detail = new JSONArray();
        for (String curso : coursesOf(c, c.uid())) {
            names.put(curso);
            detail.put(obj("curso", curso, "nombre_fantasia", courseOf(c, curso).optString("nombre_fantasia"),
                    "es_jefatura", curso.equals(head), "asignaturas", subjectsOf(c, c.uid(), curso)));
        }
        return json(obj("success", true, "cursos", names, "cursos_detalle", detail,
                "docente", obj("id", c.uid(), "nombre", c.user.optString("name"), "es_profesor_jefe", !head.isEmpty(), "jefatura_curso", head)));
    }

    private Res roster(Ctx c) throws Exception {
        String curso = c.myCourse(true);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : items(c.list("estudiantes"))) if (e.optString("curso").equals(curso)) list.add(e);
        list.sort(Comparator.comparingInt(e -> e.optInt("numero_lista")));
        JSONArray rows = new JSONArray();
        for (JSONObject e : list) {
            JSONObject g = find(c.list("usuarios"), "id", e.optInt("apoderado_id", 0));
            rows.put(obj("id", e.optInt("id"), "numero_lista", e.optInt("numero_lista"), "nombre_completo", e.optString("nombre_completo"),
                    "rut", formatRut(e.optString("rut")), "nombre_apoderado", g == null ? e.optString("nombre_apoderado") : g.optString("name"),
                    "apoderado_disponible", g != null));
        }
        return json(obj("success", true, "curso", curso, "alumnos", rows));
    }

    private Res teacherTimetable(Ctx c) throws Exception {
        c.requireStaff();
        requireModule(c, "carga_horaria");
        JSONObject weeks = c.school.getJSONObject("horarios");
        JSONObject horario = new JSONObject();
        for (String day : DAYS) {
            JSONObject out = new JSONObject();
            for (String curso : coursesOf(c, c.uid())) {
                JSONObject week = weeks.optJSONObject(curso);
                JSONArray blocks = week == null ? null : week.optJSONArray(day);
                for (int i = 0; blocks != null && i < blocks.length(); i++) {
                    if (teacherOf(c, curso, blocks.optString(i, "")) == c.uid()) {
                        out.put(String.valueOf(i + 1), obj("asignatura", blocks.optString(i), "curso", curso));
                    }
                }
            }
            if (out.length() > 0) horario.put(day, out);
        }
        return json(obj("success", true, "horario", horario, "bloques_hora", c.school.optJSONObject("bloques_hora")));
    }

    private Res teacherEvaluations(Ctx c) throws Exception {
        c.requireStaff();
        requireModule(c, "publicar_evaluacion");
        String curso = c.r.query.get("curso");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ev : items(c.list("evaluaciones"))) {
            if (ev.optInt("docente") == c.uid() && (curso == null || curso.isEmpty() || curso.equals(ev.optString("curso")))) list.add(ev);
        }
        list.sort(Comparator.comparing((JSONObject ev) -> ev.optString("fecha")).thenComparing(ev -> ev.optString("hora")));
        JSONArray rows = new JSONArray();
        for (JSONObject ev : list) rows.put(evaluationRow(c, ev));
        return json(obj("success", true, "evaluaciones", rows));
    }

    /** Publishes (id 0) or edits an evaluation; warns per Decreto 67 unless forzar is sent. */
    private Res saveEvaluation(Ctx c, int id) throws Exception {
        c.requireStaff();
        requireModule(c, "publicar_evaluacion");
        JSONObject b = c.r.json();
        JSONObject ev = null;
        if (id > 0) {
            ev = find(c.list("evaluaciones"), "id", id);
            if (ev == null || ev.optInt("docente") != c.uid()) throw new Fail(404, "Evaluación no encontrada.");
        }
        String titulo = b.optString("titulo", "").trim();
        String fecha = b.optString("fecha", "").trim();
        String curso = b.optString("curso", ev == null ? "" : ev.optString("curso")).trim();
        if (titulo.isEmpty() || fecha.isEmpty()) throw new Fail(422, "El título y la fecha son obligatorios.");
        if (!isDate(fecha)) throw new Fail(422, "La fecha debe tener el formato AAAA-MM-DD.");
        if (!coursesOf(c, c.uid()).contains(curso)) throw new Fail(403, "No tienes asignado el curso " + curso + ".");
        boolean moved = ev == null || !fecha.equals(ev.optString("fecha")) || !curso.equals(ev.optString("curso"));
        boolean force = b.optBoolean("forzar", false) || b.optInt("forzar", 0) == 1;
        if (moved && !force) {
            List<String> same = new ArrayList<>();
            for (JSONObject o : items(c.list("evaluaciones"))) {
                if (o != ev && o.optString("curso").equals(curso) && o.optString("fecha").equals(fecha)) same.add(o.optString("titulo"));
            }
            if (!same.isEmpty()) {
                String date = LocalDate.parse(fecha).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                throw new Fail(422, (same.size() == 1 ? "Ya existe 1 evaluación registrada" : "Ya existen " + same.size() + " evaluaciones registradas")
                        + " para " + curso + " el " + date + " (" + String.join(", ", same) + "). El Decreto 67 recomienda no acumular evaluaciones el mismo día.",
                        obj("advertencia_decreto67", true, "cantidad_existente", same.size()));
            }
        }
        if (ev == null) {
            JSONArray list = c.list("evaluaciones");
            String subject = b.optString("asignatura", "").trim();
            ev = obj("id", nextId(list), "curso", curso, "asignatura", subject.isEmpty() ? "Asignatura General" : subject,
                    "docente", c.uid(), "creada_en", now());
            list.put(ev);
        } else if (!b.optString("asignatura", "").trim().isEmpty()) {
            ev.put("asignatura", b.optString("asignatura").trim());
        }
        String hora = b.optString("hora", "").trim();
        ev.put("curso", curso).put("titulo", titulo).put("fecha", fecha).put("hora", hora.isEmpty() ? JSONObject.NULL : hora)
                .put("tipo", b.optString("tipo", "Prueba")).put("descripcion", b.optString("descripcion", ""));
        return json(obj("success", true, "message", id > 0 ? "Evaluación actualizada." : "Evaluación publicada para " + curso + ".",
                "evaluacion", evaluationRow(c, ev)));
    }

    private Res deleteEvaluation(Ctx c, int id) throws Exception {
        c.requireStaff();
        requireModule(c, "publicar_evaluacion");
        JSONArray list = c.list("evaluaciones");
        for (int i = 0; i < list.length(); i++) {
            JSONObject ev = list.getJSONObject(i);
            if (ev.optInt("id") == id && ev.optInt("docente") == c.uid()) {
                list.remove(i);
                return json(obj("success", true, "message", "Evaluación eliminada."));
            }
        }
        throw new Fail(404, "Evaluación no encontrada.");
    }

    private JSONObject evaluationRow(Ctx c, JSONObject ev) throws Exception {
        return obj("id", ev.optInt("id"), "titulo", ev.optString("titulo"), "fecha", ev.optString("fecha"), "hora", ev.opt("hora"),
                "curso", ev.optString("curso"), "asignatura_nombre", ev.optString("asignatura"), "tipo", ev.optString("tipo"),
                "descripcion", ev.optString("descripcion"), "profesor_nombre", nameOf(c, ev.optInt("docente")));
    }

    private Res teacherAnnotations(Ctx c) throws Exception {
        c.requireStaff();
        requireModule(c, "anotaciones");
        String curso = c.myCourse(false);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : items(c.list("anotaciones"))) {
            JSONObject e = find(c.list("estudiantes"), "id", a.optInt("estudiante_id"));
            if (curso == null ? a.optInt("docente") == c.uid() : e.optString("curso").equals(curso)) list.add(a);
        }
        sortNewestFirst(list, "fecha");
        JSONArray rows = new JSONArray();
        for (JSONObject a : list) {
            JSONObject e = find(c.list("estudiantes"), "id", a.optInt("estudiante_id"));
            rows.put(obj("id", a.optInt("id"), "estudiante_id", e.optInt("id"), "estudiante_nombre", e.optString("nombre_completo"),
                    "curso", e.optString("curso"), "clasificacion", a.optString("clasificacion"), "fecha", a.optString("fecha"),
                    "motivo", a.optString("motivo"), "falta_reglamento", a.optString("motivo"), "observacion", a.optString("observacion"),
                    "medida_formativa", a.optString("medida_formativa"), "docente_registra", authorOf(c, a),
                    "apoderado_confirmado", a.optBoolean("apoderado_confirmado", false),
                    "apoderado_confirmado_en", a.opt("apoderado_confirmado_en")));
        }
        return json(obj("success", true, "anotaciones", rows));
    }

    private Res createAnnotation(Ctx c) throws Exception {
        c.requireStaff();
        requireModule(c, "anotaciones");
        JSONObject b = c.r.json();
        JSONObject e = find(c.list("estudiantes"), "id", b.optInt("estudiante_id", 0));
        if (e == null || !coursesOf(c, c.uid()).contains(e.optString("curso"))) throw new Fail(403, "El estudiante no pertenece a tus cursos.");
        String motivo = b.optString("motivo", "").trim();
        String observacion = b.optString("observacion", "").trim();
        if (motivo.isEmpty() || observacion.isEmpty()) throw new Fail(422, "Completa el motivo y la observación.");
        JSONArray list = c.list("anotaciones");
        list.put(obj("id", nextId(list), "estudiante_id", e.optInt("id"), "clasificacion", b.optString("clasificacion", "Observación General"),
                "motivo", motivo, "observacion", observacion, "medida_formativa", b.optString("medida_formativa", "").trim(),
                "fecha", LocalDate.now().toString(), "docente", c.uid(), "apoderado_confirmado", false, "apoderado_confirmado_en", null));
        return json(obj("success", true, "message", "Anotación registrada y apoderado notificado."));
    }

    /** Comunicado to a whole course or to one student of it (and that student's family). */
    private Res sendNotice(Ctx c) throws Exception {
        c.requireStaff();
        requireModule(c, "mensajeria");
        JSONObject b = c.r.json();
        String titulo = b.optString("titulo", "").trim();
        String cuerpo = b.optString("cuerpo", "").trim();
        if (titulo.isEmpty() || cuerpo.isEmpty()) throw new Fail(422, "El título y el mensaje son obligatorios.");
        String curso = b.optString("curso", "").trim();
        if (!coursesOf(c, c.uid()).contains(curso)) throw new Fail(403, "No tienes asignado el curso " + curso + ".");
        int studentId = b.optInt("estudiante_id", 0);
        if (studentId > 0) {
            JSONObject e = find(c.list("estudiantes"), "id", studentId);
            if (e == null || !e.optString("curso").equals(curso)) throw new Fail(422, "El estudiante no pertenece al curso " + curso + ".");
        }
        JSONArray list = c.list("comunicados");
        JSONObject n = obj("id", nextId(list), "titulo", titulo, "cuerpo", cuerpo, "curso", curso, "estudiante_id", studentId,
                "requiere_confirmacion", b.optBoolean("requiere_confirmacion", false) || b.optInt("requiere_confirmacion", 0) == 1,
                "emisor_id", c.uid(), "emisor_nombre", c.user.optString("name"), "fecha", now(), "lecturas", new JSONArray());
        list.put(n);
        int total = recipients(c, n).size();
        return json(obj("success", true, "message", "Comunicado enviado a " + total + (total == 1 ? " familia." : " familias."), "id", n.optInt("id")));
    }

    private Res sentNotices(Ctx c) throws Exception {
        c.requireStaff();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : items(c.list("comunicados"))) if (n.optInt("emisor_id") == c.uid()) list.add(n);
        sortNewestFirst(list, "fecha");
        JSONArray rows = new JSONArray();
        for (JSONObject n : list) {
            Set<Integer> students = recipients(c, n);
            Set<Integer> read = new LinkedHashSet<>();
            Set<Integer> confirmed = new LinkedHashSet<>();
            for (JSONObject l : items(n.optJSONArray("lecturas"))) {
                if (!students.contains(l.optInt("estudiante_id"))) continue;
                if (!l.isNull("leido_en")) read.add(l.optInt("estudiante_id"));
                if (!l.isNull("confirmado_en")) confirmed.add(l.optInt("estudiante_id"));
            }
            rows.put(obj("id", n.optInt("id"), "titulo", n.optString("titulo"), "cuerpo", n.optString("cuerpo"),
                    "curso", n.optString("curso"), "alcance", n.optInt("estudiante_id") > 0 ? "Individual" : "Curso completo",
                    "estudiante_id", n.optInt("estudiante_id"), "created_at", n.optString("fecha"),
                    "total_destinatarios", students.size(), "leidos_count", read.size(), "confirmados_count", confirmed.size(),
                    "requiere_confirmacion", n.optBoolean("requiere_confirmacion", false) ? 1 : 0));
        }
        return json(obj("success", true, "mensajes", rows));
    }

    private Res staffInbox(Ctx c) throws Exception {
        c.requireStaff();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : items(c.list("avisos_docentes"))) if (forMe(c, n)) list.add(n);
        sortNewestFirst(list, "created_at");
        JSONArray rows = new JSONArray();
        for (JSONObject n : list) {
            rows.put(obj("id", n.optInt("id"), "titulo", n.optString("titulo"), "cuerpo", n.optString("cuerpo"),
                    "emisor_nombre", n.optString("emisor_nombre"), "created_at", n.optString("created_at"),
                    "leido", contains(n.optJSONArray("leido_por"), c.uid())));
        }
        return json(obj("success", true, "data", rows));
    }

    private Res markStaffNotice(Ctx c, int id) throws Exception {
        c.requireStaff();
        JSONObject n = find(c.list("avisos_docentes"), "id", id);
        if (n == null || !forMe(c, n)) throw new Fail(404, "Mensaje no encontrado.");
        if (!contains(n.optJSONArray("leido_por"), c.uid())) n.getJSONArray("leido_por").put(c.uid());
        return json(obj("success", true, "message", "Mensaje marcado como leído."));
    }

    // ── Public images and certificate ─────────────────────────────────────

    private Res image(Ctx c) throws Exception {
        if (c.r.path.equals("/img/logo.png")) return png(color(c.school.optString("color_primary")), 0);
        Matcher m = Pattern.compile("/img/(foto|qr)/(\\d+)\\.png").matcher(c.r.path);
        int id = m.matches() ? Integer.parseInt(m.group(2)) : 0;
        if (find(c.list("estudiantes"), "id", id) == null) throw new Fail(404, "Imagen no encontrada.");
        int[] palette = {0x0EA5E9, 0xF97316, 0x22C55E, 0xA855F7, 0xEF4444};
        return m.group(1).equals("qr") ? png(0x111827, id) : png(palette[id % palette.length], 0);
    }

    private Res certificatePage(Ctx c) throws Exception {
        for (JSONObject e : items(c.list("estudiantes"))) {
            String code = verificationCode(c, e);
            if (c.r.path.equals("/certificados/" + code + ".html")) {
                String html = "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>Certificado de alumno regular</title></head><body>"
                        + "<h1>Certificado de alumno regular</h1><p>" + c.school.optString("nombre_colegio") + " (RBD " + c.school.optString("rbd") + ")</p>"
                        + "<p>Se certifica que " + e.optString("nombre_completo") + ", RUT " + formatRut(e.optString("rut"))
                        + ", es alumno(a) regular de " + e.optString("curso") + " el año " + LocalDate.now().getYear() + ".</p>"
                        + "<p>Código de verificación: " + code + "</p></body></html>";
                return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new Fail(404, "Certificado no encontrado.");
    }

    /** Small PNG: a solid square, or a pseudo-QR pattern seeded by the student id. */
    private static Res png(int rgb, int qrSeed) throws Exception {
        int modules = 21;
        int scale = 4;
        BufferedImage img = new BufferedImage(modules * scale, modules * scale, BufferedImage.TYPE_INT_RGB);
        Random bits = new Random(qrSeed);
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                int color = qrSeed == 0 || bits.nextBoolean() ? rgb : 0xFFFFFF;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) img.setRGB(x * scale + dx, y * scale + dy, color);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Res(200, "image/png", out.toByteArray());
    }

    // ── School data helpers ───────────────────────────────────────────────

    private static JSONObject publicSchool(JSONObject s) throws Exception {
        JSONObject row = new JSONObject();
        for (String k : SCHOOL_KEYS) if (s.has(k)) row.put(k, s.get(k));
        return row;
    }

    /** Active account whose RUT (dots, dash and K case ignored) or e-mail matches. */
    private static JSONObject account(JSONObject school, String identifier) throws Exception {
        String id = identifier.trim();
        for (JSONObject u : items(school.getJSONArray("usuarios"))) {
            if (!u.optBoolean("activo", true) || u.optString("password", "").isEmpty()) continue;
            boolean email = id.contains("@") && id.equalsIgnoreCase(u.optString("email", ""));
            boolean rut = !id.contains("@") && !normRut(id).isEmpty() && normRut(id).equals(normRut(u.optString("rut", "")));
            if (email || rut) return u;
        }
        return null;
    }

    private static String normRut(String rut) {
        return rut.replace(".", "").replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static String formatRut(String rut) {
        String n = normRut(rut);
        if (n.length() < 2) return rut;
        StringBuilder body = new StringBuilder(n.substring(0, n.length() - 1));
        for (int i = body.length() - 3; i > 0; i -= 3) body.insert(i, '.');
        return body + "-" + n.charAt(n.length() - 1);
    }

    private JSONObject pupil(Ctx c) throws Exception {
        String q = c.r.query.get("pupilo_id");
        return pupil(c, q != null ? q : c.r.query.get("estudiante_id"));
    }

    /**
     * Student: always himself. Guardian: the requested pupil, else the one chosen with
     * seleccionar-pupilo, else the first; a pupil of someone else is refused.
     */
    private JSONObject pupil(Ctx c, String requested) throws Exception {
        if (c.is("student")) return find(c.list("estudiantes"), "id", c.user.optInt("estudiante_id"));
        if (!c.is("guardian")) throw new Fail(403, "Esta sección es solo para apoderados y estudiantes.");
        List<JSONObject> mine = pupilsOf(c);
        if (mine.isEmpty()) throw new Fail(404, "No tienes pupilos asociados en este establecimiento.");
        int id = toInt(requested) > 0 ? toInt(requested) : c.session.pupiloId;
        if (id <= 0) return mine.get(0);
        for (JSONObject e : mine) if (e.optInt("id") == id) return e;
        throw new Fail(403, "Ese estudiante no está asociado a tu cuenta.");
    }

    private static List<JSONObject> pupilsOf(Ctx c) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : items(c.list("estudiantes"))) if (e.optInt("apoderado_id") == c.uid()) out.add(e);
        return out;
    }

    private static JSONObject courseOf(Ctx c, String curso) throws Exception {
        JSONObject o = find(c.list("cursos"), "curso", curso);
        return o == null ? new JSONObject() : o;
    }

    /** Name of the course the user heads, or "". */
    private static String headOf(Ctx c, int uid) throws Exception {
        JSONObject o = find(c.list("cursos"), "profesor_jefe", uid);
        return o == null ? "" : o.optString("curso");
    }

    /** Courses the teacher heads or teaches, in the school's order. */
    private static List<String> coursesOf(Ctx c, int uid) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject k : items(c.list("cursos"))) {
            String curso = k.optString("curso");
            if (k.optInt("profesor_jefe") == uid || !subjectsOf(c, uid, curso).isEmpty()) out.add(curso);
        }
        return out;
    }

    private static List<String> subjectsOf(Ctx c, int uid, String curso) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject k : items(c.list("carga"))) {
            if (k.optInt("docente") == uid && k.optString("curso").equals(curso)) out.add(k.optString("asignatura"));
        }
        return out;
    }

    private static int teacherOf(Ctx c, String curso, String subject) throws Exception {
        for (JSONObject k : items(c.list("carga"))) {
            if (k.optString("curso").equals(curso) && k.optString("asignatura").equals(subject)) return k.optInt("docente");
        }
        return 0;
    }

    /** Head teacher first, then the others who teach the course. */
    private static List<Integer> teachersOfCourse(Ctx c, String curso) throws Exception {
        Set<Integer> out = new LinkedHashSet<>();
        if (courseOf(c, curso).optInt("profesor_jefe") > 0) out.add(courseOf(c, curso).optInt("profesor_jefe"));
        for (JSONObject k : items(c.list("carga"))) if (k.optString("curso").equals(curso)) out.add(k.optInt("docente"));
        return new ArrayList<>(out);
    }

    private static String nameOf(Ctx c, int uid) throws Exception {
        JSONObject u = find(c.list("usuarios"), "id", uid);
        return u == null ? "" : u.optString("name");
    }

    private static String authorOf(Ctx c, JSONObject a) throws Exception {
        return a.optInt("docente") > 0 ? nameOf(c, a.optInt("docente")) : a.optString("funcionario_nombre", "Inspectoría");
    }

    private static JSONObject conversation(Ctx c, int guardian, int teacher, int student) throws Exception {
        for (JSONObject conv : items(c.list("conversaciones"))) {
            if (conv.optInt("apoderado_id") == guardian && conv.optInt("docente_id") == teacher && conv.optInt("estudiante_id") == student) return conv;
        }
        return null;
    }

    private static JSONObject lastMessage(Ctx c, int convId) throws Exception {
        JSONObject last = null;
        for (JSONObject m : items(c.list("mensajes_chat"))) if (m.optInt("conversacion_id") == convId) last = m;
        return last;
    }

    private static boolean addresses(Ctx c, JSONObject notice, JSONObject e) {
        String curso = notice.isNull("curso") ? "" : notice.optString("curso");
        int only = notice.optInt("estudiante_id", 0);
        return curso.isEmpty() || (curso.equals(e.optString("curso")) && (only == 0 || only == e.optInt("id")));
    }

    /** Ids of the students a comunicado reaches (each one a family). */
    private static Set<Integer> recipients(Ctx c, JSONObject notice) throws Exception {
        Set<Integer> out = new LinkedHashSet<>();
        for (JSONObject e : items(c.list("estudiantes"))) if (addresses(c, notice, e)) out.add(e.optInt("id"));
        return out;
    }

    /** The read/confirm record of one reader for one pupil; created on demand when create is true. */
    private static JSONObject reading(JSONObject notice, int uid, int studentId, boolean create) throws Exception {
        for (JSONObject l : items(notice.optJSONArray("lecturas"))) {
            if (l.optInt("usuario_id") == uid && l.optInt("estudiante_id") == studentId) return l;
        }
        if (!create) return null;
        JSONObject l = obj("usuario_id", uid, "estudiante_id", studentId, "leido_en", null, "confirmado_en", null);
        if (!notice.has("lecturas")) notice.put("lecturas", new JSONArray());
        notice.getJSONArray("lecturas").put(l);
        return l;
    }

    private static boolean forMe(Ctx c, JSONObject notice) {
        JSONArray to = notice.optJSONArray("para");
        return to == null || to.length() == 0 || contains(to, c.uid());
    }

    private static String verificationCode(Ctx c, JSONObject e) {
        return String.format("%08X", (c.school.optString("rbd") + ":" + e.optInt("id") + ":" + e.optString("rut")).hashCode());
    }

    private static boolean moduleOn(Ctx c, String code) {
        JSONArray mods = c.school.optJSONArray("modulos_activos");
        return mods == null || mods.length() == 0 || contains(mods, code);
    }

    private static void requireModule(Ctx c, String code) {
        if (!moduleOn(c, code)) throw new Fail(403, "El módulo " + code + " no está activo en este establecimiento.");
    }

    // ── Generic helpers ───────────────────────────────────────────────────

    private static List<JSONObject> items(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    private static JSONObject find(JSONArray a, String key, Object value) {
        for (JSONObject o : items(a)) {
            if (value instanceof Integer ? o.optInt(key, Integer.MIN_VALUE) == (Integer) value : String.valueOf(value).equals(o.optString(key, null))) return o;
        }
        return null;
    }

    private static List<JSONObject> byStudent(JSONArray a, JSONObject e) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : items(a)) if (o.optInt("estudiante_id") == e.optInt("id")) out.add(o);
        return out;
    }

    private static void sortNewestFirst(List<JSONObject> list, String dateKey) {
        list.sort(Comparator.comparing((JSONObject o) -> o.optString(dateKey)).thenComparing(o -> o.optInt("id")).reversed());
    }

    private static boolean contains(JSONArray a, Object value) {
        for (int i = 0; a != null && i < a.length(); i++) if (String.valueOf(value).equals(a.optString(i))) return true;
        return false;
    }

    private static int nextId(JSONArray a) {
        int max = 0;
        for (JSONObject o : items(a)) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    /** Builds an object from key/value pairs; null becomes JSON null and lists become arrays. */
    private static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) v = JSONObject.NULL;
            if (v instanceof Collection) v = new JSONArray((Collection<?>) v);
            o.put((String) kv[i], v);
        }
        return o;
    }

    private static Object resolveDates(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            JSONArray names = o.names();
            for (int i = 0; names != null && i < names.length(); i++) o.put(names.getString(i), resolveDates(o.get(names.getString(i))));
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, resolveDates(a.get(i)));
        } else if (v instanceof String) {
            Matcher m = RELATIVE_DATE.matcher((String) v);
            if (m.matches()) {
                LocalDate d = LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1)));
                return d + (m.group(2) == null ? "" : m.group(2));
            }
        }
        return v;
    }

    private static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    private static boolean isDate(String s) {
        try {
            LocalDate.parse(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The numeric id captured by the first group of a route pattern. */
    private static int id(Matcher m) {
        return Integer.parseInt(m.group(1));
    }

    private static int color(String hex) {
        try {
            return Integer.parseInt(hex.replace("#", ""), 16);
        } catch (NumberFormatException e) {
            return 0x1E3A8A;
        }
    }

    private static Res json(JSONObject body) {
        return new Res(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Res failure(Fail f) {
        JSONObject body = new JSONObject();
        try {
            body.put("success", false).put("message", f.getMessage());
            JSONArray names = f.extra == null ? null : f.extra.names();
            for (int i = 0; names != null && i < names.length(); i++) body.put(names.getString(i), f.extra.get(names.getString(i)));
        } catch (Exception ignored) {
            // The message alone is enough.
        }
        return new Res(f.status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ── Small types ───────────────────────────────────────────────────────

    /** An error answered as {"success":false,"message":...} plus optional extra keys. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject extra;

        Fail(int status, String message) {
            this(status, message, null);
        }

        Fail(int status, String message, JSONObject extra) {
            super(message);
            this.status = status;
            this.extra = extra;
        }
    }

    private static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final List<String> cookies = new ArrayList<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Session {
        final String host;
        final int userId;
        int pupiloId;

        Session(String host, int userId) {
            this.host = host;
            this.userId = userId;
        }
    }

    private static final class Upload {
        final String type;
        final byte[] data;

        Upload(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private static final class Part {
        String filename;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final class Req {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String contentType;
        final String cookies;
        final byte[] body;

        Req(String method, String host, String path, HttpExchange ex) throws Exception {
            this.method = method;
            this.host = host;
            this.path = path;
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            List<String> sent = ex.getRequestHeaders().get("Cookie");
            cookies = sent == null ? "" : String.join(";", sent);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toByteArray();
        }

        boolean is(String m, String p) {
            return method.equals(m) && path.equals(p);
        }

        Matcher match(String m, String regex) {
            Matcher x = Pattern.compile(regex).matcher(path);
            return method.equals(m) && x.matches() ? x : null;
        }

        String cookie(String name) {
            for (String c : cookies.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) return c.substring(eq + 1).trim();
            }
            return "";
        }

        JSONObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            try {
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception e) {
                throw new Fail(400, "El cuerpo de la solicitud no es JSON válido.");
            }
        }

        /** Parses multipart/form-data: field name → part (text or file). */
        Map<String, Part> multipart() {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!contentType.startsWith("multipart/form-data") || !b.find()) throw new Fail(400, "Se esperaba multipart/form-data.");
            byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] data = new byte[body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(body, 0, data, 2, body.length);
            Map<String, Part> parts = new LinkedHashMap<>();
            int pos = indexOf(data, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) break;
                int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = headerEnd < 0 ? -1 : indexOf(data, delimiter, headerEnd + 4);
                if (next < 0) break;
                String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?i)content-disposition:.*?[; ]name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    Part p = new Part();
                    Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
                    p.filename = file.find() ? file.group(1) : null;
                    p.contentType = type.find() ? type.group(1) : null;
                    p.data = Arrays.copyOfRange(data, headerEnd + 4, next);
                    parts.put(name.group(1), p);
                }
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** One request's school, user and session. */
    private static final class Ctx {
        final Req r;
        final JSONObject school;
        JSONObject user;
        Session session;

        Ctx(Req r, JSONObject school) {
            this.r = r;
            this.school = school;
        }

        int uid() {
            return user.optInt("id");
        }

        boolean is(String type) {
            return type.equals(user.optString("type"));
        }

        /** "docente" only for staff, like the app's chat screen. */
        String chatSide() {
            return is("staff") ? "docente" : "apoderado";
        }

        JSONArray list(String key) throws Exception {
            if (!school.has(key)) school.put(key, new JSONArray());
            return school.getJSONArray(key);
        }

        void requireStaff() {
            if (!is("staff")) throw new Fail(403, "Esta sección es solo para docentes.");
        }

        /** The ?curso= of the request, checked against the teacher's courses. */
        String myCourse(boolean required) throws Exception {
            requireStaff();
            String curso = r.query.get("curso");
            if (curso == null || curso.trim().isEmpty()) {
                if (required) throw new Fail(422, "Indica el curso.");
                return null;
            }
            if (!coursesOf(this, uid()).contains(curso)) throw new Fail(403, "No tienes asignado el curso " + curso + ".");
            return curso;
        }
    }
}
