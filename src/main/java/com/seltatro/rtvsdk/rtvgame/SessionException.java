/*
 * Unchecked exception that stores a session string given at construction.
 */
package com.seltatro.rtvsdk.rtvgame;

public class SessionException extends RuntimeException {

    private final String session;

    public SessionException(String session) {
        this.session = session;
    }
}
