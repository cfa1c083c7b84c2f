/*
 * Part of the app's server stand-in (see SecretaryBackend): the request, the error answer and the
 * path table that Api routes through, plus the small JSON helpers every part uses.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Http {
    private Http() {
    }

    /** An answer other than 2xx: written as the error body ApiErrorDto reads. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;
        final Map<String, String> fields = new LinkedHashMap<>();

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Fail field(String name, String message) {
            fields.put(name, message);
            return this;
        }
    }

    /** A file or other non-JSON answer. */
    record Bytes(String type, String name, byte[] data) {
    }

    interface Handler {
        Object handle(Req request) throws Exception;
    }

    record Route(String method, String[] parts, boolean open, Handler handler) {
    }

    /** An uploaded file of a multipart body. */
    record Part(String filename, String type, byte[] data) {
    }

    /** A multipart/form-data body: its text fields and its files. */
    record Form(Map<String, String> fields, List<Part> files) {
        String field(String name) {
            String value = fields.get(name);
            return value == null || value.isBlank() || value.equals("null") ? null : value;
        }
    }

    static final class Req {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        String user = "";
        String sessionId = "";
        private JSONObject json;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase();
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)),
                            eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value.trim();
        }

        String p(String name) {
            return params.get(name);
        }

        String q(String name) {
            String value = query.get(name);
            return value == null || value.isBlank() ? null : value;
        }

        /** The body as a JSON object; an empty body is {}. */
        JSONObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException error) {
                    throw new Fail(400, "INVALID_JSON", "请求内容不是有效的 JSON");
                }
            }
            return json;
        }

        String text(String key) {
            return str(json(), key);
        }

        String required(String key) {
            String value = text(key);
            if (value == null || value.isBlank()) {
                throw new Fail(400, "VALIDATION_FAILED", "缺少 " + key).field(key, "必填");
            }
            return value.trim();
        }

        /** The body read as multipart/form-data. */
        Form form() {
            String type = header("Content-Type");
            int at = type.indexOf("boundary=");
            if (at < 0) throw new Fail(400, "INVALID_UPLOAD", "上传内容格式不对");
            byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, String> fields = new LinkedHashMap<>();
            List<Part> files = new ArrayList<>();
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headStart = start + boundary.length + 2;
                int next = indexOf(body, boundary, headStart);
                if (next < 0 || headStart >= body.length) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (filename != null) {
                    String partType = "application/octet-stream";
                    for (String line : head.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
                    }
                    files.add(new Part(filename, partType, content));
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
            return new Form(fields, files);
        }

        private static String attribute(String head, String name) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
            return matcher.find() ? matcher.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }

        String ip() {
            return exchange.getRemoteAddress().getAddress().getHostAddress();
        }
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** Matches "/api/v1/notes/{id}" style patterns; fills params on a match. */
    static boolean matches(Route route, String method, String[] parts, Map<String, String> params) {
        if (!route.method().equals(method) || route.parts().length != parts.length) return false;
        Map<String, String> found = new LinkedHashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String pattern = route.parts()[i];
            if (pattern.startsWith("{")) found.put(pattern.substring(1, pattern.length() - 1), decode(parts[i]));
            else if (!pattern.equals(parts[i])) return false;
        }
        params.putAll(found);
        return true;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** A string value, or null when absent, JSON null or not text-like. */
    static String str(JSONObject value, String key) {
        if (value == null || !value.has(key) || value.isNull(key)) return null;
        Object raw = value.opt(key);
        return raw instanceof String || raw instanceof Number || raw instanceof Boolean ? raw.toString() : null;
    }

    static String str(JSONObject value, String key, String fallback) {
        String found = str(value, key);
        return found == null || found.isBlank() ? fallback : found;
    }

    static JSONObject obj(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                result.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    static JSONArray array(List<?> values) {
        JSONArray result = new JSONArray();
        for (Object value : values) result.put(value);
        return result;
    }

    static List<JSONObject> objects(JSONArray values) {
        List<JSONObject> result = new ArrayList<>();
        if (values == null) return result;
        for (int i = 0; i < values.length(); i++) {
            JSONObject row = values.optJSONObject(i);
            if (row != null) result.add(row);
        }
        return result;
    }

    static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
