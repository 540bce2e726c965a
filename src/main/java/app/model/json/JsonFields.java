package app.model.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 *  Utility methods for reading values from JSON objects.
 */
public class JsonFields {

    /**
     * Read all of the fields as strings
     * @param o JSON object from which to read fields
     * @return mapping of field names to values
     */
    static Map<String, String> toStringMap(JSONObject o) {
        // A null object yields null rather than an empty map, so callers must check for null.
        if (o == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = o.opt(key);
            // skip missing values and the literal string "null"
            if ("null".equals(value) || value == null) {
                continue;
            }
            // Non-string values are stored as their text form, e.g. the number 5 becomes "5" and a
            // nested object becomes its JSON text.
            map.put(key, value.toString());
        }
        return map;
    }

    /**
     * @param s string to check
     * @return null if {@code s} is empty or the string "null", else just return {@code s}
     */
    static String nullIfBlank(String s) {
        // optString gives "" for a missing field, so an absent field, an empty one and the text
        // "null" all come back as null. A real value spelled "null" can therefore never be read.
        if ("null".equals(s) || "".equals(s)) {
            return null;
        }
        return s;
    }

    /**
     * @param o JSON object from which to read result
     * @param field name of value in object
     * @return boolean value from {@code field} or null, if it does not exist
     */
    static Boolean optBooleanOrNull(JSONObject o, String field) {
        // has() is true for any present field. A present value that is not a boolean, such as JSON
        // null or a number, yields false rather than null.
        return o.has(field) ? o.optBoolean(field) : null;
    }

    /**
     * @param o JSON object from which to read result
     * @param field name of field in object
     * @return value of {@code field} if it is two characters long, else null
     */
    static String optTwoLetterCode(JSONObject o, String field) {
        String s = nullIfBlank(o.optString(field));
        // Only an exact length of 2 passes, e.g. "US" is kept while "U" or "USA" gives null. No
        // check is made on the characters themselves.
        if (s == null || s.length() != 2) {
            return null;
        }
        return s;
    }

    /**
     * @param o JSON object from which to read result
     * @param field name of field in object
     * @return value of {@code field} if it is three characters long, else null
     */
    static String optThreeLetterCode(JSONObject o, String field) {
        String s = nullIfBlank(o.optString(field));
        // Only an exact length of 3 passes, e.g. "USA" is kept while "US" gives null.
        if (s == null || s.length() != 3) {
            return null;
        }
        return s;
    }


    /**
     * @param o JSON object from which to read result
     * @param field name of field in object
     * @return Map whose keys are Strings and values are Strings
     */
    static Map<String, String> optStringMap(JSONObject o, String field) {
        // Null both when the field is missing and when it holds something other than an object,
        // such as an array or a string.
        JSONObject values = o.optJSONObject(field);
        if (values == null) {
            return null;
        }
        return toStringMap(values);
    }

    /**
     * @param o JSON object from which to read result
     * @param field name of field in object
     * @return integer value from {@code field} or null, if it does not exist
     */
    static Integer optIntegerOrNull(JSONObject o, String field) {
        // A present but non-numeric value yields 0 rather than null, and a fraction is truncated,
        // e.g. 2.9 becomes 2.
        return o.has(field) ? o.optInt(field) : null;
    }

    /**
     * @param o JSON object from which to read result
     * @param field name of field in object
     * @return long value from {@code field} or null, if it does not exist
     */
    static Long optLongOrNull(JSONObject o, String field) {
        // A present but non-numeric value yields 0 rather than null.
        return o.has(field) ? o.optLong(field) : null;
    }

    /**
     * @param o source JSON object
     * @param field name of field to read
     * @return string from {@code field}, null if empty
     */
    public static String optStringOrNull(JSONObject o, String field) {
        return nullIfBlank(o.optString(field));
    }

}
