package com.seltatro.rtvsdk.keys;

import android.content.Context;

/**
 * A key is identified by getKeyId; supportDevice says which device types may report it.
 */
public abstract class RTVKey {

    public abstract String getName(Context context);

    public abstract boolean supportDevice(RTVKeyDevice device);

    public abstract String getKeyId();
}
