/*
 * Shows the payment dialog and keeps the static list of payment plugins it offers. prepare must
 * run first: it adds the built-in plugin at index 0, then one plugin for each manifest meta-data
 * key with the payment prefix, and prepares each one with its list index. showPayment refuses when
 * the querier marks only third-party payment, otherwise it builds and shows PaymentDialogTV on the
 * Activity's UI thread, where cancel reports null/null.
 */
package com.seltatro.rtvsdk.rtvgame.payment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.ViewGroup;

import com.seltatro.rtvsdk.rtvgame.RTVGameApi;
import com.seltatro.rtvsdk.rtvgame.payment.wechat.PaymentPlugin;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import java.util.ArrayList;
import java.util.List;

public class RTVPayment {
    private static final String TAG = RTVPayment.class.getSimpleName();
    /**
     * Shared by the dialog and the chooser; a plugin's position here is its button index, and
     * prepare appends without clearing, so each call adds entries again.
     */
    static final List<RTVPaymentPlugin> PAYMENT_PLUGINS = new ArrayList<>();
    private final RTVGameApi gameApi;

    public RTVPayment(RTVGameApi gameApi) {
        this.gameApi = gameApi;
    }

    /**
     * 显示支付界面
     * @param querier  获取商品必要信息
     * @param callback
     */
    public void showPayment(final Querier querier, final Callback callback) {
        try {
            /**
             * 查询当前是否需要第三方验证
             */
            String only3rdauth = (String)querier.query("com.seltatro.only3rdauth");
            // Only the exact string "true" blocks; a missing key is ignored, but other query
            // failures are not caught here and leave the method.
            if("true".equals(only3rdauth)) {
                callback.done(null, new RuntimeException("only 3rd payment allowed"));
                return;
            }
        } catch (Querier.NoKeyException err) {
            // ignore
        }
        try {
            /**
             * 获取Context
             */
            final Context context = (Context)querier.query("context");
            /**
             * 在UI线程中运行
             */
            ((Activity)context).runOnUiThread(new Runnable() {
                /**
                 * 显示支付页面
                 */
                @Override
                public void run() {

                    PaymentDialogTV paymentDialog = new PaymentDialogTV(context, querier, callback, gameApi);

                    // Cancel ends with neither a result nor an error.
                    paymentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        /**
                         * Cancel回调
                         */
                        public void onCancel(DialogInterface dialogInterface) {
                            callback.done(null, null);
                        }
                    });
                    paymentDialog.show();
                }
            });
        } catch (Exception err) {
            callback.done(null, err);
        }
    }

    public static void prepare(final Querier querier, final Callback callback) {
        try {
            final Context context = (Context)querier.query("context");
            RTVPaymentPlugin wechatplugin = new PaymentPlugin();
            PAYMENT_PLUGINS.add(wechatplugin);

            // GET_META_DATA is needed for metaData to be filled; without any meta-data only the
            // built-in plugin is used.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info.metaData != null) {
                for(String key : info.metaData.keySet()) {
                    if (key.startsWith("com.seltatro.rtvsdk.rtvgame.payment")) {
                        String value = info.metaData.getString(key);
                        // The value must name a class with a public no-argument constructor that
                        // implements RTVPaymentPlugin.
                        RTVPaymentPlugin plugin = (RTVPaymentPlugin) Class.forName(value).newInstance();
                        PAYMENT_PLUGINS.add(plugin);
                    }
                }
            }

            // Each plugin gets its list index, which matches its button position in the chooser.
            for(int i = 0; i < PAYMENT_PLUGINS.size(); i++) {
                PAYMENT_PLUGINS.get(i).prepare(querier, callback, i);
            }
        } catch (Exception err) {
            // A failure is only logged; plugins added before it stay in the list, and prepare
            // never calls the callback itself.
            Log.d(TAG, "prepare failed");
        }
    }

    /**
     * 支付类型插件需要实现的接口，定制页面和动作
     */
    public interface RTVPaymentPlugin {
        int getButtonRes();
        void prepare(Querier querier, Callback callback, int index);
        ViewGroup replaceui(PaymentDialogTV dialog, Querier querier);
        void pay(PaymentDialogTV dialog, Querier querier);
    }
}
