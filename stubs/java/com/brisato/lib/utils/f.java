// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. A finished download.
package com.brisato.lib.utils;

public class f {

    /**
     * The downloaded file's path.
     */
    public final String iZ;

    f(String path) {
        iZ = path;
    }
}
