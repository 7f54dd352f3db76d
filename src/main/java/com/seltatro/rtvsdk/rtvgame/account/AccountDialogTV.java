/*
 * Shows the full-screen account dialog: it fills a game info panel from the querier and the game
 * API, then swaps pages into the dialog_root container. One page is held in currentContent at a
 * time; every load first removes the old one, so back-key and number-key handling always act on
 * the visible page. The choose page and the mobile page call back into onLoadChoosePage,
 * onLoadMobile and done, and done dismisses before passing the result to the caller's callback.
 * Digit keys from both the main row and the numpad reach the mobile page through onKey.
 */
package com.seltatro.rtvsdk.rtvgame.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltatro.rtvsdk.rtvgame.R;
import com.seltatro.rtvsdk.rtvgame.RTVModuleImpl;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

/**
 * alertdialog显示
 */

class AccountDialogTV extends AlertDialog implements DialogInterface.OnKeyListener {
    private static final String TAG = AccountDialogTV.class.getSimpleName();
    /**
     * Page currently attached to dialog_root, or null when none is attached; onBackPressed and
     * onKey branch on its type.
     */
    private ViewGroup currentContent;
    private Context context;
    /**
     * gameId and channel are filled by updateInfo and handed to the mobile page, so they stay null
     * if updateInfo failed.
     */
    private String gameId;
    private String channel;
    private Querier querier;
    private Callback callback;

    AccountDialogTV(Context context, Querier querier, Callback callback) {
        // The full-screen style, together with the MATCH_PARENT window size set in onCreate, makes
        // the dialog cover the whole screen.
        super(context, R.style.DialogRealFullScreen);
        this.context = context;
        this.querier = querier;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams wmParams  = window.getAttributes();
        wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wmParams);

        setContentView(R.layout.dialog_account);
        // Runs after setContentView because it looks up the info views by id; before that,
        // findViewById would find nothing.
        updateInfo();
        setOnKeyListener(this);

        // The choose page opens with focus on the guest button.
        onLoadChoosePage(AccountAuthChooseUI.INDEX_GUEST);
    }

    /**
     * Detaches the current page so the next load never stacks two pages in the same container.
     */
    private void onUnloadPage() {
        if(currentContent != null) {
            ViewGroup rootView = (ViewGroup) findViewById(R.id.dialog_root);
            rootView.removeView(currentContent);
            currentContent = null;
        }
    }

    /**
     * index selects which choose-page button gets focus, so returning from a page can put focus
     * back on the button that opened it.
     */
    void onLoadChoosePage(int index) {
        onUnloadPage();
        ViewGroup rootView = (ViewGroup) findViewById(R.id.dialog_root);
        AccountAuthChooseUI ui = new AccountAuthChooseUI(context);
        ui.setup(this, index);
        rootView.addView(ui, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        currentContent = ui;
    }

    /**
     * Relies on gameId and channel already set by updateInfo in onCreate.
     */
    void onLoadMobile() {
        onUnloadPage();
        ViewGroup rootView = (ViewGroup) findViewById(R.id.dialog_root);
        AccountAuthMobileUI ui = new AccountAuthMobileUI(context);
        ui.setup(this, gameId, channel, callback);
        rootView.addView(ui, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        currentContent = ui;
    }

    /**
     * Any failed query or wrong value type skips the remaining fields and is reported through the
     * callback, but the dialog stays open.
     */
    void updateInfo() {
        try {
            gameId = (String)querier.query("com.seltatro.gameid");
            channel = (String)querier.query("com.seltatro.channel");
            Drawable icon = (Drawable) querier.query("com.seltatro.game.icon");
            String nameStr = (String) querier.query("com.seltatro.game.title");
            String incStr = (String) querier.query("com.seltatro.game.developer");
            String idStr = RTVModuleImpl.getInstance().getGameApi().getIdentifier();
            String createStr = RTVModuleImpl.getInstance().getGameApi().getCreateTime();
            String channelStr = (String) querier.query("com.seltatro.game.channel");
            String versionStr = (String) querier.query("com.seltatro.game.version");

            ((ImageView)findViewById(R.id.account_game_icon)).setImageDrawable(icon);
            ((TextView)findViewById(R.id.account_game_name)).setText(nameStr);
            ((TextView)findViewById(R.id.account_game_inc)).setText(incStr);
            ((TextView)findViewById(R.id.account_id_value)).setText(idStr);
            ((TextView)findViewById(R.id.account_create_value)).setText(createStr);
            ((TextView)findViewById(R.id.account_channel_value)).setText(channelStr);
            ((TextView)findViewById(R.id.account_version_value)).setText(versionStr);
        } catch (Exception e) {
            // Calls the callback directly rather than done, so the dialog is not dismissed here.
            callback.done(null, e);
        }
    }

    /**
     * On the mobile page, the page's onBack decides first. If it returns false, the choose page
     * loads with the mobile button focused. Any other page cancels, which fires the OnCancelListener set by the
     * caller.
     */
    @Override
    public void onBackPressed() {
        if(currentContent != null) {
            if (currentContent instanceof AccountAuthMobileUI) {
                if(!((AccountAuthMobileUI) currentContent).onBack()) {
                    onLoadChoosePage(AccountAuthChooseUI.INDEX_MOBILE);
                }
            } else {
                cancel();
            }
        } else {
            cancel();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Only the mobile page takes digits; on other pages every key falls through to the default
        // handling.
        if(currentContent != null && currentContent instanceof AccountAuthMobileUI) {
            int num = -1;
            // Digits are read on key release only, so one press gives one digit; for example
            // KEYCODE_7 minus KEYCODE_0 gives 7, and NUMPAD_7 maps the same way.
            if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if(keyEvent.getKeyCode() >= KeyEvent.KEYCODE_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_9) {
                    num = keyEvent.getKeyCode() - KeyEvent.KEYCODE_0;
                }
                if(keyEvent.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9) {
                    num = keyEvent.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0;

                }
            }

            // Returning true consumes the digit; key-down events and non-digit keys keep num at -1
            // and return false.
            if(num != -1) {
                ((AccountAuthMobileUI)currentContent).onPressNum(num);
                return true;
            }
        }
        return false;
    }

    /**
     * Dismiss does not fire the OnCancelListener, so the caller gets exactly this result and not
     * an extra null/null one.
     */
    void done(Object ret, Exception e) {
        dismiss();
        callback.done(ret, e);
    }

    /**
     * Posts to the UI thread through an Activity cast, so context must be an Activity.
     */
    private void showToast(final String toast) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
        });
    }
}
