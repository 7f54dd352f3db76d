/*
 * Recognizes key events from joystick or gamepad sources and maps their key codes to a fixed set
 * of named keys. It also numbers each physical controller by the order in which it was first seen.
 * findKey accepts both key events and key-name strings; for events it records unseen device ids in
 * connections. getDeviceId then turns a device id into a 1-based position in that list. The list
 * only grows, so a controller's position stays the same for the life of this instance.
 */
package com.seltatro.rtvsdk.keys;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.seltatro.rtvsdk.R;

import java.util.ArrayList;
import java.util.List;

public class RTVKeyDeviceJoystick extends RTVKeyDevice {

    /**
     * Device ids in first-seen order, each stored once; an id's index plus one is the position
     * that getDeviceId reports.
     */
    private List<Integer> connections = new ArrayList<>();

    /**
     * Each constant pairs a display-name string resource with its key codes and builds its Key
     * once, using the constant's name as the id. That is why a key id can be passed back to
     * findKey as a string.
     */
    public enum Keys {
        KEY_UP(R.string.dpad_up, KeyEvent.KEYCODE_DPAD_UP),
        KEY_RIGHT(R.string.dpad_right, KeyEvent.KEYCODE_DPAD_RIGHT),
        KEY_DOWN(R.string.dpad_down, KeyEvent.KEYCODE_DPAD_DOWN),
        KEY_LEFT(R.string.dpad_left, KeyEvent.KEYCODE_DPAD_LEFT),
        KEY_UP_LEFT(R.string.dpad_up_left, KeyEvent.KEYCODE_DPAD_UP_LEFT),
        KEY_UP_RIGHT(R.string.dpad_up_right, KeyEvent.KEYCODE_DPAD_UP_RIGHT),
        KEY_DOWN_LEFT(R.string.dpad_down_left, KeyEvent.KEYCODE_DPAD_DOWN_LEFT),
        KEY_DOWN_RIGHT(R.string.dpad_down_right, KeyEvent.KEYCODE_DPAD_DOWN_RIGHT),
        KEY_MENU(R.string.dpad_menu, KeyEvent.KEYCODE_MENU),
        KEY_A(R.string.joystick_a, KeyEvent.KEYCODE_BUTTON_A),
        KEY_B(R.string.joystick_b, KeyEvent.KEYCODE_BUTTON_B),
        KEY_C(R.string.joystick_c, KeyEvent.KEYCODE_BUTTON_C),
        KEY_X(R.string.joystick_x, KeyEvent.KEYCODE_BUTTON_X),
        KEY_Y(R.string.joystick_y, KeyEvent.KEYCODE_BUTTON_Y),
        KEY_Z(R.string.joystick_z, KeyEvent.KEYCODE_BUTTON_Z),
        KEY_L1(R.string.joystick_l1, KeyEvent.KEYCODE_BUTTON_L1),
        KEY_L2(R.string.joystick_l2, KeyEvent.KEYCODE_BUTTON_L2),
        KEY_R1(R.string.joystick_r1, KeyEvent.KEYCODE_BUTTON_R1),
        KEY_R2(R.string.joystick_r2, KeyEvent.KEYCODE_BUTTON_R2),
        KEY_MODE(R.string.joystick_mode, KeyEvent.KEYCODE_BUTTON_MODE),
        KEY_SELECT(R.string.joystick_select, KeyEvent.KEYCODE_BUTTON_SELECT),
        KEY_START(R.string.joystick_start, KeyEvent.KEYCODE_BUTTON_START);
        public final Key originKey;

        /**
         * The varargs let one key answer several codes, though every constant here passes a single
         * code.
         */
        Keys(int keyname, int... keycodes) {
            this.originKey = new Key(name(), keyname, keycodes);
        }
    }

    /**
     * supportDevice accepts any joystick instance, not only the one that produced the key.
     */
    static class Key extends RTVKey {

        private String id;
        private int keyname;
        private int[] keycodes;

        public Key(String id, int keyname, int... keycodes) {
            this.id = id;
            this.keyname = keyname;
            this.keycodes = keycodes;
        }

        @Override
        public String getName(Context context) {
            // The name is resolved through the given context, so it follows that context's
            // resources and locale.
            return context.getString(keyname);
        }

        @Override
        public boolean supportDevice(RTVKeyDevice device) {
            return device instanceof RTVKeyDeviceJoystick;
        }

        @Override
        public String getKeyId() {
            return id;
        }
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.device_joystick);
    }

    @Override
    public RTVKey findKey(Object keyEvent) {
        if (keyEvent instanceof KeyEvent) {
            KeyEvent event = (KeyEvent) keyEvent;
            if (!checkKeyEvent(event)) {
                return null;
            }
            for (Keys keys : Keys.values()) {
                for (int code : keys.originKey.keycodes) {
                    if (code == event.getKeyCode()) {
                        //是否为同一设备
                        int currentDeviceId = event.getDeviceId();
                        // A device id already in the list returns at once, so each id is stored
                        // only once.
                        for (int connect : connections) {
                            if (connect == currentDeviceId) {
                                //同一设备
                                return keys.originKey;
                            }
                        }
                        connections.add(currentDeviceId);
                        return keys.originKey;
                    }
                }
            }
        } else if (keyEvent instanceof String) {
            for (Keys key : Keys.values()) {
                if (key.name()
                    .equals(keyEvent)) {
                    return key.originKey;
                }
            }
        }
        return null;
    }

    @Override
    public int getDeviceId(Object keyEvent) {
        // findKey registers an unseen device before this lookup, so a recognized event always has
        // a position. Example: the first device seen gets 1 and the second gets 2; unrecognized
        // input and key names give -1.
        RTVKey key = findKey(keyEvent);
        if (key != null && keyEvent instanceof KeyEvent) {
            KeyEvent event = (KeyEvent) keyEvent;
            int deviceId = event.getDeviceId();
            int index = connections.indexOf(deviceId);
            return index >= 0 ? index + 1 : -1;
        } else {
            return -1;
        }
    }


    /**
     * Source is a bitmask, and the test requires every bit of a class constant. A pure keyboard
     * source lacks the gamepad-specific bit and fails, while gamepad combined with keyboard passes
     * through the gamepad test.
     */
    private boolean checkKeyEvent(KeyEvent event) {
        return (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }
}
