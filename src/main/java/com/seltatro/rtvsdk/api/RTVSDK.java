/*
 * Static entry point for games that keeps the signed-in account in static fields shared by every
 * call. Each public operation builds a fresh RTVSDKQuerier over the given context and hands it to
 * RTVApi.getInstance() with a CallbackInUIThread. That callback turns the module's (result,
 * exception) pair into the matching caller callback on the UI thread. Login and register fill the
 * account fields through updateAccount, and the querier reads them back under the
 * com.seltatro.account keys. initModule builds the RTVApi, either around a module loaded by class
 * name or around the application.
 */
package com.seltatro.rtvsdk.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.seltatro.rtvsdk.RTVApi;
import com.seltatro.rtvsdk.RTVModule;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.CallbackInUIThread;
import com.seltatro.rtvsdk.util.Querier;
import com.seltatro.rtvsdk.util.ResException;

import org.json.JSONObject;

public final class RTVSDK {

    private static final String TAG = RTVSDK.class.getSimpleName();
    /**
     * JSON field names that updateAccount reads from login and register results.
     */
    private static final String KEY_UNIQUE_IDENTFIER = "uuid";
    private static final String KEY_VISITOR = "visitor";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_CREATETIME = "createtime";
    /**
     * Shared account state: login and isLogined treat a non-null identifier as signed in, and no
     * code in this class ever sets it back to null.
     */
    private static String uuid;
    private static String identifier;
    private static String createTime;
    private static boolean isVisitor;

    /**
     * Looks up com.seltatro.gameid through the querier, which checks computed keys, then manifest
     * meta-data, then stored values, and returns null when none of them holds the key.
     */
    public static String getGameId(Context context) {
        Querier querier = new RTVSDKQuerier(context);
        String gameid = null;
        try {
            gameid = (String) querier.query("com.seltatro.gameid");
        } catch (Querier.NoKeyException e) {
            Log.d(TAG, "no game id key");
        }
        return gameid;
    }

    /**
     * Tries the module class by name first; a missing class or a failed instantiation or cast
     * lands in the catch with instance still null, so the application-based RTVApi is built
     * instead. If prepare throws after the RTVApi around the module is built, instance is already
     * set and no fallback happens.
     */
    public static void initModule(Application application) {
        Querier querier = new RTVSDKQuerier(application);
        RTVApi instance = null;
        try {
            Class<?> moduleCls = Class.forName("com.seltatro.rtvsdk.rtvgame.RTVModuleImpl");
            if (moduleCls != null) {
                RTVModule rtvModule = (RTVModule) moduleCls.newInstance();
                instance = new RTVApi(rtvModule);
                // The empty callback discards whatever prepare reports.
                rtvModule.prepare(querier, new Callback() {
                    @Override
                    public <T> void done(T t, Exception e) {
                    }
                });
            } else {
                instance = new RTVApi(application, querier);
            }
        } catch (Exception e) {
            // fall back to the default module below
        }
        if (instance == null) {
            try {
                instance = new RTVApi(application, querier);
            } catch (Exception e) {
                Log.e(TAG, "module create exception", e);
            }
        }
    }

    /**
     * login
     *
     * @param activity source activity
     * @param loginCallback callback
     * @return 是否触发了登录
     */
    public static boolean login(Activity activity, final RTVLoginCallback loginCallback) {
        // Once any identifier is held this returns false without calling the module, and since
        // nothing here resets identifier, later logins stay no-ops.
        if (identifier != null) {
            return false;
        }
        Querier querier = new RTVSDKQuerier(activity);
        RTVApi.getInstance()
            .login(querier, new CallbackInUIThread(activity) {
                @Override
                public <T> void doneInUIThread(T t, Exception e) {
                    try {
                        // Both null is taken as a cancel. A JSONObject updates the account before
                        // loginSuccess, so the arguments carry the new values. Anything else fails
                        // with e, which may be null.
                        if (t == null && e == null) {
                            loginCallback.loginCancel();
                        } else if (t instanceof JSONObject) {
                            updateAccount((JSONObject) t);
                            loginCallback.loginSuccess(isVisitor(), uuid, identifier, createTime,
                                (JSONObject) t);
                        } else {
                            loginCallback.loginFailed(e);
                        }
                    } catch (Exception ne) {
                        Log.e(TAG, "login failed", ne);
                        loginCallback.loginFailed(e);
                    }
                }
            });
        return true;
    }

    /**
     * Unlike login, this runs even when already signed in. A String result replaces only
     * identifier, keeps the previous uuid, createTime and visitor flag, and passes null JSON. With
     * no error, a result that is neither null, a String nor a JSONObject triggers no callback.
     */
    public static void register(Activity activity, final RTVLoginCallback loginCallback) {
        Querier querier = new RTVSDKQuerier(activity);
        RTVApi.getInstance()
            .register(querier, new CallbackInUIThread(activity) {
                @Override
                public <T> void doneInUIThread(T t, Exception e) {
                    try {
                        if (e == null) {
                            if (t == null) {
                                loginCallback.loginCancel();
                            } else if (t instanceof String) {
                                identifier = (String) t;
                                loginCallback
                                    .loginSuccess(isVisitor(), uuid, identifier, createTime, null);
                            } else if (t instanceof JSONObject) {
                                updateAccount((JSONObject) t);
                                loginCallback.loginSuccess(isVisitor(), uuid, identifier, createTime,
                                    (JSONObject) t);
                            }
                        } else {
                            if (e instanceof ResException) {
                                loginCallback.loginFailed(e);
                            } else {
                                loginCallback.loginFailed(e);
                            }
                        }
                    } catch (Exception ne) {
                        loginCallback.loginFailed(e);
                    }
                }
            });
    }

