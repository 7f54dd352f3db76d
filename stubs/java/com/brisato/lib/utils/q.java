// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. A server answer.
package com.brisato.lib.utils;

public class q {

    private final String body;

    q(String body) {
        this.body = body;
    }

    /**
     * The answer's JSON text.
     */
    public String bs() {
        return body;
    }
}
