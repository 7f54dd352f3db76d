/*
 * Opens the account dialog for a caller: the Context is taken from the querier under "context",
 * and the dialog is built and shown on that Activity's UI thread. A cancel reports null/null
 * through the callback, while a failed lookup or cast reports the exception.
 */
package com.seltatro.rtvsdk.rtvgame.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public final class RTVAccount {
    private static final String TAG = RTVAccount.class.getSimpleName();

    /**
     * 显示账户界面
     *
     * @param querier
     * @param callback
     */
    public void showAccount(final Querier querier, final Callback callback) {
        // Covers the context lookup and the Activity cast; anything thrown later inside the
        // Runnable runs on the UI thread and is not caught here.
        try {

            /**
             * 获取对应的context
             */
            final Context context = (Context)querier.query("context");
            /**
             * 界面操作放到UI线程中
             */
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /**
                     * 创建Dialog并选择合适的UI，初始化界面，
                     * 设置界面回调
                     * 显示界面
                     */
                    AccountDialogTV accountDialog = new AccountDialogTV(context, querier, callback);
                    // Cancel, from the back key or from outside, ends with neither result nor
                    // error, which the caller can tell apart from an exception.
                    accountDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            callback.done(null, null);
                        }
                    });
                    accountDialog.show();
                }
            });

        } catch (Exception e) {
            callback.done(null, e);
        }
    }
}
