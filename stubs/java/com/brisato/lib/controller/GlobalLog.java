// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. Log lines.
package com.brisato.lib.controller;

import android.util.Log;

public class GlobalLog {

    private static final String TAG = "ControllerKeyMap";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
