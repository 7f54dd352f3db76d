/*
 * Runtime exception that carries an integer resource ID for the caller to read.
 */
package com.seltatro.rtvsdk.util;

public class ResException extends RuntimeException {

    private final int res;

    public ResException(int res) {
        this.res = res;
    }

    public int getRes() {
        return res;
    }
}
