/*
 * Sends one HTTP request per call to a path under a fixed origin and returns the UTF-8 body of a
 * 2xx response. Cookies set by that origin are kept in a CookieManager owned by the instance and
 * replayed on later calls, so one instance carries the session. Query maps are URL-encoded by
 * form, and read caps the response at 4 MiB. Any non-2xx status, including a 3xx because redirects
 * are not followed, becomes a Problem that carries the status and the JSON "error" and "code"
 * fields.
 */
package lat.halocol.panel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON HTTPS con la cookie de sesión del panel y sin redirecciones. */
final class HttpsExchange implements Exchange {
    private static final int MAX_RESPONSE = 4 * 1024 * 1024;
    private final URI origin;
    /**
     * A null store selects the default in-memory store, and the policy accepts a cookie only when
     * its domain matches the server that sent it.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    HttpsExchange(URI origin) { this.origin = origin; }

    @Override
    public String request(String method, String path, Map<String,String> query,
                          String body, String type, int timeout) throws IOException {
        // Only a single leading slash followed by letters, digits, underscore, slash or hyphen
        // passes, so dots, queries and schemes cannot occur. "//host/x" is rejected because
        // resolve treats it as a network-path reference that would replace the origin's host.
        if (!path.matches("/[a-zA-Z0-9_/-]+") || path.startsWith("//"))
            throw new IOException("Ruta no válida.");
        String form = form(query);
        URI uri = origin.resolve(path + (form.isEmpty() ? "" : "?" + form));
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        try {
            c.setConnectTimeout(8_000);
            c.setReadTimeout(timeout);
            c.setRequestMethod(method);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "HaloCol-Android/4.0");
            // The manager returns the "Cookie" header values stored for this URI, and each value
            // is added as its own request property.
            for (Map.Entry<String, List<String>> item : cookies.get(uri, Collections.emptyMap()).entrySet())
                for (String value : item.getValue()) c.addRequestProperty(item.getKey(), value);
            if (body != null) {
                byte[] raw = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                // The length is the UTF-8 byte count rather than the character count: "ñ" is one
                // char but two bytes.
                c.setFixedLengthStreamingMode(raw.length);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) { out.write(raw); }
            }
            int code = c.getResponseCode();
            // Set-Cookie headers are stored before the status check, so error and 3xx responses
            // also update the session.
            cookies.put(uri, c.getHeaderFields());
            boolean ok = code >= 200 && code < 300;
            // getErrorStream can be null when there is no body, and read turns that into "".
            String response = read(ok ? c.getInputStream() : c.getErrorStream());
            if (!ok) throw new Problem(code, response);
            return response;
        } finally {
            // Runs on every exit path, including the Problem throw.
            c.disconnect();
        }
    }

    /**
     * Entries are joined in the map's iteration order, and an empty map yields "".
     */
    static String form(Map<String,String> values) {
        StringJoiner out = new StringJoiner("&");
        for (Map.Entry<String,String> value : values.entrySet())
            out.add(enc(value.getKey()) + "=" + enc(value.getValue()));
        return out.toString();
    }

    /**
     * Spaces become "+", so "a b" encodes as "a+b".
     */
    private static String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException unreachable) { throw new AssertionError(unreachable); }
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (InputStream closeable = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = closeable.read(buffer)) != -1) {
                // The check runs before writing, so the buffer never exceeds 4,194,304 bytes. With
                // 4,190,000 bytes held, a 16,384-byte read throws.
                if (out.size() + read > MAX_RESPONSE) throw new IOException("Respuesta demasiado grande.");
                out.write(buffer, 0, read);
            }
            // Decoding happens once over the whole body, so a multibyte character split across two
            // reads is still decoded correctly.
            return out.toString("UTF-8");
        }
    }

    /**
     * A body that is not JSON parses as an empty object. The message then falls back to the status
     * text and code becomes "", because optString defaults to an empty string.
     */
    static final class Problem extends IOException {
        final int status;
        final String code;
        Problem(int status, String body) {
            super(message(status, body));
            this.status = status;
            this.code = payload(body).optString("code");
        }
        private static String message(int status, String body) {
            String error = payload(body).optString("error");
            return error.isEmpty() ? "El servidor respondió con código " + status + "." : error;
        }
        private static JSONObject payload(String body) {
            try { return new JSONObject(body); } catch (JSONException ignored) { return new JSONObject(); }
        }
    }
}
