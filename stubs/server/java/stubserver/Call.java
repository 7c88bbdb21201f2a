/*
 * Stand-in for the app's backend (part of stubs/server, the replacement of the server behind
 * serverURL in src/main/assets/clientconfig.json): one API request, parsed.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An API request {prefix}/api/{apiKey or token}/{group}/{method}. Its values come from the
 * Base64 JSON envelope in "params" (its "query" member), the URL query and the form body.
 * "params" is taken from the raw query, so a "+" of the Base64 text stays a "+".
 */
final class Call {

    final String httpMethod;
    final String key;
    final String group;
    final String method;
    /** scheme and host the client used, e.g. http://127.0.0.1:8787 */
    final String baseUrl;
    final Map<String, String> query;
    final Map<String, String> form;
    /** the decoded envelope, or an empty object */
    final JsonObject envelope;
    /** envelope.query, or an empty object */
    final JsonObject params;
    /** the token of the path when it is one (set by the API) */
    String token;

    private Call(String httpMethod, String key, String group, String method, String baseUrl,
                 Map<String, String> query, Map<String, String> form, JsonObject envelope) {
        this.httpMethod = httpMethod;
        this.key = key;
        this.group = group;
        this.method = method;
        this.baseUrl = baseUrl;
        this.query = query;
        this.form = form;
        this.envelope = envelope;
        this.params = Json.objectOrEmpty(envelope, "query");
    }

    /**
     * Parses the parts; returns null when the path has no api/KEY/GROUP/METHOD.
     *
     * @throws IllegalArgumentException when "params" is not Base64 JSON
     */
    static Call parse(String httpMethod, String rawPath, String rawQuery, byte[] body, String contentType, String baseUrl) {
        String[] parts = rawPath.split("/");
        int api = -1;
        for (int i = 0; i < parts.length; i++) {
            if ("api".equals(parts[i])) {
                api = i;
                break;
            }
        }
        if (api < 0 || parts.length != api + 4) {
            return null;
        }

        Map<String, String> query = parseQuery(rawQuery);
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (body.length > 0 && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
            form = parseForm(new String(body, Json.UTF8));
        }

        String encoded = rawParam(rawQuery, "params");
        if (encoded == null) {
            encoded = form.get("params");
        }
        JsonObject envelope = new JsonObject();
        if (encoded != null && !encoded.isEmpty()) {
            envelope = decodeEnvelope(encoded);
        }

        return new Call(httpMethod, percentDecode(parts[api + 1], false), parts[api + 2], parts[api + 3],
                baseUrl, query, form, envelope);
    }

    private static JsonObject decodeEnvelope(String encoded) {
        String text;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(encoded.replace(' ', '+'));
            text = new String(bytes, Json.UTF8);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("params is not Base64: " + e.getMessage());
        }
        JsonElement e;
        try {
            e = Json.parse(text);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("params is not JSON");
        }
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException("params is not a JSON object");
        }
        return e.getAsJsonObject();
    }

    String path() {
        return group + "/" + method;
    }

    /** A value from the envelope's query, else the URL query, else the form body; "" when absent. */
    String get(String name) {
        if (params.has(name) && !params.get(name).isJsonNull()) {
            return Json.str(params, name);
        }
        if (query.containsKey(name)) {
            return query.get(name);
        }
        if (form.containsKey(name)) {
            return form.get(name);
        }
        return "";
    }

    boolean has(String name) {
        return params.has(name) || query.containsKey(name) || form.containsKey(name);
    }

    JsonElement getJson(String name) {
        return params.get(name);
    }

    /** The raw (not decoded) value of a query parameter. */
    private static String rawParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return percentDecode(pair.substring(eq + 1), false);
            }
        }
        return null;
    }

    /**
     * URL query values. The client writes some values raw (user_input) and others encoded once
     * (menuid, full_input with URLEncoder; Uri.appendQueryParameter), so "+" is read as a space
     * everywhere except in user_input, which is never encoded.
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = percentDecode(eq < 0 ? pair : pair.substring(0, eq), true);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(name, percentDecode(value, !"user_input".equals(name)));
        }
        return result;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = percentDecode(eq < 0 ? pair : pair.substring(0, eq), true);
            result.put(name, eq < 0 ? "" : percentDecode(pair.substring(eq + 1), true));
        }
        return result;
    }

    /** Decodes %XX sequences as UTF-8; a malformed sequence is kept as it is. */
    static String percentDecode(String s, boolean plusIsSpace) {
        if (s.indexOf('%') < 0 && (!plusIsSpace || s.indexOf('+') < 0)) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(Json.UTF8);
        for (int i = 0; i < raw.length; i++) {
            byte b = raw[i];
            if (b == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
                out.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
                i += 2;
            } else if (b == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                out.write(b);
            }
        }
        return new String(out.toByteArray(), Json.UTF8);
    }

    private static int hex(byte c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