    public static boolean isVisitor() {
        return isVisitor;
    }

    /**
     * whether user is logined
     *
     * @return whether user is logined
     */
    public static boolean isLogined() {
        return identifier != null;
    }

    /**
     * the display identifier of user to show
     *
     * @return the userid to show
     */
    public static String getDisplayId() {
        return identifier;
    }

    public static String getAccountCreateTime() {
        return createTime;
    }

    /**
     * uuid is taken whenever present, but identifier, createTime and the visitor flag change only
     * when identifier is present. Example: {"uuid":"u1","visitor":true} without identifier updates
     * uuid and leaves the other three untouched. {"visitor":true,"identifier":"g1"} sets
     * identifier to "g1" and isVisitor to true.
     */
    private static void updateAccount(JSONObject jsonObject) throws Exception {
        if (jsonObject.has(KEY_UNIQUE_IDENTFIER)) {
            uuid = jsonObject.optString(KEY_UNIQUE_IDENTFIER);
        }
        if (jsonObject.has(KEY_VISITOR) && jsonObject.optBoolean(KEY_VISITOR)) {
            if (jsonObject.has(KEY_IDENTIFIER)) {
                identifier = jsonObject.optString(KEY_IDENTIFIER);
                createTime = jsonObject.optString(KEY_CREATETIME);
                isVisitor = true;
            }
        } else if (jsonObject.has(KEY_IDENTIFIER)) {
            identifier = jsonObject.optString(KEY_IDENTIFIER);
            createTime = jsonObject.optString(KEY_CREATETIME);
            isVisitor = false;
        }
    }

    /**
     * start charging a item
     *
     * @param activity source activity
     * @param item item to charge
     * @param extra extra data passed with the payment
     * @param chargeCallback callback used to pass result
     */
    public static void charge(Activity activity, String item, String extra,
        final RTVChargeCallback chargeCallback) {
        // The amount is always 1; item and extra are exposed through the querier's map under the
        // com.seltatro keys.
        Querier querier = new RTVSDKQuerier(activity);
        ((RTVSDKQuerier) querier).setPayment(item, 1, extra);
        // A non-null result is cast to JSONObject, and only state "done" counts as success; any
        // other state fails with the given exception, which may be null. A null result with no
        // exception is a cancel.
        RTVApi.getInstance()
            .purchase(querier, new CallbackInUIThread(activity) {
                @Override
                public <T> void doneInUIThread(T t, Exception exception) {
                    if (t != null) {
                        if (((JSONObject) t).optString("state").equals("done")) {
                            chargeCallback.chargeDone();
                        } else {
                            chargeCallback.chargeFailed(exception);
                        }
                    } else {
                        if (exception == null) {
                            chargeCallback.chargeCancel();
                        } else {
                            chargeCallback.chargeFailed(exception);
                        }
                    }
                }
            });
    }

    public static void showAds(Activity activity, final RTVShowAdsCallback showAdsCallback) {
        Querier querier = new RTVSDKQuerier(activity);
        // adsClosed fires for every outcome; both the result and the exception are ignored.
        RTVApi.getInstance()
            .showads(querier, new CallbackInUIThread(activity) {
                @Override
                public <T> void doneInUIThread(T t, Exception exception) {
                    showAdsCallback.adsClosed();
                }
            });
    }

    public static void showCtrlerConfig(Activity activity,
        final RTVCtrlerConfigCallback ctrlerConfigCallback) {
        Querier querier = new RTVSDKQuerier(activity);
        // The querier carries no extra values here, only the context plus the computed and
        // meta-data keys.
        RTVApi.getInstance()
            .showctrler(querier, new CallbackInUIThread(activity) {
                @Override
                public <T> void doneInUIThread(T t, Exception exception) {
                    // Only true means done; false, null or an error is a cancel.
                    if (Boolean.TRUE.equals(t)) {
                        ctrlerConfigCallback.configDone();
                    } else {
                        ctrlerConfigCallback.configCancel();
                    }
                }
            });
    }

    public static void showQues(Activity activity, String quesid,
        final RTVQuesCallback quesCallback) {
        Querier querier = new RTVSDKQuerier(activity);
        ((RTVSDKQuerier) querier).setQuestion(quesid);
        // setQuestion stores quesid under com.seltatro.item, the same key that charge fills with
        // the item name.
        RTVApi.getInstance()
            .showques(querier, new CallbackInUIThread(activity) {
                @Override
                public <T> void doneInUIThread(T t, Exception exception) {
                    // Only true means done; false, null or an error is a cancel.
                    if (Boolean.TRUE.equals(t)) {
                        quesCallback.quesDone();
                    } else {
                        quesCallback.quesCancel();
                    }
                }
            });
    }

}
