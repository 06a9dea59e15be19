/*
 * Wraps one shared OkHttpClient, so every call carries the cookies held by PersistentCookieJar.
 * Public helpers turn a path into a full URL, against the active school's base URL from
 * SessionManager or against the fixed central server, and pass it to executeJson, which picks the
 * verb and body. Multipart uploads and downloads build their requests directly. Every response is
 * read on an OkHttp worker thread and then reposted through a main-looper Handler, so callbacks
 * and the session-expired listener always run on the UI thread. A 401 reaches that listener only
 * from tenant JSON or multipart requests.
 */
package cl.evdato.familia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Motor HTTP de la app familia.
 *
 * Propósito:
 * - Mantener una única instancia de OkHttpClient con CookieJar persistente.
 * - Consumir el servidor central y el servidor del colegio activo.
 * - Avisar de sesiones expiradas (401) a un listener común.
 */
public class ApiClient {

    /** Callback para respuestas JSON. */
    public interface ApiCallback {
        /**
         * statusCode is 0 when no response arrived. body is non-null only when the response text
         * starts with "{" and parses. rawMessage is null for an error-free response with a JSON
         * object; otherwise it holds the server's text or a fallback.
         */
        void onResult(int statusCode, @Nullable JSONObject body, @Nullable String rawMessage);
    }

    /** Callback para descargas binarias con progreso. */
    public interface DownloadCallback {
        /**
         * Called only when the server sends a positive Content-Length, and only when the whole
         * percentage changes, so there are at most 101 calls per download.
         */
        void onProgress(int percent);
        void onSuccess(File file);
        void onError(String message);
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile ApiClient instance;

    private static final MediaType JSON_MEDIA =
            MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final SessionManager session;
    private final PersistentCookieJar cookieJar;
    /**
     * Every callback and listener call is posted here, so callers never touch UI code from OkHttp
     * threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read only inside runnables on the main thread; when null, a 401 reaches only the request's
     * own callback.
     */
    private SessionExpiredListener sessionExpiredListener;

    public interface SessionExpiredListener {
        void onSessionExpired();
    }

    /**
     * The application context is used so the long-lived singleton never keeps an Activity alive;
     * the jar and the session share it.
     */
    private ApiClient(@NonNull Context context) {
        Context app = context.getApplicationContext();
        cookieJar = new PersistentCookieJar(app);
        session = new SessionManager(app);
        client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }

    /**
     * Only the first caller's context builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static ApiClient getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) instance = new ApiClient(context);
            }
        }
        return instance;
    }

    /** Une rutas relativas al colegio activo. */
    @NonNull
    public String resolveTenantUrl(@NonNull String pathOrUrl) {
        // Absolute URLs pass through unchanged, whatever host they point to.
        if (pathOrUrl.startsWith("https://") || pathOrUrl.startsWith("http://")) return pathOrUrl;
        String base = session.getBaseUrl();
        // With no school selected in the session, tenant paths fall back to the central server.
        if (base.isEmpty()) base = "https://central.example";
        // For the path "notas" the result is base + "/notas"; a path that already starts with "/"
        // is appended unchanged.
        if (!pathOrUrl.startsWith("/")) pathOrUrl = "/" + pathOrUrl;
        return base + pathOrUrl;
    }

    /** Une rutas relativas al servidor central. */
    @NonNull
    public String resolveCentralUrl(@NonNull String pathOrUrl) {
        if (pathOrUrl.startsWith("https://")) return pathOrUrl;
        String base = "https://central.example";
        if (!pathOrUrl.startsWith("/")) pathOrUrl = "/" + pathOrUrl;
        return base + pathOrUrl;
    }

    /**
     * The true flag lets a 401 from the school server trigger the session-expired listener.
     */
    public void get(@NonNull String tenantRelativePath, @NonNull ApiCallback callback) {
        executeJson("GET", resolveTenantUrl(tenantRelativePath), null, callback, true);
    }

    /**
     * Passes false, so a 401 from the central server reaches only the callback.
     */
    public void getCentral(@NonNull String centralPath, @NonNull ApiCallback callback) {
        executeJson("GET", resolveCentralUrl(centralPath), null, callback, false);
    }

    public void postJson(@NonNull String tenantRelativePath,
                         @Nullable JSONObject body,
                         @NonNull ApiCallback callback) {
        executeJson("POST", resolveTenantUrl(tenantRelativePath), body, callback, true);
    }

