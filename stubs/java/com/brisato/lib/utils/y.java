// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. Long values kept in SharedPreferences.
package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class y {

    private final SharedPreferences prefs;

    public y(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public long J(String key) {
        return prefs.getLong(key, 0);
    }

    public void a(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }
}
