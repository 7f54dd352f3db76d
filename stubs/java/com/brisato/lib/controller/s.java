// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. Where the key-map file lives.
package com.brisato.lib.controller;

import android.content.Context;

import java.io.File;

public class s {

    /**
     * The key-map file's name, appended to g(context).
     */
    public static final String en = "controller_keymap.xml";

    /**
     * The key-map file's folder, ending with a separator.
     */
    public static String g(Context context) {
        return new File(context.getFilesDir(), "brisato").getPath() + File.separator;
    }

    /**
     * Makes a file or folder readable to everyone.
     */
    public static void a(File file) {
        file.setReadable(true, false);
    }
}
