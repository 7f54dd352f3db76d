package com.seltatro.rtvsdk.keys;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class RTVKeyDevice {

    /**
     * Global registry kept in registration order; lookups return the first match.
     */
    private static final List<RTVKeyDevice> DEVICES = new ArrayList<>();

    // The SDK's own devices. The TV remote comes first, as a remote's events also carry keyboard bits.
    static {
        registerDevice(new RTVKeyDeviceTVCtrler());
        registerDevice(new RTVKeyDeviceJoystick());
        registerDevice(new RTVKeyDeviceKeyboard());
        registerDevice(new RTVKeyDeviceMouse());
    }

    public static void registerDevice(RTVKeyDevice device) {
        // Duplicates are detected with equals, so a device is registered at most once.
        int index = DEVICES.indexOf(device);
        if (index < 0) {
            DEVICES.add(device);
        }
    }

    /**
     * 与所有设备比对，找到第一个去识别keyevent的设备，如果都不识别，则返回null string 查找到对应校验的，则返回对应的设备
     *
     * all devices try to parse keyevent ,if no any device parse returns null
     *
     * @param keyEvent or keyname
     * @return device
     */
    public static RTVKeyDevice mapKey2Device(Object keyEvent) {
        for (RTVKeyDevice device : DEVICES) {
            // Passing a device itself matches by identity; otherwise the device must recognize the
            // event or key name.
            if (device == keyEvent || device.findKey(keyEvent) != null) {
                return device;
            }
        }
        return null;
    }

    public static RTVKeyDevice deserializeDevice(String name) {
        for (RTVKeyDevice device : DEVICES) {
            // Matches by class simple name, so several registered devices of one class resolve to
            // the first.
            if (device.getClass().getSimpleName().equals(name)) {
                return device;
            }
        }
        return null;
    }

    public abstract String getName(Context context);

    public abstract RTVKey findKey(Object keyEvent);

    public abstract int getDeviceId(Object keyEvent);
}
