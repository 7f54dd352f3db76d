// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. Told of the server's answer to a check.
package com.brisato.lib.utils;

public interface w {

    /**
     * taskType 11 is the key-map time check; resultCode 0 answered, -1 failed.
     */
    void a(int taskType, String url, int resultCode, q code);
}
