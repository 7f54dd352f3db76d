/*
 * Runs the app inside Robolectric as a scriptable device, with main handing its arguments to the
 * one JUnit method run through the start.args property. run starts GameServer, builds
 * BaseActivity, sets the key-map templates and restores the files kept in SAVED. It then reads one
 * command per line, hands each to command and lets the looper settle for 300 ms after it. Results,
 * callbacks, toasts and started activities are printed to standard output through say, and when
 * input ends the app's files are copied back to SAVED for the next start.
 */
package com.welrodex.walkingdead8848;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisato.lib.utils.ControllerKeyMapManager;
import com.seltatro.rtvsdk.api.RTVCtrlerConfigCallback;
import com.seltatro.rtvsdk.api.RTVLoginCallback;
import com.seltatro.rtvsdk.api.RTVQuesCallback;
import com.seltatro.rtvsdk.api.RTVSDK;
import com.seltatro.rtvsdk.api.RTVShowAdsCallback;
import com.seltatro.rtvsdk.keys.RTVKeyDeviceTVCtrler;
import com.seltatro.rtvsdk.keys.RTVKeyMap;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import standin.GameServer;

/**
 * The start: Robolectric is the host, this class plays the native game's and the host's parts.
 * Arguments (one string): [--3rdpay=false] [command file]; without a file, commands come from
 * standard input. See README.md for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * JUnit cannot pass arguments to a test, so they travel as the start.args system property.
     * Native graphics mode is switched on only on amd64 and x86_64, and shot checks that same
     * property. The exit status is 0 whether or not run failed; failures show only as printed
     * traces.
     */
    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args).trim());
        String arch = System.getProperty("os.arch");
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        for (Failure failure : new JUnitCore().run(Request.method(Start.class, "run")).getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(0);
    }

    private Application app;
    /**
     * toasts holds the texts caught by settle until show prints and clears them. toastCount is how
     * many of the toasts ShadowToast has counted were already taken.
     */
    private final List<String> toasts = new ArrayList<>();
    private int toastCount;

    @Test
    public void run() throws Exception {
        String file = null;
        boolean thirdPay = true;
        // Any word other than the flag is taken as the command file, and the last one wins:
        // "--3rdpay=false cmds.txt" gives thirdPay false and file cmds.txt. An empty property
        // splits to one empty word, which is skipped.
        for (String arg : System.getProperty("start.args", "").split("\\s+")) {
            if (arg.equals("--3rdpay=false")) {
                thirdPay = false;
            } else if (!arg.isEmpty()) {
                file = arg;
            }
        }
        // Robolectric's log lines then appear in the same output as say's lines.
        ShadowLog.stream = System.out;
        GameServer.start(thirdPay);
        app = RuntimeEnvironment.getApplication();
        Game.bindDownloader(app);
        // A device's alarms go off when their time comes.
        ShadowAlarmManager.setAutoSchedule(true);
        // A TV driven by its remote is not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // setup() takes the activity through create, start, resume and visible, so the commands
        // find its window ready.
        Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        // The game's part as the SDK's caller: its functions on the TV remote, saved maps, a listener.
        RTVKeyMap template = new RTVKeyMap();
        // Each template entry gives a function a label and a key on the TV remote. The second
        // template lists the same five functions with their own names as labels and no key.
        template.addKey("up", "上移", RTVKeyDeviceTVCtrler.Keys.KEY_UP.originKey);
        template.addKey("down", "下移", RTVKeyDeviceTVCtrler.Keys.KEY_DOWN.originKey);
        template.addKey("left", "左移", RTVKeyDeviceTVCtrler.Keys.KEY_LEFT.originKey);
        template.addKey("right", "右移", RTVKeyDeviceTVCtrler.Keys.KEY_RIGHT.originKey);
        template.addKey("ok", "开火", RTVKeyDeviceTVCtrler.Keys.KEY_CENTER.originKey);
        RTVKeyMap.setKeyMapTemplateAll(template);
        RTVKeyMap anyDevice = new RTVKeyMap();
        for (String func : new String[]{"up", "down", "left", "right", "ok"}) {
            anyDevice.addKey(func, func, null);
        }
        RTVKeyMap.setKeyMapTemplateAll(anyDevice);
        // Key maps saved by an earlier start are put back before deserialize reads them.
        copy(SAVED, app.getFilesDir().toPath());
        RTVKeyMap.deserialize(activity);
        RTVKeyMap.registerListener((func, pressed) -> say("listener: " + func + (pressed ? " pressed" : " released")));
        settle(300);

        BufferedReader in = new BufferedReader(file != null ? new FileReader(file) : new InputStreamReader(System.in));
        say("ready");
        // Input ends at end of file or at a line that is "quit" after trimming. Blank lines and
        // lines starting with # are skipped without being printed.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            say("> " + line.trim());
            try {
                // Splits at the first run of spaces into at most two parts: "sdk ques survey1"
                // gives "sdk" and "ques survey1".
                command(line.trim().split("\\s+", 2));
            } catch (Exception e) {
                say("error: " + e);
            }
            settle(300);
            // getNextStartedActivity hands out and drops each intent the app started, so every
            // start is printed once.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                say("started activity: " + started + " " + started.getExtras());
            }
        }
        // Reached only when the loop ends, so files the app wrote are kept for the next start.
        copy(app.getFilesDir().toPath(), SAVED);
        say("bye");
    }

    /** The app's files, kept from one start to the next as a device keeps them. */
    private static final Path SAVED = Paths.get("target", "start-data", "files");

    /**
     * Files.walk lists a folder before its content, so each folder exists before its files are
     * copied. The root itself relativizes to an empty path and maps to the target folder. Existing
     * files are overwritten, and files found only in the target are left alone. A missing source
     * copies nothing, as on the first start.
     */
    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void command(String[] cmd) throws Exception {
        // Commands without arguments get an empty string.
        String arg = cmd.length > 1 ? cmd[1] : "";
        Activity activity = BaseActivity.getInstance();
        switch (cmd[0]) {
            case "call":
                call(arg.split("\\s+"));
                break;
            case "sdk":
                sdk(activity, arg.split("\\s+"));
                break;
            case "key":
                key(arg.split("\\s+"));
                break;
            case "back":
                key(new String[]{"KEYCODE_BACK"});
                break;
            case "click":
                // Searches with the flag true first and falls back to false when that finds
                // nothing.
                View view = Game.find(topWindow(), arg, true);
                if (view == null) {
                    view = Game.find(topWindow(), arg, false);
                }
                // a tap on a text goes to the clickable row around it
                while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                // A disabled view is reported rather than clicked; otherwise the result of
                // performClick is printed.
                say(view == null ? "no view " + arg : !view.isEnabled() ? Game.describe(view) + " is disabled"
                        : "clicked " + Game.describe(view) + ": " + view.performClick());
                break;
            case "show":
                show();
                break;
            case "shot":
                shot(arg);
                break;
            case "module": {
                // the same app built with another channel module, or with none
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                        .putString("RTVModule", arg.equals("none") ? null : arg);
                RTVSDK.initModule(app);
                say("module " + arg);
                break;
            }
            case "wait":
                // The argument is in seconds, and fractions are allowed: "wait 1.5" settles for
                // 1500 ms.
                settle((long) (Double.parseDouble(arg) * 1000));
                break;
            case "keymap":
                keymap(arg);
                break;
            default:
                say("unknown command " + cmd[0]);
        }
    }

    /**
     * Takes the first public Native method whose name and parameter count match the words;
     * overloads with equal counts are picked in reflection order. int and boolean parameters are
     * parsed from the words, all others get the word as a string, and "" stands for the empty
     * string. For example, "call schedulePetNotification 3 t x 60" passes 3, "t", "x" and 60. The
     * method is invoked with no receiver, and array results are printed element by element.
     */
    private void call(String[] words) throws Exception {
        for (Method m : Native.class.getMethods()) {
            if (!m.getName().equals(words[0]) || m.getParameterCount() != words.length - 1) {
                continue;
            }
            Object[] values = new Object[m.getParameterCount()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                String word = words[i + 1].equals("\"\"") ? "" : words[i + 1];
                values[i] = type == int.class ? Integer.valueOf(word) : type == boolean.class ? Boolean.valueOf(word) : word;
            }
            Object result = m.invoke(null, values);
            say(m.getName() + " -> " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
            return;
        }
        say("no Native method " + String.join(" ", words));
    }

    /**
     * Each subcommand prints whichever callback the SDK makes. ques without an id passes the empty
     * string.
     */
    private void sdk(Activity activity, String[] words) {
        switch (words[0]) {
            case "register":
                RTVSDK.register(activity, new RTVLoginCallback() {
                    @Override
                    public void loginSuccess(boolean visitor, String uuid, String identifier, String createtime, JSONObject json) {
                        say("callback: loginSuccess(" + visitor + ", " + uuid + ", " + identifier + ", " + createtime + ")");
                    }

                    @Override
                    public void loginCancel() {
                        say("callback: loginCancel");
                    }

                    @Override
                    public void loginFailed(Throwable throwable) {
                        say("callback: loginFailed(" + throwable + ")");
                    }
                });
                break;
            case "ads":
                RTVSDK.showAds(activity, () -> say("callback: adsClosed"));
                break;
            case "ques":
                RTVSDK.showQues(activity, words.length > 1 ? words[1] : "", new RTVQuesCallback() {
                    @Override
                    public void quesCancel() {
                        say("callback: quesCancel");
                    }

                    @Override
                    public void quesDone() {
                        say("callback: quesDone");
                    }
                });
                break;
            case "ctrler":
                RTVSDK.showCtrlerConfig(activity, new RTVCtrlerConfigCallback() {
                    @Override
                    public void configCancel() {
                        say("callback: configCancel");
                    }

                    @Override
                    public void configDone() {
                        say("callback: configDone");
                    }
                });
                break;
            default:
                say("unknown sdk call " + words[0]);
        }
    }

    private void key(String[] words) {
        // keyCodeFromString takes names such as KEYCODE_DPAD_UP. The optional second word picks
        // keyboard or gamepad; the default is a D-pad that also reports as a keyboard. Each kind
        // has its own fixed device id.
        int code = KeyEvent.keyCodeFromString(words[0]);
        String kind = words.length > 1 ? words[1] : "dpad";
        int source = kind.equals("keyboard") ? InputDevice.SOURCE_KEYBOARD
                : kind.equals("gamepad") ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD;
        int device = kind.equals("gamepad") ? 5 : kind.equals("keyboard") ? 2 : 1;
        long now = SystemClock.uptimeMillis();
        // The target is chosen once, so the up event goes where the down event went, even if the
        // down event closed the dialog.
        Dialog dialog = topDialog();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Down and up share one timestamp, like a quick press.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, device, 0, 0, source);
            boolean handled = dialog != null ? dialog.dispatchKeyEvent(event) : BaseActivity.getInstance().dispatchKeyEvent(event);
            say("key " + words[0] + (action == KeyEvent.ACTION_DOWN ? " down" : " up") + " handled " + handled);
        }
        // Volume is compared before and after, so a press the app turned into a volume step is
        // reported.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
            say("music volume " + volume + " -> " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Prints the top window's name and its visible texts, then the toasts caught since the last
     * show, then every active notification.
     */
    private void show() {
        say("window: " + (topDialog() != null ? topDialog().getClass().getSimpleName() : "BaseActivity"));
        texts(topWindow());
        for (String toast : toasts) {
            say("toast: " + toast);
        }
        toasts.clear();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            say("notification: " + n.getNotification().extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.getNotification().extras.getString(Notification.EXTRA_TEXT));
        }
    }

    private void texts(View view) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with no text is printed only when focused, through the second branch and
        // without text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            say("  " + Game.describe(view) + ": " + ((TextView) view).getText().toString().replace("\n", " ")
                    + (view.isFocused() ? "  [focused]" : "") + (view.isEnabled() ? "" : "  [disabled]"));
        } else if (view.isFocused()) {
            say("  " + Game.describe(view) + "  [focused]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void shot(String file) throws Exception {
        // Pictures need the native graphics mode, which main sets only on amd64 and x86_64.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            say("shot: this machine's Robolectric has no native graphics (" + System.getProperty("os.arch") + "), no picture");
            return;
        }
        View root = topWindow();
        // The bitmap takes the window's current laid-out size, and the PNG is written at full
        // quality.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("shot: " + file + " " + root.getWidth() + "x" + root.getHeight());
    }

    private void keymap(String name) {
        // An array, so that the listener lambda can set the flag.
        final boolean[] loaded = {false};
        ControllerKeyMapManager manager = ControllerKeyMapManager.getInstance(app, new Handler(Looper.getMainLooper()));
        manager.setListener(() -> loaded[0] = true);
        manager.load(false);
        // Waits for the listener at most 100 settles of 100 ms, which is 10 s of looper time, then
        // reports whatever findDevice gives.
        for (int i = 0; i < 100 && !loaded[0]; i++) {
            settle(100);
        }
        say("keymap: loaded " + loaded[0] + ", findDevice(" + name + ") -> " + manager.findDevice(name));
    }

    private static Dialog topDialog() {
        // Only the latest dialog counts, and only while it is showing; an older one left open
        // underneath is not found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View topWindow() {
        Dialog dialog = topDialog();
        // Falls back to the activity's window when no dialog is showing.
        return dialog != null ? dialog.getWindow().getDecorView() : BaseActivity.getInstance().getWindow().getDecorView();
    }

    /**
     * Lets the main looper, its delayed messages, timers and background threads run for a while.
     */
    private void settle(long millis) {
        // Runs in steps of 20 ms, rounded up: 300 gives 15 steps, and 50 gives 3 steps (60 ms).
        // Toasts are read after each step because ShadowToast only gives the latest text.
        for (long t = 0; t < millis; t += 20) {
            Game.idle(20);
            while (ShadowToast.shownToastCount() > toastCount) {
                toastCount++;
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /**
     * Every line goes to standard output.
     */
    private static void say(String line) {
        System.out.println(line);
    }
}
