// Plain stand-in for the Shafa pay SDK. It takes no money: every payment answers status 4, no
// payment made. Only code among the tests may change that answer.
package com.xmxgame.pay;

import android.content.Context;
import android.util.Log;

public class XMXPayManager {

    private static final String TAG = "XMXPayManager";
    static int answer = 4;
    private static XMXPayManager instance;

    public interface PayCallback {
        void OnStatusCallback(int status, PayInfo payInfo);
    }

    public static void init(String key, String secret) {
        Log.i(TAG, "init " + key);
    }

    public static XMXPayManager getInstance(Context context) {
        if (instance == null) {
            instance = new XMXPayManager();
        }
        return instance;
    }

    public void pay(PayInfo payInfo, PayCallback callback) {
        Log.i(TAG, "pay " + payInfo + " -> status " + answer);
        callback.OnStatusCallback(answer, payInfo);
    }
}
