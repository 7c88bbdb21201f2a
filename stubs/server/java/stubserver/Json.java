/*
 * Stand-in for the app's backend (part of stubs/server, the replacement of the server behind
 * serverURL in src/main/assets/clientconfig.json): JSON helpers shared by the other classes.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compact serialisation (the client looks for "msg":"ok" with no spaces), deep copies, the
 * server-only data keys and the $variable placeholders.
 */
final class Json {

    static final Charset UTF8 = Charset.forName("UTF-8");

    /** Data keys starting with this prefix are read by the server only and never sent. */
    static final String SERVER_PREFIX = "server_";

    /** Subtrees under these keys keep their $keys: the client fills them from suggestion items. */
    private static final String[] CLIENT_PLACEHOLDER_KEYS = {"suggestions_placeholder", "token_placeholder"};

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private Json() {
    }

    static Gson gson() {
        return GSON;
    }

    static Gson pretty() {
        return PRETTY;
    }

    static String compact(JsonElement element) {
        return GSON.toJson(element);
    }

    static JsonElement parse(String text) {
        return new JsonParser().parse(text);
    }

    static JsonElement readFile(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), UTF8);
        try {
            return parse(text);
        } catch (RuntimeException e) {
            throw new IOException("invalid JSON in " + file + ": " + e.getMessage(), e);
        }
    }

    static JsonObject object(String... keysAndValues) {
        JsonObject obj = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            obj.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return obj;
    }

    static JsonObject error(String message) {
        return object("error", message);
    }

    static JsonObject ok() {
        return object("msg", "ok");
    }

    /** A member as text: "" when absent or null, the JSON text for objects and arrays. */
    static String str(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = obj.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : compact(e);
    }

    /** A member as a number: numbers and numeric strings; anything else gives the default. */
    static int integer(JsonObject obj, String key, int defaultValue) {
        String s = str(obj, key).trim();
        if (s.isEmpty()) {
            return defaultValue;
        }
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Flags as the app's GlobalHelper.getBoolean reads them: "1", "true" or "yes". */
    static boolean flag(JsonObject obj, String key) {
        String s = str(obj, key).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    static JsonObject objectOrEmpty(JsonObject obj, String key) {
        if (obj != null && obj.has(key) && obj.get(key).isJsonObject()) {
            return obj.getAsJsonObject(key);
        }
        return new JsonObject();
    }

    static JsonArray arrayOrEmpty(JsonObject obj, String key) {
        if (obj != null && obj.has(key) && obj.get(key).isJsonArray()) {
            return obj.getAsJsonArray(key);
        }
        return new JsonArray();
    }

    static String md5(String text) {
        return md5(text.getBytes(UTF8));
    }

    static String md5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String checksum(JsonElement element) {
        return md5(compact(element));
    }

    /** Removes every server_ key, at any depth. Works in place. */
    static void stripServerKeys(JsonElement element) {
        if (element.isJsonObject()) {
            Iterator<Map.Entry<String, JsonElement>> it = element.getAsJsonObject().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JsonElement> entry = it.next();
                if (entry.getKey().startsWith(SERVER_PREFIX)) {
                    it.remove();
                } else {
                    stripServerKeys(entry.getValue());
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                stripServerKeys(child);
            }
        }
    }

    /**
     * Drops, at any depth, the array entries whose server_if names an unset variable or whose
     * server_if_not names a set one. "Set" means a value other than "" and "0". Works in place.
     */
    static void applyConditions(JsonElement element, Map<String, String> variables) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                applyConditions(entry.getValue(), variables);
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = array.size() - 1; i >= 0; i--) {
                JsonElement child = array.get(i);
                if (child.isJsonObject() && !conditionHolds(child.getAsJsonObject(), variables)) {
                    array.remove(i);
                } else {
                    applyConditions(child, variables);
                }
            }
        }
    }

    static boolean conditionHolds(JsonObject obj, Map<String, String> variables) {
        String ifVar = str(obj, SERVER_PREFIX + "if");
        String ifNotVar = str(obj, SERVER_PREFIX + "if_not");
        if (!ifVar.isEmpty() && !isSet(variables.get(ifVar))) {
            return false;
        }
        return ifNotVar.isEmpty() || !isSet(variables.get(ifNotVar));
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty() && !"0".equals(value);
    }

    /** Replaces $name by the variable's value where such a variable exists; returns a new tree. */
    static JsonElement fillPlaceholders(JsonElement element, Map<String, String> variables) {
        if (element.isJsonObject()) {
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (isClientPlaceholderKey(entry.getKey())) {
                    result.add(entry.getKey(), entry.getValue().deepCopy());
                } else {
                    result.add(entry.getKey(), fillPlaceholders(entry.getValue(), variables));
                }
            }
            return result;
        } else if (element.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                result.add(fillPlaceholders(child, variables));
            }
            return result;
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(fillText(element.getAsString(), variables));
        }
        return element.deepCopy();
    }

    static String fillText(String text, Map<String, String> variables) {
        if (text.indexOf('$') < 0) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static boolean isClientPlaceholderKey(String key) {
        for (String k : CLIENT_PLACEHOLDER_KEYS) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** All objects in the tree (depth first, parents before children). */
    static List<JsonObject> allObjects(JsonElement element) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        collectObjects(element, result);
        return result;
    }

    private static void collectObjects(JsonElement element, List<JsonObject> result) {
        if (element.isJsonObject()) {
            result.add(element.getAsJsonObject());
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                collectObjects(entry.getValue(), result);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectObjects(child, result);
            }
        }
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
