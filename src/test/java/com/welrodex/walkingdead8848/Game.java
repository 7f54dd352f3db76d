package com.welrodex.walkingdead8848;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.seltatro.rtvsdk.api.RTVSDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * Test helper: launches the game as the host does, against the stand-in server.
 */
final class Game {

    private static IBinder downloader;

    /**
     * Clears what an earlier test left in the SDK's static state, sets the SDK up again, hands
     * FileDownloader its service binder and launches BaseActivity.
     */
    static BaseActivity launch(boolean thirdPay) throws Exception {
        for (String field : new String[]{"uuid", "identifier", "createTime"}) {
            set(RTVSDK.class, field, null);
        }
        set(RTVSDK.class, "isVisitor", false);
        set(Class.forName("com.seltatro.rtvsdk.rtvgame.RTVPrefs"), "instance", null);
        ((List<?>) get(Class.forName("com.seltatro.rtvsdk.rtvgame.payment.RTVPayment"), "PAYMENT_PLUGINS")).clear();
        for (String list : new String[]{"TEMPLATES", "CONFIGS", "listeners"}) {
            ((List<?>) get(Class.forName("com.seltatro.rtvsdk.keys.RTVKeyMap"), list)).clear();
        }
        Application app = RuntimeEnvironment.getApplication();
        RTVSDK.initModule(app);
        GameServer.start(thirdPay);
        bindDownloader(app);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /**
     * Robolectric's bindService hands over a null binder: give it FileDownloader's service, as a
     * device would. One binder per sandbox, as FileDownloader's singletons outlive a test.
     */
    static void bindDownloader(Application app) {
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        if (downloader == null) {
            downloader = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get().onBind(intent);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloader);
    }

    /**
     * Runs the main looper (its clock too) while background work goes on, until the condition
     * holds or about ten seconds have passed; returns the condition.
     */
    static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        return condition.getAsBoolean();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(Math.min(millis, 20));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first visible view with this id name or text, a clickable one if asked; or null.
     */
    static View find(View view, String what, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((view.isClickable() || !clickable)
                && (describe(view).equals(what) || view instanceof TextView && ((TextView) view).getText().toString().equals(what))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String describe(View view) {
        try {
            return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    static void click(Dialog dialog, String... texts) {
        for (String text : texts) {
            find(dialog.getWindow().getDecorView(), text, true).performClick();
        }
    }

    static Dialog dialog() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private static Object get(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
