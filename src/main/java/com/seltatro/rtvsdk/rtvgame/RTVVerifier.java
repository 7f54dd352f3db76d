/*
 * Confirms a payment order by asking the game API for its status and checking the answer against
 * values the Querier supplies. verify sends one request. If the answer is not yet a matching
 * finished order, one of two things happens. With progress display on, it shows a spinner dialog
 * that polls for up to three minutes. With it off, it retries every five seconds until stop clears
 * the flag. Both paths share the handler created on the UI thread and report through the caller's
 * Callback. That callback gets the order object only after a response passes _orderVerify;
 * otherwise it gets an exception.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class RTVVerifier {

    private final String TAG = RTVVerifier.class.getSimpleName();

    private final RTVGameApi gameApi;
    private final boolean showProgress;

    /**
     * Without a progress dialog the verifier works in background mode, so the retry flag starts
     * set; with one, the flag stays false and only the dialog polls.
     */
    public RTVVerifier(RTVGameApi gameApi, boolean showProgress) {
        this.gameApi = gameApi;
        this.showProgress = showProgress;
        if (!showProgress)
            backgroundVerify = true;
    }

    public void verify(final Querier querier, final Callback callback) {
        _orderOnce(querier, new Callback() {
            @Override
            public <T> void done(T ret, Exception e) {
                // On success _orderVerify has already delivered the order to the callback, so
                // nothing else is done. A failed request or a text answer is not verified yet.
                if (ret instanceof JSONObject && _orderVerify((JSONObject) ret, querier, callback)) return;
                try {
                    // A missing context key is reported to the callback below instead of
                    // scheduling anything.
                    final Activity context = (Activity) querier.query("context");
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Handler is built here on the UI thread so later postDelayed
                            // calls, including those in _handleVerifying, run on that thread; a
                            // new one is made on each failed attempt.
                            handler = new Handler();
                            if (showProgress)
                                _orderVerifyingDialog(querier, callback);
                            else if (backgroundVerify)
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each retry restarts the whole flow, so background
                                        // polling repeats every five seconds with no time limit of
                                        // its own until stop is called or an order verifies.
                                        verify(querier, callback);
                                    }
                                }, 5000);
                        }
                    });
                } catch (Querier.NoKeyException e1) {
                    callback.done(null, e1);
                }
            }
        });
    }

    /**
     * Set by verify before any dialog polling starts; _handleVerifying posts through it and
     * depends on it being non-null.
     */
    private Handler handler = null;
    /**
     * Read only in the background path; clearing it keeps the next failed attempt from scheduling
     * another, though a retry already posted still runs once.
     */
    private boolean backgroundVerify;

    public void stop() {
        backgroundVerify = false;
    }

    /**
     * Sends one game/order request with the order id under the key order; the raw response or
     * error goes straight to callback, and a missing game id or order id key is reported there
     * instead.
     */
    private void _orderOnce(Querier querier, Callback callback) {
        try {
            String gameId = (String) querier.query("com.seltatro.gameid");
            Map<String, String> params = new HashMap<String, String>();
            params.put("order", querier.query("com.seltatro.orderid").toString());
            gameApi.game(gameId, "game/order", params, callback);
        } catch (Querier.NoKeyException e) {
            callback.done(null, e);
        }
    }

    private void _orderVerifyingDialog(Querier querier, Callback callback) {
        try {
            final Activity context = (Activity) querier.query("context");
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("正在验证支付结果");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling only shows a toast telling the player to come back later; the callback is
            // not called here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(context, "暂时无法验证支付结果, 若支付成功, 稍后重新进入即可", Toast.LENGTH_LONG).show();
                }
            });
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Polling starts only once the dialog is visible, with a budget of 180000 ms.
                    _handleVerifying(3 * 60 * 1000, querier, callback, context, progressDialog);
                }
            });
            progressDialog.show();
        } catch (Querier.NoKeyException ne) {
            callback.done(null, ne);
        }
    }

    /**
     * Each step waits, sends one request and, on failure, recurses with lefttime reduced by the
     * wait just used, so request time is not counted. Waits grow as the budget shrinks: from
     * 180000 the 3 s step runs 21 times down to 117000, the 12 s step runs down to 57000, then 36
     * s steps reach 21000 and -15000, where the timeout fires.
     */
    private void _handleVerifying(final int lefttime, final Querier querier, final Callback callback, final Activity context, final ProgressDialog progressDialog) {
        if (lefttime <= 0) {
            dismissDialog(context, progressDialog, "暂时无法验证支付结果");
            // On timeout the caller gets an exception, not an order.
            callback.done(null, new RuntimeException("payment check timeout"));
            return;
        }
        int next = 3 * 1000;
        if (lefttime < 60 * 1000)
            next = 3 * 12 * 1000;
        else if (lefttime < 2 * 60 * 1000)
            next = 3 * 4 * 1000;

        final int nexttime = next;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _orderOnce(querier, new Callback() {
                    @Override
                    public <T> void done(T ret, Exception e) {
                        if (ret instanceof JSONObject && _orderVerify((JSONObject) ret, querier, callback))
                            dismissDialog(context, progressDialog, "支付成功");
                        else
                            _handleVerifying(lefttime - nexttime, querier, callback, context, progressDialog);
                    }
                });
            }
        }, next);
    }

    /**
     * Posts to the UI thread so it works whichever thread the request callback runs on.
     */
    private void dismissDialog(final Activity ctx, final ProgressDialog dialog, final String msg) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns true only when the response result is done, the order matches the expected payment,
     * and its state is done, subscribe or unsubscribe; in that case the order has already been
     * passed to callback. Any exception, such as a missing order object or query key, counts as
     * not verified, so polling continues.
     */
    private boolean _orderVerify(JSONObject ret, Querier querier, Callback callback) {
        if (!"done".equals(ret.optString("result")))
            return false;

        try {
            JSONObject order = _verifyOrderResult(querier, ret.optJSONObject("order"));
            if (order == null)
                return false;
            String state = order.optString("state");
            // 包月与点播
            if ("done".equals(state) || "subscribe".equals(state) || "unsubscribe".equals(state)) {
                callback.done(order, null);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private JSONObject _verifyOrderResult(Querier querier, JSONObject order) throws Exception {
        // Compares the response's method and item with the expected channel and item as strings;
        // the amount is also compared unless renew is true.
        String method = querier.query("com.seltatro.channel").toString();
        String item = querier.query("com.seltatro.item").toString();

        String rmethod = order.optString("method");
        String ritem = order.optString("item");
        // 包月: 不校验金额
        Boolean renew = (Boolean)querier.query("com.seltatro.renew");
        if (renew != null && renew) {
            if (!method.equals(rmethod) || !item.equals(ritem))
                return null;
            return order;
        }
        else {
            String amount = querier.query("com.seltatro.amount").toString();
            String ramount = order.optString("amount");
            // Amounts are compared as text, so 6 and 6.00 do not match.
            if (!method.equals(rmethod) || !item.equals(ritem) || !amount.equals(ramount))
                return null;
            return order;
        }

    }
}
