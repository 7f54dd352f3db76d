package com.seltatro.rtvsdk.util;

/**
 * Receives the result of an SDK call, or the error that stopped it. Both may be null.
 */
public interface Callback {

    <T> void done(T result, Exception e);

    /**
     * Ignores whatever it is given.
     */
    Callback NONE = new Callback() {
        @Override
        public <T> void done(T result, Exception e) {
        }
    };
}
