/*
 * Maps key events from DPAD sources to a fixed table of direction, diagonal, center and menu keys,
 * each held as one shared Key object. findKey takes either a KeyEvent, matched by code after the
 * source check, or a constant's name as saved by RTVKeyMap. getDeviceId lets RTVKeyMap reject
 * events from other sources.
 */
package com.seltatro.rtvsdk.keys;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.seltatro.rtvsdk.R;

public class RTVKeyDeviceTVCtrler extends RTVKeyDevice {

    @Override
    public String getName(Context ctx) {
        return ctx.getString(R.string.device_tvcontroller);
    }

    /**
     * Uses the same lookup as the keyboard device. It returns null for other input types, for
     * events without the DPAD source bits, and for unknown codes or names; otherwise it returns
     * the first constant, in declaration order, whose codes include the event's code.
     */
    @Override
    public RTVKey findKey(Object refer) {
        if (refer instanceof KeyEvent) {
            KeyEvent event = (KeyEvent) refer;
            if (!this.checkKeyEvent(event))
                return null;

            for (Keys key : Keys.values()) {
                for (int keycode : key.originKey.keycodes)
                    if (event.getKeyCode() == keycode)
                        return key.originKey;
            }
        } else if (refer instanceof String) {
            for (Keys key : Keys.values()) {
                if (key.name().equals(refer))
                    return key.originKey;
            }
        }

        return null;
    }

    private boolean checkKeyEvent(KeyEvent event) {
        return (event.getSource() & InputDevice.SOURCE_DPAD)
                == InputDevice.SOURCE_DPAD;
    }

    /**
     * Returns 0 for DPAD-source events and -1 otherwise, key names and device objects included, so
     * other events never match a map bound with index 0.
     */
    @Override
    public int getDeviceId(Object refer) {
        if (!(refer instanceof KeyEvent))
            return -1;
        KeyEvent event = (KeyEvent) refer;
        return this.checkKeyEvent(event) ? 0 : -1;
    }

    public enum Keys {
        /**
         * Center answers to both ENTER and DPAD_CENTER, so either press resolves to this one key;
         * a keyboard ENTER from a source lacking the DPAD bits is rejected by checkKeyEvent
         * instead.
         */
        KEY_CENTER(R.string.dpad_center, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER),
        KEY_UP(R.string.dpad_up, KeyEvent.KEYCODE_DPAD_UP),
        KEY_RIGHT(R.string.dpad_right, KeyEvent.KEYCODE_DPAD_RIGHT),
        KEY_DOWN(R.string.dpad_down, KeyEvent.KEYCODE_DPAD_DOWN),
        KEY_LEFT(R.string.dpad_left, KeyEvent.KEYCODE_DPAD_LEFT),
        KEY_UP_LEFT(R.string.dpad_up_left, KeyEvent.KEYCODE_DPAD_UP_LEFT),
        KEY_UP_RIGHT(R.string.dpad_up_right, KeyEvent.KEYCODE_DPAD_UP_RIGHT),
        KEY_DOWN_LEFT(R.string.dpad_down_left, KeyEvent.KEYCODE_DPAD_DOWN_LEFT),
        KEY_DOWN_RIGHT(R.string.dpad_down_right, KeyEvent.KEYCODE_DPAD_DOWN_RIGHT),

        KEY_MENU(R.string.dpad_menu, KeyEvent.KEYCODE_MENU),;

        public final Key originKey;

        /**
         * Each constant's Key is created here once and reused, so bindings saved by name resolve
         * back to the identical object that events return.
         */
        Keys(int keyname, int... keycodes) {
            this.originKey = new Key(this.name(), keyname, keycodes);
        }
    }

    private static class Key extends RTVKey {
        String id;
        int keyname;
        int[] keycodes;

        public Key(String id, int keyname, int... keycodes) {
            this.id = id;
            this.keyname = keyname;
            this.keycodes = keycodes;
        }

        @Override
        public String getName(Context ctx) {
            return ctx.getString(keyname);
        }

        @Override
        public boolean supportDevice(RTVKeyDevice device) {
            return device instanceof RTVKeyDeviceTVCtrler;
        }

        @Override
        public String getKeyId() {
            return id;
        }
    }
}
