/*
 * Translates JSON objects between SNOMED codes and readable terms using two static maps loaded
 * from the snomed.properties asset. loadSnomedProperties must run first to fill termsByCode and
 * its inverse codesByTerm. Until then, toTerms and toCodes rename nothing, though they still trim
 * string values. Both delegate to replaceMapped, which walks the object recursively, rewrites keys
 * and string values in place and returns the same object. isEhrEnabled separately reads the
 * boolean "EHR" preference of the main activity, defaulting to false.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.daldanex.ncd.anm.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

public class CipherHelper {
    /**
     * Code to term, replaced as a whole by each successful load and empty before the first one.
     */
    private static HashMap<String, String> termsByCode = new HashMap<>();
    /**
     * Term to code. When two codes share a term, whichever entry the map iterates last wins.
     */
    private static HashMap<String, String> codesByTerm = new HashMap<>();

    // Recursively renames keys and string values of the object through the given mapping.
    private static JSONObject replaceMapped(JSONObject jsonObject, Iterator<String> iterator, HashMap<String, String> mapping) {
        if (jsonObject != null) {
            // Keys are copied first so that the removes and puts below do not disturb the object's
            // live key iterator.
            ArrayList<String> keys = new ArrayList<>();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            for (String key : keys) {
                Object value = null;
                JSONObject child;
                try {
                    // A non-object value makes this throw, and that is how leaves are told apart
                    // from nested objects, so every leaf logs an error here.
                    child = jsonObject.getJSONObject(key);
                } catch (JSONException e) {
                    new ErrorLogger("JSON Exception", e);
                    child = null;
                }
                if (child != null) {
                    value = replaceMapped(child, child.keys(), mapping);
                } else {
                    try {
                        // The trimmed string is written back even when unmapped, so " abc "
                        // becomes "abc", or its mapped name if "abc" is a key of the mapping.
                        value = jsonObject.getString(key).trim();
                        if (mapping.containsKey(value)) {
                            value = mapping.get(value);
                        }
                    } catch (JSONException e) {
                        new ErrorLogger("JSON Exception", e);
                    }
                }
                // The old key is dropped and the value is put under the new name, overwriting any
                // existing entry with that name.
                if (mapping.containsKey(key)) {
                    jsonObject.remove(key);
                    key = mapping.get(key);
                }
                // The check runs on the key after mapping, so several matching keys collapse into
                // one crvCancr entry and the last one written wins.
                if (key.startsWith("363354003")) {
                    jsonObject.remove(key);
                    key = "crvCancr";
                }
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    new ErrorLogger("JSON Exception", e);
                }
            }
        }
        return jsonObject;
    }

    public static boolean isEhrEnabled() {
        // MainActivity.getInstance2() must already return a live context.
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance2()).getBoolean("EHR", false);
    }

    public static void loadSnomedProperties(Context context) {
        AssetManager assets = context.getAssets();
        try {
            Properties properties = new Properties();
            properties.load(assets.open("snomed.properties"));
            // Properties holds String keys and values loaded from the file, so the raw cast is
            // sound here.
            termsByCode = new HashMap<>((Map) properties);
            for (Map.Entry<String, String> entry : termsByCode.entrySet()) {
                codesByTerm.put(entry.getValue(), entry.getKey());
            }
        } catch (IOException e) {
            // On failure both maps keep whatever they held before.
            new ErrorLogger("IOException", e);
        }
    }

    /**
     * json must be non-null, since keys() is called before replaceMapped's own null check.
     */
    public static JSONObject toTerms(JSONObject json) {
        return replaceMapped(json, json.keys(), termsByCode);
    }

    /**
     * Returns null for an unknown code or before loading.
     */
    public static String getTermForCode(String code) {
        return termsByCode.get(code);
    }

    public static JSONObject toCodes(JSONObject json) {
        return replaceMapped(json, json.keys(), codesByTerm);
    }
}
