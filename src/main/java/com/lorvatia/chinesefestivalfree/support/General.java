package com.lorvatia.chinesefestivalfree.support;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Time and JSON helpers. The JSON helpers never throw and never return null: a null input, a
 * missing key or a value of the wrong type gives "", an empty object or array, or no keys.
 */
public class General {

    /** Now, formatted with a SimpleDateFormat pattern such as "yyyy-MM-dd HH:mm". */
    public static String getCurrentDateTime(String pattern) {
        try {
            // Locale.US keeps the digits ASCII, so the minute stored by Util still compares equal
            // after a locale change.
            return new SimpleDateFormat(pattern, Locale.US).format(new Date());
        } catch (Exception e) {
            // An invalid pattern gives "".
            return "";
        }
    }

    public static long getCurrentTimeMilis() {
        return System.currentTimeMillis();
    }

    public static JSONObject loadJSONFromString(String str) {
        try {
            // Invalid text, or anything else that throws, gives an empty object.
            return new JSONObject(str);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static String getJSONString(JSONObject obj, String key) {
        if (obj == null || key == null) return "";
        // opt gives null for a missing key, which becomes "".
        return asString(obj.opt(key));
    }

    public static String getJSONString(JSONArray arr, int index) {
        if (arr == null) return "";
        return asString(arr.opt(index));
    }

    public static JSONObject getJSONObject(JSONObject obj, String key) {
        Object value = (obj == null || key == null) ? null : obj.opt(key);
        // instanceof is false for null, so a missing key also gives a new empty object.
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    public static JSONArray getJSONArray(JSONObject obj, String key) {
        Object value = (obj == null || key == null) ? null : obj.opt(key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    public static String[] getJSONKeys(JSONObject obj) {
        ArrayList<String> keys = new ArrayList<String>();
        if (obj != null) {
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
        }
        // Keys come in obj.keys() order and are not sorted.
        return keys.toArray(new String[0]);
    }

    // JSON null counts as missing; numbers and booleans are given as their text.
    private static String asString(Object value) {
        return (value == null || value == JSONObject.NULL) ? "" : value.toString();
    }
}
