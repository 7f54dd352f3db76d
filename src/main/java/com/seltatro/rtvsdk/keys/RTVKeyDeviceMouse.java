/*
 * Declares a mouse input device that resolves nothing: findKey returns null for any input and
 * getDeviceId returns 0, so no mouse event maps to a bound function. Its Key class carries a label
 * resource and key codes, accepts only mouse devices in supportDevice, and reports a null key id.
 */
package com.seltatro.rtvsdk.keys;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.seltatro.rtvsdk.R;

class RTVKeyDeviceMouse extends RTVKeyDevice {

    @Override
    public String getName(Context ctx) {
        return ctx.getString(R.string.device_mouse);
    }

    private boolean checkKeyEvent(KeyEvent event) {
        return (event.getSource() & InputDevice.SOURCE_MOUSE)
                == InputDevice.SOURCE_MOUSE;
    }

    @Override
    public RTVKey findKey(Object refer) {
        return null;
    }

    @Override
    public int getDeviceId(Object refer) {
        return 0;
    }

    /**
     * Package-visible, unlike the other devices' private Key classes, so code elsewhere in this
     * package can build mouse keys.
     */
    static class Key extends RTVKey {
        private int keyname;
        private int[] keycodes;

        public Key(int keyname, int... keycodes) {
            this.keyname = keyname;
            this.keycodes = keycodes;
        }

        @Override
        public String getName(Context ctx) {
            return ctx.getString(keyname);
        }

        @Override
        public boolean supportDevice(RTVKeyDevice device) {
            return device instanceof RTVKeyDeviceMouse;
        }

        @Override
        public String getKeyId() {
            return null;
        }
    }
}
