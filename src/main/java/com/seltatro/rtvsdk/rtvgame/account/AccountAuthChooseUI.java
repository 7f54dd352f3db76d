/*
 * Inflates the account choice layout into this view and wires its guest and mobile buttons to the
 * owning AccountDialogTV. setup must run before clicks arrive, since both listeners use the dialog
 * it stores. setup also decides which button is usable and which is focused.
 */
package com.seltatro.rtvsdk.rtvgame.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.seltatro.rtvsdk.rtvgame.R;
import com.seltatro.rtvsdk.rtvgame.RTVModuleImpl;

public class AccountAuthChooseUI extends RelativeLayout {

    private static final String TAG = AccountAuthChooseUI.class.getSimpleName();

    public AccountAuthChooseUI(Context context) {
        super(context);
        init(context);
    }

    public AccountAuthChooseUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_account_choose, this);
        findViewById(R.id.account_guest_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guest login finishes the dialog immediately with the game API's identifier and
                // no error.
                dialog.done(RTVModuleImpl.getInstance().getGameApi().getIdentifier(), null);
            }
        });
        findViewById(R.id.account_mobile_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.onLoadMobile();
            }
        });
    }

    private AccountDialogTV dialog;
    private boolean visitor;

    /**
     * index picks the button to focus. For non-visitors the guest button is disabled and a
     * requested index 0 becomes 1, so focus lands on the mobile button; values other than 0 and 1
     * focus nothing.
     */
    void setup(AccountDialogTV dialog, int index) {
        this.dialog = dialog;

        this.visitor = RTVModuleImpl.getInstance().getGameApi().isVisitor();
        if (visitor) {
            View btn = findViewById(R.id.account_guest_btn);
            btn.setEnabled(true);
            btn.setFocusable(true);
            findViewById(R.id.account_tips).setVisibility(VISIBLE);
        } else {
            View btn = findViewById(R.id.account_guest_btn);
            btn.setEnabled(false);
            btn.setFocusable(false);
            findViewById(R.id.account_tips).setVisibility(GONE);

            if (index == INDEX_GUEST)
                index ++;
        }

        switch (index) {
        case INDEX_GUEST:
            findViewById(R.id.account_guest_btn).requestFocus();
            break;
        case INDEX_MOBILE:
            findViewById(R.id.account_mobile_btn).requestFocus();
            break;
        }
    }

    /**
     * Focus positions accepted by setup.
     */
    public static final int INDEX_GUEST = 0;
    public static final int INDEX_MOBILE = 1;
}
