/*
 * Forwards Activity lifecycle callbacks to an RTVApi as named events. Each event carries a Querier
 * that answers "context" with the activity, plus call-specific keys such as a bundle, an intent or
 * result values, and returns null for any other key. Every event is sent with Callback.NONE, so
 * callers get no reply.
 */
package com.seltatro.rtvsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public class RTVActivity {
    private final RTVApi rtvApi;

    /**
     * Fails fast on a null api, so every forwarding method can use rtvApi without a check.
     */
    RTVActivity(RTVApi rtvApi) {
        this.rtvApi = rtvApi;
        if (this.rtvApi == null) {
            throw new RuntimeException("RTVActivity init failed");
        }
    }


    public void onCreate(final Activity activity, final Bundle bundle) {
        // The receiver matches events by these exact string literals, so changing any spelling
        // changes which handler gets the event.
        rtvApi.event("onActivityCreated", new Querier() {
            @Override
            public Object query(String key) throws NoKeyException {
                if ("context".equals(key)) {
                    return activity;
                } else if ("bundle".equals(key)) {
                    return bundle;
                }
                return null;
            }

        }, Callback.NONE);
    }


    /**
     * Exposes only "context"; the same single-key Querier pattern is repeated by onStart,
     * onResume, onStop, onPause, onRestart and onBackPressed.
     */
    public void onDestory(final Activity activity) {
        rtvApi.event("onActivityDestory", new Querier() {
            @Override
            public Object query(String key) throws NoKeyException {
                if ("context".equals(key)) {
                    return activity;
                }
                return null;
            }

        }, Callback.NONE);
    }

    public void onStart(final Activity activity) {
        rtvApi.event("onActivityStart", new Querier() {
            @Override
            public Object query(String key) throws NoKeyException {
                if ("context".equals(key)) {
                    return activity;
                }
                return null;
            }

        }, Callback.NONE);
    }


    public void onResume(final Activity activity) {
        rtvApi.event("onActivityResume", new Querier() {
            @Override
            public Object query(String key) throws NoKeyException {
                if ("context".equals(key)) {
                    return activity;
                }
                return null;
            }

        }, Callback.NONE);
    }

    public void onStop(final Activity activity) {
        rtvApi.event("onActivityStop", new Querier() {
            @Override
            public Object query(String key) throws NoKeyException {
                if ("context".equals(key)) {
                    return activity;
                }
                return null;
            }

        }, Callback.NONE);
    }

    public void onPause(final Activity activity) {
        rtvApi.event("onActivityPause", new Querier() {
            @Override
            public Object query(String key) throws NoKeyException {
                if ("context".equals(key)) {
                    return activity;
                }
                return null;
            }

        }, Callback.NONE);
    }

    public void onRestart(final Activity activity) {
        rtvApi.event("onActivityRestart", new Querier() {
            @Override
            public Object query(String key) throws NoKeyException {
                if ("context".equals(key)) {
                    return activity;
                }
                return null;
            }

        }, Callback.NONE);
    }

    /**
     * Adds an "intent" key alongside "context" so the receiver can read the new intent.
     */
    public void onNewIntent(final Activity activity,final Intent intent) {
        rtvApi.event("onActivityNewIntent",
                new Querier() {
                    @Override
                    public Object query(String key) throws NoKeyException {
                        if ("context".equals(key)) {
                            return activity;
                        } else if ("intent".equals(key)) {
                            return intent;
                        }
                        return null;
                    }
                }, Callback.NONE);
    }

    public void onBackPressed(final Activity activity) {
        rtvApi.event("onActivityBackPressed", new Querier() {
            @Override
            public Object query(String key) throws NoKeyException {
                if ("context".equals(key)) {
                    return activity;
                }
                return null;
            }

        }, Callback.NONE);
    }

    /**
     * Sends through RTVApi.getInstance() rather than the stored rtvApi, so it reaches whatever
     * instance getInstance returns. The two int codes are autoboxed to Integer under the
     * pay.result keys, and data may be null, as Android allows.
     */
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        RTVApi.getInstance().event(
                "onActivityResult",
                new Querier() {
                    @Override
                    public Object query(String key) throws NoKeyException {
                        if ("context".equals(key)) {
                            return activity;
                        } else if ("pay.result.requestcode".equals(key)) {
                            return requestCode;
                        } else if ("pay.result.resultcode".equals(key)) {
                            return resultCode;
                        } else if ("pay.result.intent".equals(key)) {
                            return data;
                        }
                        return null;
                    }
                }, Callback.NONE);
    }

}