    public void postCentralJson(@NonNull String centralPath,
                                @Nullable JSONObject body,
                                @NonNull ApiCallback callback) {
        executeJson("POST", resolveCentralUrl(centralPath), body, callback, false);
    }

    public void putJson(@NonNull String tenantRelativePath,
                        @Nullable JSONObject body,
                        @NonNull ApiCallback callback) {
        executeJson("PUT", resolveTenantUrl(tenantRelativePath), body, callback, true);
    }

    public void delete(@NonNull String tenantRelativePath, @NonNull ApiCallback callback) {
        executeJson("DELETE", resolveTenantUrl(tenantRelativePath), null, callback, true);
    }

    public void postMultipart(@NonNull String tenantRelativePath,
                              @Nullable Map<String, String> fields,
                              @Nullable byte[] fileBytes,
                              @Nullable String fileName,
                              @Nullable String mimeType,
                              @Nullable String fileFieldName,
                              @NonNull ApiCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // Entries with a null value are skipped, not sent as empty parts.
        if (fields != null) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (entry.getValue() != null) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
        }
        // The file part is added only when there are bytes; name, filename and type fall back to
        // "archivo", "adjunto.bin" and application/octet-stream.
        if (fileBytes != null && fileBytes.length > 0) {
            String name = fileFieldName == null ? "archivo" : fileFieldName;
            String safeName = fileName == null ? "adjunto.bin" : fileName;
            String mime = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
            builder.addFormDataPart(name, safeName,
                    RequestBody.create(fileBytes, MediaType.parse(mime)));
        }
        // Uses the same JSON headers as executeJson and reports a 401 to the listener like the
        // other tenant calls.
        Request request = baseHeaders(new Request.Builder()
                .url(resolveTenantUrl(tenantRelativePath)))
                .post(builder.build())
                .build();
        enqueueJsonRequest(request, callback, true);
    }

    /**
     * Sends none of the JSON headers and never notifies the session-expired listener; a 401
     * arrives as an ordinary onError with its code.
     */
    public void downloadToFile(@NonNull String tenantRelativePath,
                               @NonNull File targetFile,
                               @NonNull DownloadCallback callback) {
        String url = resolveTenantUrl(tenantRelativePath);
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "*/*")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> callback.onError("Error de red: " + e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the response on every path, including the early return
                // below.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        mainHandler.post(() -> callback.onError("Descarga fallida (HTTP " + r.code() + ")"));
                        return;
                    }
                    ResponseBody body = r.body();
                    // contentLength is -1 when unknown; then no progress is posted, only success
                    // or error.
                    long total = body.contentLength();
                    File parent = targetFile.getParentFile();
                    // The mkdirs result is not checked; if the folder still can't be used, opening
                    // the stream throws and the catch below reports it.
                    if (parent != null && !parent.exists()) parent.mkdirs();

