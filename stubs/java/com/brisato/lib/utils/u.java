// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. Told of each download step.
package com.brisato.lib.utils;

public interface u {

    /**
     * taskType 10 is the key-map download; resultCode 101 started, 103 done, -2 or -3 failed.
     */
    void a(int taskType, int resultCode, f download);
}
