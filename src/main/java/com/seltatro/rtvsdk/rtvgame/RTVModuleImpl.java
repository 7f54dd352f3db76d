/*
 * Builds a game API client and then handles login, purchase, logout, events and ads itself, or
 * hands them to a delegate module named in the app's manifest metadata. prepare() must run first,
 * because it creates the RTVGameApi that the other methods use, prepares payment, applies an
 * optional proxy and creates the delegate by reflection. A purchase first passes a three-minute
 * guard. It then either creates a server order, pays through the delegate and verifies with the
 * server, or creates a WeChat-marked order and shows the local payment screen. Results reach
 * callers only through Callback.done, and errors arrive as its exception argument.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seltatro.rtvsdk.RTVModule;
import com.seltatro.rtvsdk.rtvgame.account.RTVAccount;
import com.seltatro.rtvsdk.rtvgame.payment.RTVPayment;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;
import com.seltatro.rtvsdk.util.ResException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RTVModuleImpl extends RTVModule {
    /**
     * Default server base URL, used when the querier gives no "com.seltatro.server" value.
     */
    private final static String BASE_API = "https://api.example/";
    private final static String DEBUG_BASE_API = "http://debug-api.example/";

    /**
     * Set by every constructor call, so getInstance returns the most recently constructed module;
     * it is null before any is built.
     */
    private static RTVModuleImpl instance = null;
    private RTVGameApi gameApi;
    /**
     * Module created from the "RTVModule" manifest metadata class name; it stays null when none is
     * configured, and then this class handles calls itself.
     */
    private RTVModule delegateModule;

    /**
     * When true and the delegate can purchase, payment goes through the delegate; otherwise it
     * goes through the local WeChat order. It also chooses which channel key _purchase sends as
     * the method.
     */
    private boolean use3rdPurchase = true;

    /**
     * Start time in ms of the purchase in progress, or 0 when none is running.
     */
    private long lastPurchaseTime = 0;

    public RTVModuleImpl() {
        super();
        instance = this;
    }

    public static RTVModuleImpl getInstance() {
        return instance;
    }

    public RTVGameApi getGameApi() {
        return gameApi;
    }

    @Override
    public void prepare(Querier querier, Callback callback) {
        try {
            // A missing key or a failed manifest lookup throws, and the catch below reports it as
            // callback.done(null, e).
            Context context = (Context)querier.query("context");
            String server = (String)querier.query("com.seltatro.server");
            if (null == server) {
                server = BASE_API;
            }

            // Every later method depends on this: isLogined and all purchase paths call into
            // gameApi.
            gameApi = new RTVGameApi(context, server);

            RTVPayment.prepare(querier, callback);

            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != info.metaData) {
                String proxyip = info.metaData.getString("RTVGameApiProxyIP");
                // getInt gives 0 for an absent key, so a proxy is set only when both a host and a
                // non-zero port are present.
                int proxyport = info.metaData.getInt("RTVGameApiProxyPort");
                if (null != proxyip && 0 != proxyport) {
                    gameApi.setProxy(proxyip, proxyport);
                }

                String moduleClassName = info.metaData.getString("RTVModule");
                if (null != moduleClassName) {
                    // construct the module
                    delegateModule = (RTVModule)Class.forName(moduleClassName).newInstance();
                    if (null != delegateModule) {
                        // With a delegate, the delegate reports completion of prepare through the
                        // caller's callback, and the return skips done(true) below so the result
                        // is not reported twice.
                        delegateModule.prepare(querier, callback);
                        return;
                    }
                }
            }

            // Reached when there is no metadata or no module name.
            callback.done(true, null);
        } catch (Exception e) {
            callback.done(null, e);
        }
    }

    @Override
    public void login(final Querier querier, final Callback callback) {
        // The delegate logs in first; when its result is a Map, that map is passed as third-party
        // auth to the game server login.
        if (null != delegateModule) {
            delegateModule.login(querier, new Callback() {
                @Override
                public <T> void done(T ret, Exception e) {
                    boolean check3rdauth = false;
                    try {
                        String only3rdauth = (String)querier.query("com.seltatro.only3rdauth");
                        if ("true".equals(only3rdauth)) {
                            check3rdauth = true;
                        }
                    } catch (Querier.NoKeyException e0) {
                        // ignore, it's optional
                    }

                    Map<String, String> auth = null;
                    if (null != ret && ret instanceof Map) {
                        auth = (Map<String, String>)ret;
                    }

                    // The login ends with the delegate's own result and error only when no auth
                    // map came back and "com.seltatro.only3rdauth" is "true"; otherwise the game
                    // server login still runs, with null auth if there was no map.
                    if (null == auth && check3rdauth) {
                        callback.done(ret, e);
                    } else {
                        _login(auth, querier, callback);
                    }
                }
            });
        } else {
            _login(null, querier, callback);
        }
    }

    /**
     * Reads context, game id and channel, then lets gameApi.login report to the caller; a missing
     * key fails the login through the callback.
     */
    private void _login(Map<String, String> auth, final Querier querier, final Callback callback) {
        try {
            Context context = (Context)querier.query("context");
            String gameId = (String)querier.query("com.seltatro.gameid");
            String channel = (String)querier.query("com.seltatro.channel");

            gameApi.login(context, gameId, channel, auth, callback);
        } catch (Querier.NoKeyException e) {
            callback.done(null, e);
        }
    }

    @Override
    public void register(final Querier querier, Callback callback) {
        try {
            // Only "register.mobile" is handled: it opens the account screen, which receives the
            // callback. Any other value, or null, fails with a RuntimeException that names the
            // value.
            String registerMethod = (String)querier.query("com.seltatro.register");
            if (null != registerMethod) {
                if ("register.mobile".equals(registerMethod)) { // register mobile phone
                    RTVAccount account = new RTVAccount();
                    account.showAccount(new Querier() {
                        @Override
                        public Object query(String key) throws NoKeyException {
                            return querier.query(key);
                        }
                    }, callback);
                    return;
                }
            }
            callback.done(null, new RuntimeException("unknown register method: " + registerMethod));
        } catch (Querier.NoKeyException e) {
            callback.done(null, e);
        }
    }

    @Override
    public void purchase(final Querier querier, final Callback callback) {
        // Example: a purchase started at time t blocks others until t + 180000 ms, unless it
        // finishes sooner, since its callback resets the stamp to 0.
        if (System.currentTimeMillis() - lastPurchaseTime < 3 * 60 * 1000L) {
            callback.done(null, new ResException(R.string.err_purchase_not_finished));
        } else {
            lastPurchaseTime = System.currentTimeMillis();
            _purchaseBegin(querier, new Callback() {
                @Override
                public <T> void done(T ret, Exception e) {
                    // Clear the guard before reporting, so the caller can start another purchase
                    // from inside its callback.
                    lastPurchaseTime = 0;
                    callback.done(ret, e);
                }
            });
        }
    }

    public void _purchaseBegin(final Querier querier, final Callback callback) {
        // Three routes: when not logged in, fail at once; use third-party pay when it is enabled
        // and the delegate can purchase; otherwise take the local WeChat order route.
        if (!isLogined()) {
            callback.done(null, new ResException(R.string.err_not_logined));
        } else if (use3rdPurchase && null != delegateModule && delegateModule.canPurchase()) {
            // First creates an order on the game server; the reply is read as a JSONObject with
            // "result", "order" and a "product" object.
            _purchase(querier, new Callback() {
                @Override
                public <T> void done(T ret, Exception e) {
                    final JSONObject result = (JSONObject) ret;
                    String status = result.optString("result");
                    if ("done".equals(status)) {
                        final String orderId = result.optString("order");
                        JSONObject product = result.optJSONObject("product");
                        final String name = product.optString("name");
                        final String description = product.optString("description");
                        final int price = product.optInt("price");

                        // Answers the order id and product fields, then any other key found in the
                        // server reply as a string, and otherwise falls back to the caller's
                        // querier; both the delegate and notifyClient read through it.
                        final Querier orderQuerier = new Querier() {
                            @Override
                            public Object query(String key) throws NoKeyException {
                                if ("com.seltatro.orderid".equals(key)) {
                                    return orderId;
                                } else if ("com.seltatro.product.name".equals(key)) {
                                    return name;
                                } else if ("com.seltatro.product.description".equals(key)) {
                                    return description;
                                } else if ("com.seltatro.product.price".equals(key)) {
                                    return price;
                                } else if (result.has(key)) {
                                    return result.optString(key);
                                }
                                return querier.query(key);
                            }
                        };

                        delegateModule.purchase(orderQuerier, new Callback() {
                            @Override
                            public <T> void done(T ret, Exception e) {
                                if (null != ret) {
                                    JSONObject pRet = (JSONObject)ret;
                                    String pStatus = pRet.optString("state");
                                    // On a "success" state, report success to the game server,
                                    // then verify the order on the server; the caller gets the
                                    // verifier's result.
                                    if ("success".equals(pStatus)) {
                                        notifyClient("done", "", orderQuerier);

                                        // A missing or unreadable "com.seltatro.renew" value
                                        // counts as not renewing; renewals pass false to
                                        // RTVVerifier and other purchases pass true.
                                        Boolean renew = false;
                                        try {
                                            renew = (Boolean)querier.query("com.seltatro.renew");
                                        } catch (Exception ie) {}

                                        if (null != renew && renew) {
                                            new RTVVerifier(gameApi, false).verify(orderQuerier, callback);
                                        } else {
                                            new RTVVerifier(gameApi, true).verify(orderQuerier, callback);
                                        }
                                    } else {
                                        // Each non-success state is reported to the server as
                                        // failed, with the state as the message. "canceled" then
                                        // ends with no result and no error, the known states map
                                        // to their own error strings, and any other state maps to
                                        // err_purchase_unknown.
                                        notifyClient("failed", pStatus, orderQuerier);
                                        if ("canceled".equals(pStatus)) {
                                            callback.done(null, null);
                                        } else if ("failed".equals(pStatus)) {
                                            callback.done(null, new ResException(R.string.err_purchase_failed));
                                        } else if ("timeout".equals(pStatus)) {
                                            callback.done(null, new ResException(R.string.err_purchase_timeout));
                                        } else if ("closed".equals(pStatus)) {
                                            callback.done(null, new ResException(R.string.err_purchase_closed));
                                        } else if ("processing".equals(pStatus)) {
                                            callback.done(null, new ResException(R.string.err_purchase_processing));
                                        } else {
                                            callback.done(null, new ResException(R.string.err_purchase_unknown));
                                        }
                                    }
                                } else {
                                    // A null delegate result is reported as "wrong return", and
                                    // the delegate's exception, which may be null, is passed on.
                                    notifyClient("failed", "wrong return", orderQuerier);
                                    callback.done(null, e);
                                }
                            }
                        });
                    } else {
                        // Any server result other than "done" means no order was created.
                        callback.done(null, new ResException(R.string.err_order_create_fail));
                    }
                }
            });
        } else {
            // Local route: the wrapper answers true for "com.seltatro.pay.weixin", so _purchase
            // asks the server for a WeChat order.
            _purchase(new Querier() {
                @Override
                public Object query(String key) throws NoKeyException {
                    if ("com.seltatro.pay.weixin".equals(key)) {
                        /* specify wechat pay */
                        return true;
                    }
                    return querier.query(key);
                }
            }, new Callback() {
                @Override
                public <T> void done(T ret, Exception e) {
                    if (null != e) {
                        callback.done(null, e);
                    } else {
                        // A reply that is not JSON fails with its text as the RuntimeException
                        // message.
                        if (ret instanceof JSONObject) {
                            final JSONObject result = (JSONObject)ret;
                            String status = result.optString("result");
                            if ("done".equals(status)) {
                                final String orderId = result.optString("order");
                                JSONObject product = result.optJSONObject("product");
                                final String name = product.optString("name");
                                final String description = product.optString("description");
                                final int price = product.optInt("price");

                                // optString gives "" for a missing key, so this branch runs only
                                // when the server sent a non-empty "debug" value; the order then
                                // goes straight to verification and no payment screen is shown.
                                String debug = result.optString("debug");
                                if (null != debug && debug.length() > 0) {
                                    new RTVVerifier(gameApi, true).verify(new Querier() {
                                        @Override
                                        public Object query(String key) throws NoKeyException {
                                            if ("com.seltatro.orderid".equals(key)) {
                                                return orderId;
                                            } else if ("com.seltatro.product.name".equals(key)) {
                                                return name;
                                            } else if ("com.seltatro.product.description".equals(key)) {
                                                return description;
                                            } else if ("com.seltatro.product.price".equals(key)) {
                                                return price;
                                            }
                                            return querier.query(key);
                                        }
                                    }, callback);
                                } else {
                                    final String weixinurl = result.optString("weixin");
                                    if (null != weixinurl) {
                                        // The payment screen reads the server's "weixin" value
                                        // under the "com.seltatro.pay.weixin" key, plus the order,
                                        // the product fields and any other reply key.
                                        new RTVPayment(getGameApi()).showPayment(new Querier() {
                                            @Override
                                            public Object query(String key) throws NoKeyException {
                                                if ("com.seltatro.pay.weixin".equals(key)) {
                                                    return weixinurl;
                                                } else if ("com.seltatro.orderid".equals(key)) {
                                                    return orderId;
                                                } else if ("com.seltatro.product.name".equals(key)) {
                                                    return name;
                                                } else if ("com.seltatro.product.description".equals(key)) {
                                                    return description;
                                                } else if ("com.seltatro.product.price".equals(key)) {
                                                    return price;
                                                } else if (result.has(key)) {
                                                    return result.optString(key);
                                                }
                                                return querier.query(key);
                                            }
                                        }, callback);
                                    }
                                }
                            } else {
                                callback.done(null, new ResException(R.string.err_order_create_fail));
                            }
                        } else {
                            callback.done(null, new RuntimeException(ret.toString()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the "game/purchase" request. Each key is read directly from the querier, so a
     * NoKeyException for any of them fails the request through the callback.
     */
    private void _purchase(final Querier querier, final Callback callback) {
        try {
            String gameId = (String)querier.query("com.seltatro.gameid");

            Map<String, String> params = new HashMap<String, String>();
            // With third-party pay off, the method comes from the "rtvgame_"-prefixed channel key
            // instead of the plain channel key.
            if (!use3rdPurchase) {
                params.put("method", querier.query("rtvgame_com.seltatro.channel").toString());
            } else {
                params.put("method", querier.query("com.seltatro.channel").toString());
            }
            params.put("item", querier.query("com.seltatro.item").toString());
            // The amount is sent only when renew is null or false.
            Boolean renew = (Boolean)querier.query("com.seltatro.renew");
            if (null == renew || !renew) {
                /* a renew purchase no need to specify amount */
                params.put("amount", querier.query("com.seltatro.amount").toString());
            }
            String extra = (String)querier.query("com.seltatro.extra");
            if (null != extra) {
                params.put("extra", extra);
            }
            String debug = (String)querier.query("com.seltatro.pay.debug");
            // Debug is forwarded only when no delegate module is configured.
            if (null != debug && null == delegateModule) {
                params.put("debug", debug);
            }
            // Set to true by the local route's wrapper, and then the server is asked for a WeChat
            // order.
            Boolean weixin = (Boolean)querier.query("com.seltatro.pay.weixin");
            if (null != weixin && weixin.booleanValue()) {
                params.put("weixin", "true");
            }

            gameApi.game(gameId, "game/purchase", params, callback);
        } catch (Querier.NoKeyException e) {
            callback.done(null, e);
        }
    }

    @Override
    public void logout(Querier querier, Callback callback) {
        // Without a delegate, logout succeeds at once with true; event() below follows the same
        // rule.
        if (null != delegateModule) {
            delegateModule.logout(querier, callback);
        } else {
            callback.done(true, null);
        }
    }

    @Override
    public void event(String event, Querier querier, Callback callback) {
        if (null != delegateModule) {
            delegateModule.event(event, querier, callback);
        } else {
            callback.done(true, null);
        }
    }

    @Override
    public void showads(Querier querier, Callback callback) {
        // Ads go to the delegate when one exists, and otherwise to the local ad screen.
        if (null != delegateModule) {
            delegateModule.showads(querier, callback);
        } else {
            /* just use local */
            new RTVAds(getGameApi()).showAds(querier, callback);
        }
    }

    @Override
    public void showques(Querier querier, Callback callback) {
        // Questions and the controller always use the local screens, even when a delegate is
        // configured.
        new RTVQuestion(getGameApi()).showQues(querier, callback);
    }

    @Override
    public void showctrler(Querier querier, Callback callback) {
        new RTVController(getGameApi()).showController(querier, callback);
    }

    @Override
    public boolean isLogined() {
        return gameApi.isLogined();
    }

    @Override
    public boolean canPurchase() {
        // Purchasing is allowed exactly when the game API reports a logged-in user.
        return isLogined();
    }

    /* package */
    void set3rdPay(boolean use) {
        // Turning this off sends every purchase through the local order route and makes _purchase
        // use the prefixed channel key.
        this.use3rdPurchase = use;
    }

    /**
     * Sends a one-way report of a delegate payment outcome to "notify/client" with Callback.NONE;
     * the item and order id come from the order querier, and nothing is sent if any key is
     * missing.
     */
    private void notifyClient(String result, String message, Querier querier) {
        try {
            String gameId = (String)querier.query("com.seltatro.gameid");
            String productId = (String)querier.query("com.seltatro.item");
            String orderId = (String)querier.query("com.seltatro.orderid");

            Map<String, String> params = new HashMap<String, String>();
            params.put("result", result);
            params.put("message", message);
            params.put("product", productId);
            params.put("order", orderId);
            getInstance().getGameApi().game(gameId, "notify/client", params, Callback.NONE);
        } catch (Querier.NoKeyException ie) {}
    }
}
