/*
 * Drives the SDK's account dialog under Robolectric. Each test starts the local GameServer,
 * launches the game and finishes a visitor login through Native, then opens the dialog with
 * RTVSDK.register and clicks through it by visible text or view id. Every RTVLoginCallback outcome
 * is appended to the shared results list as a string, so the assertions compare that list's text.
 * ServerSide reads the SMS code the server issued for a number, or gives a number to another
 * holder to bring up the conflict screens. The helpers must run in order: register, then
 * sendNumber, then sendCode.
 */
package com.welrodex.walkingdead8848;

import static com.welrodex.walkingdead8848.Game.await;
import static com.welrodex.walkingdead8848.Game.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.seltatro.rtvsdk.api.RTVLoginCallback;
import com.seltatro.rtvsdk.api.RTVSDK;
import com.seltatro.rtvsdk.rtvgame.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.GameServer;
import standin.ServerSide;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Outcomes in arrival order, such as "success 138****8001", "cancel" or "failed " plus the
     * throwable. The list survives repeated register and open calls within one test.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Set by the latest register call; ServerSide reads codes from it and assigns holders on it.
     */
    private GameServer server;

    /**
     * Precondition for every dialog: the visitor login must reach STATE_VISITOR before the dialog
     * opens, or the assertion fails the test here.
     */
    private Dialog register() throws Exception {
        server = GameServer.start(true);
        Game.launch(true);
        Native.callSDKLogin();
        assertTrue(await(() -> Native.getSDKLoginState() == Native.STATE_VISITOR));
        return open();
    }

    /**
     * Opens the dialog without a new login, so a second call sees the account that the first one
     * bound.
     */
    private Dialog open() {
        RTVSDK.register(BaseActivity.getInstance(), new RTVLoginCallback() {
            @Override
            public void loginSuccess(boolean visitor, String uuid, String identifier, String createtime, JSONObject json) {
                results.add("success " + identifier);
            }

            @Override
            public void loginCancel() {
                results.add("cancel");
            }

            @Override
            public void loginFailed(Throwable throwable) {
                results.add("failed " + throwable);
            }
        });
        // Waits for the latest dialog to be showing, so the register dialog is returned rather
        // than an older one.
        return Game.dialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Sends a mobile number through the keypad and the remote's digit keys, and waits for code entry. */
    private void sendNumber(Dialog dialog, String mobile) {
        click(dialog, "手机号登录 / 绑定");
        Game.idle(50);
        // Needs at least 11 characters. The first ten go through the on-screen keypad. A stray "9"
        // is then typed and deleted, and the eleventh digit arrives as a remote key event, for
        // example '1' becomes KEYCODE_0 + 1.
        for (char digit : mobile.substring(0, 10).toCharArray()) {
            click(dialog, String.valueOf(digit));
        }
        click(dialog, "9", "删除");
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + mobile.charAt(10) - '0'));
        // The keypad, the delete key and the key event together must leave exactly the given
        // number.
        assertEquals(mobile, text(dialog, R.id.account_value));
        click(dialog, "确定");
        // Once the key label starts with "验", the dialog has moved on to code entry.
        assertTrue(await(() -> text(dialog, R.id.account_key).startsWith("验")));
    }

    /**
     * Types the code on the keypad and confirms. The caller checks the outcome.
     */
    private void sendCode(Dialog dialog, String code) {
        for (char digit : code.toCharArray()) {
            click(dialog, String.valueOf(digit));
        }
        click(dialog, "确定");
    }

    @Test
    public void mobileSignInGivesTheBoundIdentifier() throws Exception {
        Dialog dialog = register();
        // A fresh visitor sees a focusable guest button, the tips and its own display id.
        assertTrue(dialog.findViewById(R.id.account_guest_btn).isFocusable());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.account_tips).getVisibility());
        assertEquals(RTVSDK.getDisplayId(), text(dialog, R.id.account_id_value));

        sendNumber(dialog, "13800138001");
        // The server's code for this number is used, so the sign-in succeeds.
        sendCode(dialog, ServerSide.smsCode(server, "13800138001"));
        assertTrue(await(() -> "登陆成功，点击确认返回游戏".equals(text(dialog, R.id.account_exchange))));
        click(dialog, "确定");
        // The reported identifier is the masked number: 13800138001 becomes 138****8001.
        assertEquals("[success 138****8001]", results.toString());

        // After binding, a reopened dialog disables the guest button and starts with focus on the
        // mobile button.
        Dialog bound = open();
        Game.idle(50);
        assertFalse(bound.findViewById(R.id.account_guest_btn).isEnabled());
        assertTrue(bound.findViewById(R.id.account_mobile_btn).isFocused());
    }

    @Test
    public void guestKeepsTheAccountAndBackCancels() throws Exception {
        Dialog dialog = register();
        // Continuing as guest must report this display id as the identifier.
        String visitor = RTVSDK.getDisplayId();
        click(dialog, "继续使用游客账号");
        Game.idle(100);
        // A second login and dialog. Pressing back there must report cancel.
        dialog = register();
        dialog.onBackPressed();
        Game.idle(100);
        // Only the last two outcomes are compared: the guest success, then the cancel.
        assertEquals("[success " + visitor + ", cancel]", results.subList(results.size() - 2, results.size()).toString());
    }

    @Test
    public void wrongCodeFailsAndBackReturnsToNumberEntry() throws Exception {
        Dialog dialog = register();
        sendNumber(dialog, "13800138002");
        // Back from code entry returns to number entry.
        dialog.onBackPressed();
        Game.idle(50);
        assertEquals("手机号码：", text(dialog, R.id.account_key));
        for (char digit : "13800138002".toCharArray()) {
            click(dialog, String.valueOf(digit));
        }
        click(dialog, "确定");
        Game.idle(100);
        // Sending the same number again at once is refused with a "retry after N seconds" toast,
        // matched with \d+.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("请在\\d+秒后重试"));

        // A new dialog and a different number avoid that wait.
        dialog = register();
        sendNumber(dialog, "13800138003");
        // Picks a code that cannot be the issued one: "1111" if the server's code is "0000",
        // otherwise "0000".
        sendCode(dialog, "0000".equals(ServerSide.smsCode(server, "13800138003")) ? "1111" : "0000");
        // The lambda below needs an effectively final variable, and dialog was reassigned above.
        Dialog shown = dialog;
        assertTrue(await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("登陆失败，点击确认返回游戏", text(shown, R.id.account_exchange));
    }

    /** As a visitor, signs in with a number that another account holds, and waits for the choice. */
    private Dialog visitorConflict(String holder, String mobile) throws Exception {
        Dialog dialog = register();
        // The number is given to another holder first, so the visitor's sign-in ends in the
        // conflict layout.
        ServerSide.holder(server, holder, mobile);
        sendNumber(dialog, mobile);
        sendCode(dialog, ServerSide.smsCode(server, mobile));
        assertTrue(await(() -> dialog.findViewById(R.id.account_exchange_conflict_lay).getVisibility() == View.VISIBLE));
        return dialog;
    }

    @Test
    public void conflictForceBindsAVisitorAndSwitchesABoundAccount() throws Exception {
        Dialog dialog = visitorConflict("holder-1", "13800138004");
        // Force-binding from the conflict binds the number to this visitor, which then reports the
        // masked number.
        dialog.findViewById(R.id.account_exchange_conflict_bind).performClick();
        assertTrue(await(() -> "登陆成功，点击确认返回游戏".equals(text(dialog, R.id.account_exchange))));
        click(dialog, "确定");
        assertEquals("[success 138****8004]", results.toString());

        // Now bound, this account meets a second held number. That shows the plain exchange
        // layout, while the conflict layout stays INVISIBLE.
        Dialog bound = open();
        ServerSide.holder(server, "holder-2", "13800138005");
        sendNumber(bound, "13800138005");
        sendCode(bound, ServerSide.smsCode(server, "13800138005"));
        assertTrue(await(() -> bound.findViewById(R.id.account_exchange_lay).getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, bound.findViewById(R.id.account_exchange_conflict_lay).getVisibility());
        bound.findViewById(R.id.account_exchange_ok).performClick();
        assertTrue(await(() -> "登陆成功，点击确认返回游戏".equals(text(bound, R.id.account_exchange))));
        click(bound, "确定");
        // Accepting the exchange switches to the held account, so the second outcome carries the
        // identifier the server gives for it.
        assertEquals("success HOLDER", results.get(1));
    }

    @Test
    public void aFailedForceBindShowsTheResult() throws Exception {
        Dialog dialog = visitorConflict("holder-3", "13800138006");
        // With the server stopped, the force-bind request fails. The dialog must hide the progress
        // layout and show the failure text.
        GameServer.stop();
        dialog.findViewById(R.id.account_exchange_conflict_bind).performClick();
        assertTrue(await(() -> dialog.findViewById(R.id.account_result_lay).getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.account_progress_lay).getVisibility());
        assertEquals("登陆失败，点击确认返回游戏", text(dialog, R.id.account_exchange));
    }
}