                    try (InputStream in = body.byteStream();
                         FileOutputStream out = new FileOutputStream(targetFile)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        long downloaded = 0;
                        int lastPercent = -1;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            downloaded += read;
                            if (total > 0) {
                                // Multiplying in long before dividing keeps precision: with total
                                // 20000 and 8192 bytes read, 819200 / 20000 gives 40.
                                int percent = (int) (downloaded * 100L / total);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    // percent is a fresh effectively-final local each pass, so
                                    // each runnable posts the value from its own pass.
                                    mainHandler.post(() -> callback.onProgress(percent));
                                }
                            }
                        }
                        out.flush();
                        // The Handler runs posts in order, so onSuccess arrives after every
                        // onProgress.
                        mainHandler.post(() -> callback.onSuccess(targetFile));
                    } catch (Exception writeError) {
                        mainHandler.post(() -> callback.onError(
                                "Error al guardar archivo: " + writeError.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * A given JSON object is sent serialized. POST and PUT without one send "{}", because OkHttp
     * requires a body for those verbs. DELETE without one sends no body.
     */
    private void executeJson(@NonNull String method,
                             @NonNull String url,
                             @Nullable JSONObject body,
                             @NonNull ApiCallback callback,
                             boolean tenantSession) {
        Request.Builder builder = baseHeaders(new Request.Builder().url(url));
        RequestBody requestBody = null;
        if (body != null) {
            requestBody = RequestBody.create(body.toString(), JSON_MEDIA);
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            requestBody = RequestBody.create("{}", JSON_MEDIA);
        }

        switch (method) {
            case "POST" -> builder.post(requestBody);
            case "PUT" -> builder.put(requestBody);
            case "DELETE" -> builder.delete(requestBody);
            // GET and any unrecognised method string end here, and any body is dropped.
            default -> builder.get();
        }
        enqueueJsonRequest(builder.build(), callback, tenantSession);
    }

    /**
     * header() replaces rather than appends, so calling this twice on one builder still leaves one
     * value per header.
     */
    private Request.Builder baseHeaders(@NonNull Request.Builder builder) {
        return builder
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest");
    }

    /**
     * callback may be null; the request still runs and can still notify the session-expired
     * listener.
     */
    private void enqueueJsonRequest(@NonNull Request request,
                                    @Nullable ApiCallback callback,
                                    boolean notifySessionExpired) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Network failures (no response) use code 0 and never notify the session-expired
                // listener.
                if (callback == null) return;
                mainHandler.post(() -> callback.onResult(0, null,
                        "Sin conexión con el servidor escolar."));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                int code = response.code();
                // If reading the body fails, raw stays "", so json stays null and a fallback
                // message is chosen below.
                String raw = "";
                try {
                    raw = response.body() != null ? response.body().string() : "";
                } catch (Exception ignored) {
                } finally {
                    // Closing in finally releases the connection even when reading throws.
                    response.close();
                }

                JSONObject json = null;
                try {
                    String trimmed = raw.trim();
                    // Only a top-level object is parsed; an array or plain text leaves json null,
                    // so a 200 with an array comes back with a null body and the
                    // unexpected-response message.
                    if (trimmed.startsWith("{")) json = new JSONObject(trimmed);
                } catch (Exception ignored) {}

                String message = null;
                // A success with a JSON object skips this block, leaving message null.
                if (code >= 400 || json == null) {
                    if (json != null) {
                        // Lookup order is "message", then "error", then the first string of the
                        // first array in "errors"; for {"errors":{"email":["x"]}} the message is
                        // "x".
                        message = json.optString("message", "");
                        if (message.isEmpty()) message = json.optString("error", "");
                        JSONObject errors = json.optJSONObject("errors");
                        if (message.isEmpty() && errors != null && errors.keys().hasNext()) {
                            String firstKey = errors.keys().next();
                            if (errors.optJSONArray(firstKey) != null &&
                                    errors.optJSONArray(firstKey).length() > 0) {
                                message = errors.optJSONArray(firstKey).optString(0, "");
                            }
                        }
                    }
                    if (message == null || message.isEmpty()) {
                        // Used when the body gave nothing. 401 and 403 have fixed texts, 5xx shows
                        // the code, a success without a JSON object gets the unexpected-response
                        // text, and other codes become "Error HTTP n"; a 404 with an HTML body
                        // gives "Error HTTP 404".
                        message = switch (code) {
                            case 401 -> "Tu sesión ha expirado. Inicia sesión nuevamente.";
                            case 403 -> "No tienes permisos o este módulo está deshabilitado.";
                            default -> code >= 500
                                    ? "Error interno del servidor (" + code + ")."
                                    : json == null && code < 400
                                    ? "Respuesta inesperada del servidor."
                                    : "Error HTTP " + code;
                        };
                    }
                }

                // Final copies are needed because json and message are reassigned above and the
                // lambda can capture only effectively final locals.
                final JSONObject finalJson = json;
                final String finalMessage = message;
                mainHandler.post(() -> {
                    // The listener runs before the callback, in the same main-thread task.
                    if (notifySessionExpired && code == 401 && sessionExpiredListener != null) {
                        sessionExpiredListener.onSessionExpired();
                    }
                    if (callback != null) {
                        callback.onResult(code, finalJson, finalMessage);
                    }
                });
            }
        });
    }

    @NonNull
    public PersistentCookieJar getCookieJar() {
        // Returns the jar the client uses, so clearing it affects every later request.
        return cookieJar;
    }

    @NonNull
    public SessionManager getSession() {
        // Returns the same SessionManager that resolveTenantUrl reads, so changing its base URL
        // redirects later tenant calls.
        return session;
    }

    public void setSessionExpiredListener(@Nullable SessionExpiredListener listener) {
        this.sessionExpiredListener = listener;
    }
}
