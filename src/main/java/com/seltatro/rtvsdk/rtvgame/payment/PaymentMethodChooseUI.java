/*
 * Builds the payment method chooser: one focusable square button per entry in
 * RTVPayment.PAYMENT_PLUGINS, laid out by absolute margins on a RelativeLayout. Button order and
 * index match the plugin list, so an index from PaymentDialogTV focuses the matching plugin's
 * button. Clicking a button hands that plugin to the dialog's onLoadPayment.
 */
package com.seltatro.rtvsdk.rtvgame.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltatro.rtvsdk.rtvgame.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式选择UI
 */

public class PaymentMethodChooseUI extends RelativeLayout{
    private static final String TAG = PaymentMethodChooseUI.class.getSimpleName();
    /**
     * Buttons in plugin-list order, so a position here is also the plugin's index.
     */
    private List<ImageView> buttons;
    private PaymentDialogTV dialog;

    public PaymentMethodChooseUI(Context context) {
        super(context);
        init(context);
    }

    public PaymentMethodChooseUI(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the chooser background into this view before the buttons are added on top.
        inflater.inflate(R.layout.dialog_payment_choose, this);
        buttons = new ArrayList<>();
        int cnt = RTVPayment.PAYMENT_PLUGINS.size();
        for(int i = 0; i < cnt; i++) {
            createButton(context, RTVPayment.PAYMENT_PLUGINS.get(i), i, cnt);
        }
    }

    /**
     * Computes margins from index and total; for example with total 2, index 1 gets left dp_530
     * and top dp_150.
     */
    private void createButton(Context context, final RTVPayment.RTVPaymentPlugin plugin, int index, int total) {
        ImageView imageView = new ImageView(context);
        imageView.setFocusable(true);
        imageView.setBackgroundResource(plugin.getButtonRes());
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.onLoadPayment(plugin);
            }
        });
        int left = 0;
        int top = 0;
        // Up to three buttons sit on one row at dp_150; one or two get fixed centred lefts here,
        // and three take their lefts from the column rule below.
        if(total <= 3) {
            top  = context.getResources().getDimensionPixelSize(R.dimen.dp_150);
            if(total == 1) {
                left = context.getResources().getDimensionPixelSize(R.dimen.dp_438);
            } else if(total == 2) {
                if(index == 0) {
                    left = context.getResources().getDimensionPixelOffset(R.dimen.dp_347);
                } else {
                    left = context.getResources().getDimensionPixelOffset(R.dimen.dp_530);
                }
            }
        }else {
            // With more than three, indexes 0 to 2 use the dp_130 row and every index from 3 up
            // uses the dp_260 row.
            if(index < 3) {
                top  = context.getResources().getDimensionPixelSize(R.dimen.dp_130);
            } else {
                top = context.getResources().getDimensionPixelSize(R.dimen.dp_260);
            }
        }

        // From three buttons up, the column comes from index % 3; for example index 4 gets left
        // dp_449 on the dp_260 row.
        if(total >=3) {
            if(index % 3 == 0) {
                left = context.getResources().getDimensionPixelOffset(R.dimen.dp_318);
            } else if(index % 3 == 1) {
                left = context.getResources().getDimensionPixelOffset(R.dimen.dp_449);
            } else if(index % 3 == 2) {
                left = context.getResources().getDimensionPixelOffset(R.dimen.dp_580);
            }
        }

        // Each button is a dp_110 square whose position comes only from the left and top margins.
        LayoutParams layout = new LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.dp_110), context.getResources().getDimensionPixelSize(R.dimen.dp_110));
        layout.setMargins(left, top, 0, 0);
        addView(imageView, layout);
        buttons.add(imageView);
    }

    /**
     * Must run before any click, since the click handler calls through dialog; index must be below
     * the number of plugins or get throws.
     */
    void setup(PaymentDialogTV dialog, int index) {
        this.dialog = dialog;
        buttons.get(index).requestFocus();
    }
}
