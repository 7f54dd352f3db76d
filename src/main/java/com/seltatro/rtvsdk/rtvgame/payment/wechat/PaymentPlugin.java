/*
 * Plugs the WeChat QR page into the payment dialog: prepare only records the plugin's index,
 * replaceui builds the page and sets it up with that index, and pay does nothing, leaving the
 * page's verifier to report the outcome. prepare must run before replaceui for the index to be
 * right.
 */
package com.seltatro.rtvsdk.rtvgame.payment.wechat;

import android.view.ViewGroup;

import com.seltatro.rtvsdk.rtvgame.R;
import com.seltatro.rtvsdk.rtvgame.payment.PaymentDialogTV;
import com.seltatro.rtvsdk.rtvgame.payment.RTVPayment;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public class PaymentPlugin implements RTVPayment.RTVPaymentPlugin {

    private int pluginIndex = 0;
    @Override
    public void prepare(Querier options, Callback callback, int index) {
        pluginIndex = index;
    }

    @Override
    public ViewGroup replaceui(PaymentDialogTV dialog, Querier q) {
        PaymentMethodWechatUI ui = new PaymentMethodWechatUI(dialog.getContext());
        ui.setup(dialog, q, pluginIndex);
        return ui;
    }

    @Override
    public void pay(PaymentDialogTV dialog, Querier q) {
        // do nothing.
    }

    @Override
    public int getButtonRes() {
        return R.drawable.dialog_account_wechat_btn;
    }
}
