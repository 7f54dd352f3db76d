/*
 * Drives Native login and payment calls against the GameServer and checks their results through
 * Native's log lines. In those lines the first number of "onLoginResultCallback" is 0 on success
 * and 1 on failure. The first number of "onPaymentResultCallback" is 0 when verified, 1 when
 * failed and 2 when cancelled. launch(true) starts the server for third-party payment through
 * ShafaPaid, and launch(false) for the QR-code dialog. ServerSide.payAll marks the server's orders
 * as paid. The RTVGameApi log is used to count requests and poll retries.
 */
package com.welrodex.walkingdead8848;

import static com.welrodex.walkingdead8848.Game.await;
import static com.welrodex.walkingdead8848.Game.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatro.rtvsdk.rtvgame.R;
import com.xmxgame.pay.ShafaPaid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerSide;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginPayTest {

    /**
     * ShafaPaid and the server are shared between tests. Resetting them stops a paid flag or a
     * stopped server from reaching the next test.
     */
    @After
    public void unpaid() throws Exception {
        ShafaPaid.set(false);
        GameServer.start(true);
    }

    @Test
    public void loginReachesNativeOnceAndSetsTheLoginState() throws Exception {
        Game.launch(true);
        assertEquals(Native.STATE_NOT_LOGIN, Native.getSDKLoginState());
        Native.callSDKLogin();
        assertTrue(await(() -> logged("Native", "onLoginResultCallback:0,true,")));
        assertEquals(Native.STATE_VISITOR, Native.getSDKLoginState());

        // A second login call must not contact the server again, so "game/login" is logged only
        // once.
        Native.callSDKLogin();
        Game.idle(500);
        assertEquals(1, ShadowLog.getLogsForTag("RTVGameApi").stream().filter(l -> l.msg.contains("game/login")).count());
    }

    @Test
    public void loginSendsAGameIdWithFormCharacters() throws Exception {
        BaseActivity activity = Game.launch(true);
        // A game id containing & and + must still yield a successful login.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.seltatro.gameid", "walking&dead+8848");
        Native.callSDKLogin();
        assertTrue(await(() -> logged("Native", "onLoginResultCallback:0,true,")));
    }

    @Test
    public void loginFailsWhenTheServerIsDown() throws Exception {
        Game.launch(true);
        GameServer.stop();
        Native.callSDKLogin();
        // With the server down, login reports code 1 and the state stays STATE_NOT_LOGIN.
        assertTrue(await(() -> logged("Native", "onLoginResultCallback:1,true,,")));
        assertEquals(Native.STATE_NOT_LOGIN, Native.getSDKLoginState());
    }

    @Test
    public void payThroughShafaLogsInFirstAndUnpaidFails() throws Exception {
        Game.launch(true);
        // Paying before login logs in first, and XMXPayManager logs the item, count and price.
        // While unpaid, the result is 1 and the server records a "failed" notification.
        Native.pay(1);
        assertTrue(await(() -> logged("Native", "onPaymentResultCallback:1,0")));
        assertTrue(logged("Native", "onLoginResultCallback:0,"));
        assertTrue(logged("XMXPayManager", "4000金币 x1 6.0"));
        assertEquals("failed", GameServer.start(true).notifications.get(0).get("result"));
    }

    @Test
    public void payThroughShafaPaidIsVerified() throws Exception {
        GameServer server = GameServer.start(true);
        Game.launch(true);
        ShafaPaid.set(true);
        Native.pay(1);
        // The dialog must be showing before payAll marks the order as paid, which lets the
        // verification report 0.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ServerSide.payAll(server);
        assertTrue(await(() -> logged("Native", "onPaymentResultCallback:0,0")));
    }

    @Test
    public void payByWeChatShowsTheQrCodeAndBackCancels() throws Exception {
        Game.launch(false);
        Native.pay(3);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Paycode 3 shows price "20.0", item "19000金币" and a QR bitmap. Back then reports code 2.
        assertEquals("20.0", ((TextView) dialog.findViewById(R.id.pay_price_value)).getText().toString());
        assertEquals("19000金币", ((TextView) dialog.findViewById(R.id.pay_item_value)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.pay_qcode_image)).getDrawable()).getBitmap());

        dialog.onBackPressed();
        assertTrue(await(() -> logged("Native", "onPaymentResultCallback:2,0")));
    }

    @Test
    public void payByWeChatPaidIsVerified() throws Exception {
        GameServer server = GameServer.start(false);
        Game.launch(false);
        Native.pay(3);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        ServerSide.payAll(server);
        assertTrue(await(() -> logged("Native", "onPaymentResultCallback:0,0")));
    }

    @Test
    public void payByWeChatPollsAgainAfterAFailedPoll() throws Exception {
        Game.launch(false);
        Native.pay(3);
        // polls counts "remain 3 times" lines, meaning the start of each poll. When the server
        // stops, the polls fail down to "remain 1 times". After a restart a new poll starts, which
        // raises the count.
        assertTrue(await(() -> polls() > 0));
        GameServer.stop();
        assertTrue(await(() -> logged("RTVGameApi", "game/order remain 1 times")));
        long polled = polls();
        GameServer.start(false);
        assertTrue(await(() -> polls() > polled));
    }

    private static long polls() {
        return ShadowLog.getLogsForTag("RTVGameApi").stream().filter(l -> l.msg.contains("game/order remain 3 times")).count();
    }

    @Test
    public void unknownPaycodeAndUnfinishedPurchaseFail() throws Exception {
        Game.launch(false);
        Native.callSDKLogin();
        assertTrue(await(() -> Native.getSDKLoginState() == Native.STATE_VISITOR));
        // Paycode 99 cannot create an order, so it fails with a toast.
        Native.pay(99);
        assertTrue(await(() -> logged("Native", "充值失败订单创建失败")));
        assertEquals("充值失败", ShadowToast.getTextOfLatestToast());

        Native.pay(3);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        // A second payment while the one for paycode 3 is still open is refused.
        Native.pay(4);
        assertTrue(await(() -> logged("Native", "充值失败上一笔支付尚未完成")));
    }
}
