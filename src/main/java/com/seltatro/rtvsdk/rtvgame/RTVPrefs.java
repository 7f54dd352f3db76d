/*
 * Stores lists of strings as JSON array text in a private SharedPreferences file named by RLPREFS,
 * shared through one process-wide instance. The first getInstance call with a non-null Context
 * creates that instance, and until then getInstance returns null.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class RTVPrefs {
    private static final String RLPREFS = "rtvprefs";

    private static RTVPrefs instance;

    private final Context context;
    private final SharedPreferences preferences;

    public static RTVPrefs getInstance() {
        return getInstance(null);
    }
    public static RTVPrefs getInstance(Context ctx) {
        // Once the instance exists, later contexts are ignored; the no-argument form can only
        // fetch an existing instance.
        if (null == instance && null != ctx) {
            instance = new RTVPrefs(ctx);
        }
        return instance;
    }

    private RTVPrefs(Context ctx) {
        this.context = ctx;
        this.preferences = context.getSharedPreferences(RLPREFS, Context.MODE_PRIVATE);
    }

    public List<String> readList(String key) throws Exception {
        List<String> ret = new ArrayList<String>();

        if (null != preferences) {
            // A missing key reads as "[]" and gives an empty list; stored text that is not a JSON
            // array makes the JSONArray constructor throw.
            String linkjson = preferences.getString(key, "[]");
            JSONArray links = new JSONArray(linkjson);
            for (int i = 0; i < links.length(); i++) {
                ret.add(links.optString(i));
            }
        }

        return ret;
    }

    public void writeList(String key, List<String> data) throws Exception {
        if (null != preferences) {
            JSONArray save = new JSONArray();
            for (String d : data) {
                save.put(d);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, save.toString());
            // commit writes synchronously, so the list is stored by the time this method returns.
            editor.commit();
        }
    }

    public SharedPreferences getPreference() {
        return preferences;
    }
}
