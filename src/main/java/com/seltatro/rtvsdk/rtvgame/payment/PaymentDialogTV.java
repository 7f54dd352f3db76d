/*
 * Shows the full-screen payment dialog: it shows price, item and order id, then either opens the
 * one payment plugin directly or shows a chooser of all plugins from RTVPayment.PAYMENT_PLUGINS. A
 * plugin either supplies its own page, which is put into dialog_root, or pays at once. Plugins
 * report their outcome through done3rd, which maps the JSON state to a verifier run or to a
 * resource error. Every path that ends the flow goes through done, cancel or the verifier's use of
 * the same callback.
 */
package com.seltatro.rtvsdk.rtvgame.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.seltatro.rtvsdk.rtvgame.R;
import com.seltatro.rtvsdk.rtvgame.RTVGameApi;
import com.seltatro.rtvsdk.rtvgame.RTVVerifier;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;
import com.seltatro.rtvsdk.util.ResException;

import org.json.JSONObject;

/**
 * alertDialog显示
 */
public class PaymentDialogTV extends AlertDialog {
    /**
     * The page shown in dialog_root, either the chooser or a plugin page; null before the first
     * load.
     */
    private ViewGroup currentContent;
    private Context context;
    private Querier querier;
    private Callback callback;
    /**
     * Passed only to RTVVerifier after a successful third-party payment.
     */
    private RTVGameApi gameApi;

    PaymentDialogTV(Context context, Querier querier, Callback callback, RTVGameApi gameApi) {
        super(context, R.style.DialogRealFullScreen);
        this.context = context;
        this.querier = querier;
        this.callback = callback;
        this.gameApi = gameApi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams wmParams  = window.getAttributes();
        wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wmParams);

        setContentView(R.layout.dialog_payment);
        // An order that can't be shown ends the dialog, and no page is loaded for it.
        if (!updateInfo()) {
            return;
        }

        // With exactly one plugin the chooser is skipped, so index 0 is that plugin.
        if(RTVPayment.PAYMENT_PLUGINS.size() == 1) {
            onLoadPayment(RTVPayment.PAYMENT_PLUGINS.get(0));
        } else {
            onLoadChoosePage(0);
        }
    }

    private void onUnloadPage() {
        if(currentContent != null) {
            ViewGroup rootView = (ViewGroup) findViewById(R.id.dialog_root);
            rootView.removeView(currentContent);
            currentContent = null;
        }
    }

    /**
     * Also used as the back target from plugin pages; the single-plugin check keeps a one-button
     * chooser from ever appearing.
     */
    public void onLoadChoosePage(int index) {
        if (RTVPayment.PAYMENT_PLUGINS.size() == 1) {
            onLoadPayment(RTVPayment.PAYMENT_PLUGINS.get(0));
        }else {
            onUnloadPage();
            ViewGroup rootView = (ViewGroup) findViewById(R.id.dialog_root);
            PaymentMethodChooseUI ui = new PaymentMethodChooseUI(context);
            ui.setup(this, index);
            rootView.addView(ui, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            currentContent = ui;
        }
    }

    /**
     * The plugin builds the page first; only a non-null page replaces the current one, and with
     * null the current page stays while pay runs.
     */
    void onLoadPayment(final RTVPayment.RTVPaymentPlugin plugin) {
        ViewGroup ui = plugin.replaceui(this, querier);
        if(ui != null) {
            onUnloadPage();
            ViewGroup rootView = (ViewGroup) findViewById(R.id.dialog_root);
            rootView.addView(ui, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            currentContent = ui;
        } else {
            plugin.pay(this, querier);
        }
    }

    boolean updateInfo() {
        try {
            // The price arrives as an Integer in hundredths; for example 650 becomes 650 / 100F =
            // 6.5 and shows as "6.5", while 1000 shows as "10.0".
            String priceStr = "" + (((Integer)querier.query("com.seltatro.product.price")) / 100F);
            String itemStr = (String)querier.query("com.seltatro.product.name");
            String orderStr = (String)querier.query("com.seltatro.orderid");

            ((TextView)findViewById(R.id.pay_price_value)).setText(priceStr);
            ((TextView)findViewById(R.id.pay_item_value)).setText(itemStr);
            ((TextView)findViewById(R.id.pay_order_value)).setText(orderStr);
            return true;
        } catch (final Exception e) {
            // Reported once the dialog shows, as dismiss does nothing while onCreate runs.
            showToast("无法更新订单信息");
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    done(null, e);
                }
            });
            // false tells onCreate to stop before loading any page.
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // With one plugin there is no chooser to return to, so back always cancels.
        if(RTVPayment.PAYMENT_PLUGINS.size() == 1) {
            cancel();
        } else if(currentContent != null) {
            if (currentContent instanceof BackableInterface) {
                // The page returns the chooser index to focus, then the chooser replaces it.
                int backIdx = ((BackableInterface) currentContent).onBack();
                onLoadChoosePage(backIdx);
            } else {
                cancel();
            }
        } else {
            cancel();
        }
    }

    /**
     * Dismiss comes before the callback, and since dismiss does not fire the OnCancelListener, the
     * caller sees one result only.
     */
    public void done(Object ret, Exception e) {
        dismiss();
        callback.done(ret, e);
    }

    /**
     * ret must be a JSONObject; its "state" string picks the outcome, and optString gives "" when
     * the key is absent, which falls through to the unknown error.
     */
    public void done3rd(Object ret, Exception e) {
        if(ret != null) {
            String state = ((JSONObject)ret).optString("state");
            if("success".equals(state)) {
                // Stays false when the query throws; a null from the query is caught by the null
                // check below.
                Boolean renew = false;
                try {
                    renew = (Boolean)querier.query("com.seltatro.renew");
                } catch (Exception err) {
                    // ignore
                }
                // A renew order builds the verifier with false, any other order with true; the
                // verifier gets the caller's callback directly instead of going through done.
                if(renew != null && renew) {
                    new RTVVerifier(gameApi, false).verify(querier, callback);
                } else {
                    new RTVVerifier(gameApi, true).verify(querier, callback);
                }
            }else if("canceled".equals(state)) {
                done(null, new ResException(R.string.err_purchase_cancelled));
            } else if ("failed".equals(state)) {
                done(null, new ResException(R.string.err_purchase_failed));
            } else if ("timeout".equals(state)) {
                done(null, new ResException(R.string.err_purchase_timeout));
            } else if ("closed".equals(state)) {
                done(null, new ResException(R.string.err_purchase_closed));
            } else if ("processing".equals(state)) {
                done(null, new ResException(R.string.err_purchase_processing));
            } else {
                done(null, new ResException(R.string.err_purchase_unknown));
            }
        } else {
            // With no result, the plugin's exception, which may itself be null, goes to the
            // caller.
            done(null, e);
        }
    }

    public void showToast(final String toast) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Implemented by plugin pages that want back handling; onBack returns the chooser button index
     * to focus after leaving.
     */
    public interface BackableInterface {
        int onBack();
    }
}
