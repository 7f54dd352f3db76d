/*
 * Shows a WeChat payment page inside the payment dialog: it inflates a layout, renders the payment
 * string from the querier as a QR code image, and starts an RTVVerifier whose result is posted to
 * the UI thread and passed to the dialog's done method. setup must be called after construction,
 * and onBack then stops that verifier and returns the stored index. A missing payment string, or
 * any exception while reading it, sends the dialog back to its chooser page with a toast.
 * createQRCode is a standalone helper that draws the code into a white-bordered bitmap.
 */
package com.seltatro.rtvsdk.rtvgame.payment.wechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltatro.rtvsdk.rtvgame.R;
import com.seltatro.rtvsdk.rtvgame.RTVModuleImpl;
import com.seltatro.rtvsdk.rtvgame.RTVVerifier;
import com.seltatro.rtvsdk.rtvgame.payment.PaymentDialogTV;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class PaymentMethodWechatUI extends RelativeLayout implements PaymentDialogTV.BackableInterface {
    private static final String TAG = PaymentMethodWechatUI.class.getSimpleName();
    /**
     * Host dialog, set in setup and used both to report the verifier result and to return to the
     * chooser page.
     */
    private PaymentDialogTV dialog;
    /**
     * Created only when a payment string is present; onBack calls stop on it.
     */
    private RTVVerifier verifier;
    /**
     * Index handed in by the plugin, passed back to the dialog by onBack and backToChoose.
     */
    private int dialogIndex;

    public PaymentMethodWechatUI(Context context) {
        super(context);
        init(context);
    }

    public PaymentMethodWechatUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 开启微信支付页面
     *
     * @param context 上下文
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_payment_wechat, this);
    }

    /**
     * 页面显示后的数据填充，验证器
     *
     * @param dialog 支付弹窗UI
     * @param q      查询器
     * @param i      下标
     */
    void setup(PaymentDialogTV dialog, Querier q, int i) {
        this.dialog = dialog;
        dialogIndex = i;
        try {
            // The context must be an Activity because the verifier callback uses it to get back
            // onto the UI thread; a missing key or wrong type lands in the catch below, which
            // shows the same toast as a null value.
            final Activity context = (Activity) q.query("context");
            final String value = (String) q.query("com.seltatro.pay.weixin");
            if (value == null) {
                dialog.showToast("微信支付码生成错误");
                backToChoose();
            } else {
                ImageView imagehoder = (ImageView) findViewById(R.id.pay_qcode_image);
                // The bitmap is 320 by 320 with a 20-pixel white border, so the code itself fills
                // the central 280 by 280.
                imagehoder.setImageBitmap(createQRCode(value, 320, 320, 20));
                verifier = new RTVVerifier(RTVModuleImpl.getInstance().getGameApi(), false);
                verifier.verify(q, new Callback() {
                    public <T> void done(T ret, Exception e) {
                        // The verifier result is posted to the UI thread before the dialog is
                        // touched, and both branches pass the result and exception straight to
                        // dialog.done.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret != null) {
                                    dialog.done(ret, e);
                                } else {
                                    dialog.done(null, e);
                                }

                            }
                        });

                    }
                });
            }
        } catch (Exception e) {
            dialog.showToast("微信支付码生成错误");
            backToChoose();
        }
    }


    public int onBack() {
        verifier.stop();
        return dialogIndex;
    }

    void backToChoose() {
        // Returns the dialog to the method-choosing page, using the index this page was set up
        // with.
        dialog.onLoadChoosePage(dialogIndex);
    }

    static Bitmap createQRCode(String value, int width, int height, int padding) {
        Bitmap image = null;
        // An empty or null value yields a null bitmap without calling the writer.
        if (TextUtils.isEmpty(value)) {
            return image;
        }
        try {
            Log.i(TAG, "create qrcode with width:" + width + " height:" + height + " border:" + padding);
            Hashtable<EncodeHintType, Integer> hints = new Hashtable<EncodeHintType, Integer>();
            // Margin 0 removes the writer's own quiet zone, so padding is the only border.
            hints.put(EncodeHintType.MARGIN, 0);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix m = writer.encode(value, BarcodeFormat.QR_CODE, width - padding * 2,
                    height - padding * 2, hints);
            // Row-major ARGB buffer, indexed y * width + x: 320 * 320 = 102400 entries.
            int[] pixelarray = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels outside the padded area stay white. Inside, matrix coordinates are
                    // shifted back by padding.
                    if (x >= padding && y >= padding && x < width - padding && y < height - padding) {
                        // Example with size 320 and padding 20: pixel (20, 20) reads matrix cell
                        // (0, 0), pixel (299, 299) reads cell (279, 279), and pixel 300 and beyond
                        // is border.
                        if (m.get(x - padding, y - padding)) {
                            pixelarray[y * width + x] = Color.BLACK;
                        } else {
                            pixelarray[y * width + x] = Color.WHITE;
                        }
                    } else {
                        pixelarray[y * width + x] = Color.WHITE;
                    }
                }
            }
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.setPixels(pixelarray, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            // On an encoding failure the error is logged and null is returned, as with empty
            // input.
            Log.e(TAG, "qrcode create failed", e);
        }
        return image;
    }
}
