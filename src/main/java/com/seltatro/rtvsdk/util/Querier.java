/*
 * Defines key lookup for SDK options: query returns the value for a key, cast to whatever type the
 * caller expects. The map querier returns null for a missing key instead of throwing
 * NoKeyException, and NONE returns null for every key.
 */
package com.seltatro.rtvsdk.util;

import java.util.Map;

public interface Querier {
    <T> T query(String key) throws NoKeyException;

    final static class Creator
    {
        public static Querier createMapQuerier(final Map<String, Object> map) {
            return new Querier() {
                @Override
                public <T> T query(String key) throws NoKeyException {
                    // The cast is unchecked, so a wrong type only fails where the caller uses the
                    // value.
                    return map.containsKey(key) ? (T) map.get(key) : null;
                }
            };
        }
    }

    public static class NoKeyException extends Exception {

        private final String key;

        public NoKeyException(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "No Key Exception: " + key;
        }

    }

    final static Querier NONE = new Querier() {

        @Override
        public <T> T query(String key) throws NoKeyException {
            return null;
        }
    };
}
