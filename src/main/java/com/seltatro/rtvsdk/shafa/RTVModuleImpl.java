/*
 * Connects the SDK's module interface to XMXPayManager. prepare initializes the manager with a key
 * and secret from the options. purchase builds a PayInfo from the querier, starts payment on the
 * UI thread, and turns the manager's numeric status into a JSON result passed to the callback.
 * Login, logout and ads report success immediately, and isLogined and canPurchase return true.
 */
package com.seltatro.rtvsdk.shafa;

import android.app.Activity;
import android.content.Context;

import com.seltatro.rtvsdk.RTVModule;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;
import com.xmxgame.pay.PayInfo;
import com.xmxgame.pay.XMXPayManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RTVModuleImpl extends RTVModule {
    @Override
    public void prepare(Querier options, Callback callback) {
        try {
            String key = (String) options.query("pay.shafa.key");
            String secret = (String) options.query("pay.shafa.secret");
            // Key and secret come straight from the options; if the querier throws NoKeyException,
            // the exception is reported instead of true.
            XMXPayManager.init(key, secret);
            callback.done(true, null);
        } catch(Querier.NoKeyException e) {
            callback.done(null, e);
        }
    }

    @Override
    public void login(Querier q, Callback callback) {
        callback.done(true, null);
    }

    @Override
    public void purchase(Querier q, final Callback callback) {
        try {
            // The context is later cast to Activity to reach the UI thread, so a plain Context
            // fails with ClassCastException.
            final Context context = (Context) q.query("context");
            final String productId = (String) q.query("com.seltatro.item");
            // The amount is unboxed from Integer, so a null value throws NullPointerException
            // here.
            int amount = (Integer) q.query("com.seltatro.amount");
            String price = (String) q.query("com.seltatro.price");
            String name = (String) q.query("com.seltatro.product.name");
            String order = (String) q.query("com.seltatro.orderid");

            final PayInfo payInfo = new PayInfo();
            payInfo.setCustomData(new JSONObject());
            payInfo.setName(name);
            payInfo.setQuantity(amount);
            // The price arrives as a string, for example "6.00" becomes 6.0; a non-numeric string
            // throws NumberFormatException, which the catches below do not handle.
            payInfo.setPrice(Double.parseDouble(price));

            // The order ID travels in the custom data as {"order": order}, replacing the empty
            // object set above.
            JSONObject payload = new JSONObject();
            payload.put("order", order);
            payInfo.setCustomData(payload);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XMXPayManager.getInstance(context).pay(payInfo, new XMXPayManager.PayCallback() {
                        @Override
                        public void OnStatusCallback(int status, PayInfo payInfo) {
                            // Status 2 reports an error before any result is built.
                            if (status == 2) {
                                callback.done(null, new RuntimeException("order request error"));
                                return;
                            }
                            JSONObject result = new JSONObject();
                            try {
                                result.put("result", "done");
                                result.put("method", "shafa");
                                result.put("productId", productId);
                                // The order reported back is the one from the returned PayInfo's
                                // callback order ID, not the local order ID.
                                result.put("order", payInfo.getCallbackOrderID());
                                // Status mapping: 6 success, 4 failed, 5 and 8 canceled, 0
                                // timeout, 7 closed; status 1 returns without calling the
                                // callback, so the caller receives nothing for it, and any other
                                // value is reported as an error.
                                switch (status) {
                                    case 6:
                                        result.put("state", "success");
                                        break;
                                    case 4:
                                        result.put("state", "failed");
                                        break;
                                    case 8:
                                    case 5:
                                        result.put("state", "canceled");
                                        break;
                                    case 0:
                                        result.put("state", "timeout");
                                        break;
                                    case 1:
                                        return;
                                    case 7:
                                        result.put("state", "closed");
                                        break;
                                    default:
                                        callback.done(null, new RuntimeException("no status found"));
                                        return;
                                }
                                callback.done(result, null);
                            } catch (Exception e) {
                                callback.done(null, e);
                            }
                        }
                    });
                }
            });

        } catch(Querier.NoKeyException e) {
            callback.done(null, e);
        } catch(JSONException je) {
            callback.done(null, je);
        }
    }

    @Override
    public void logout(Querier q, Callback callback) {
        callback.done(true, null);
    }

    @Override
    public void event(String s, Querier q, Callback callback) {

    }

    @Override
    public boolean isLogined() {
        return true;
    }

    @Override
    public void showads(Querier optons, Callback callback) {
        callback.done(true, null);
    }

    @Override
    public boolean canPurchase() {
        return true;
    }
}
