/*
 * Wraps a Callback so that done reposts its result and exception onto the given Activity's UI
 * thread, where subclasses handle them in doneInUIThread.
 */
package com.seltatro.rtvsdk.util;

import android.app.Activity;

public abstract class CallbackInUIThread implements Callback {

    private final Activity activity;

    public CallbackInUIThread(Activity activity) {
        this.activity = activity;
    }

    @Override
    public <T> void done(final T ret, final Exception e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doneInUIThread(ret, e);
            }
        });
    }

    public abstract <T> void doneInUIThread(final T ret, final Exception e);
}
