/*
 * Builds query maps, JSON objects and JSON arrays from varargs, and reads values leniently when
 * they may arrive either parsed or as JSON text.
 */
package lat.halocol.panel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    private Json() {}

    static Map<String,String> query(String... values) {
        Map<String,String> out = new LinkedHashMap<>();
        // Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a repeated key keeps its last value while the insertion order is
        // preserved.
        for (int i = 0; i < values.length; i += 2) out.put(values[i], values[i + 1]);
        return out;
    }

    static JSONObject object(Object... values) {
        JSONObject out = new JSONObject();
        try {
            // Even positions must be Strings or the cast throws. A JSONException from put is
            // rethrown unchecked.
            for (int i = 0; i < values.length; i += 2)
                out.put((String) values[i], values[i + 1]);
            return out;
        } catch (JSONException bug) { throw new IllegalArgumentException(bug); }
    }

    static JSONArray array(Object... values) {
        JSONArray out = new JSONArray();
        for (Object value : values) out.put(value);
        return out;
    }

    /**
     * For example "[1,2]" becomes a two-element array, while null or JSON null becomes an empty
     * one. Any other type throws.
     */
    static JSONArray items(Object value) throws JSONException {
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof String) return new JSONArray((String) value);
        if (value == null || value == JSONObject.NULL) return new JSONArray();
        throw new JSONException("Se esperaba una lista.");
    }

    static JSONObject item(Object value) throws JSONException {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) return new JSONObject((String) value);
        throw new JSONException("Se esperaba un registro de HaloCol.");
    }

    static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so either case reads as "".
        return json.isNull(key) ? "" : json.optString(key);
    }
}
