/*
 * Exercises the controller-config dialog opened by RTVSDK.showCtrlerConfig and the RTVKeyMap state
 * it edits and saves. Before each test, the game is relaunched, which clears RTVKeyMap's
 * templates, configs and listeners. A two-function template ("up", "ok") is then installed, and a
 * listener records each mapped press in heard as "func down" or "func up". A test adds a device by
 * pressing one of its keys, binds a key by clicking a row and pressing, and saves. It then checks
 * the labels, the saved file, delivery to listeners and reloading, or that unsaved edits leave
 * stored maps unchanged.
 */
package com.welrodex.walkingdead8848;

import static com.welrodex.walkingdead8848.Game.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.seltatro.rtvsdk.api.RTVCtrlerConfigCallback;
import com.seltatro.rtvsdk.api.RTVSDK;
import com.seltatro.rtvsdk.keys.RTVKeyDeviceTVCtrler;
import com.seltatro.rtvsdk.keys.RTVKeyMap;
import com.seltatro.rtvsdk.rtvgame.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    /**
     * Key events with these source flags are taken as the remote. SOURCE_KEYBOARD alone yields a
     * keyboard device ("P1 - 键盘").
     */
    private static final int REMOTE = InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD;
    /**
     * Function presses reaching the registered listener, for example "up down".
     */
    private final List<String> heard = new ArrayList<>();
    private BaseActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Game.launch(true);
        template();
        RTVKeyMap.registerListener((func, pressed) -> heard.add(func + (pressed ? " down" : " up")));
    }

    /**
     * Installs a template binding up to KEY_UP and ok to KEY_CENTER, then one with null keys. A
     * new remote starts with up shown as "上". Launch clears TEMPLATES, so this must be repeated
     * after each relaunch.
     */
    private static void template() {
        RTVKeyMap map = new RTVKeyMap();
        map.addKey("up", "上移", RTVKeyDeviceTVCtrler.Keys.KEY_UP.originKey);
        map.addKey("ok", "开火", RTVKeyDeviceTVCtrler.Keys.KEY_CENTER.originKey);
        RTVKeyMap.setKeyMapTemplateAll(map);
        RTVKeyMap any = new RTVKeyMap();
        any.addKey("up", "上移", null);
        any.addKey("ok", "开火", null);
        RTVKeyMap.setKeyMapTemplateAll(any);
    }

    /**
     * Opens the dialog and returns the list that its callback fills with "done" or "cancel".
     */
    private List<String> open() {
        List<String> results = new ArrayList<>();
        RTVSDK.showCtrlerConfig(activity, new RTVCtrlerConfigCallback() {
            @Override
            public void configCancel() {
                results.add("cancel");
            }

            @Override
            public void configDone() {
                results.add("done");
            }
        });
        return results;
    }

    /**
     * Sends a down then an up event on device id 1 with the given source, then idles 20 ms so the
     * dialog handles them.
     */
    private static void press(Dialog dialog, int code, int source) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            dialog.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, source));
        }
        Game.idle(20);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Works only for rows already laid out; for other positions the view holder lookup finds
     * nothing.
     */
    private static View row(Dialog dialog, int position) {
        RecyclerView list = dialog.findViewById(R.id.controller_configlist);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aSavedMapSendsKeysToListenersAndLoadsAgain() throws Exception {
        open();
        Dialog dialog = Game.dialog();
        assertEquals("增加遥控器", text(dialog, R.id.controller_btn_1));
        click(dialog, "增加遥控器");
        // After "增加遥控器", a remote key press chooses the device and fills slot P1.
        press(dialog, KeyEvent.KEYCODE_DPAD_UP, REMOTE);
        assertEquals("正在配置 P1 - 遥控器：选中功能后按下要绑定的按键", text(dialog, R.id.controller_config_label));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.controller_config_tvcontroller).getVisibility());

        row(dialog, 0).performClick();
        // CENTER already belongs to "ok", so the first press only asks for a second press to
        // confirm.
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER, REMOTE);
        assertEquals("按键已被配置，\n再按一次确认修改", text(dialog, R.id.loading_label));
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER, REMOTE);
        // The confirmed press moves CENTER to row 0 ("确定") and leaves row 1 unbound ("无").
        assertEquals("确定", ((TextView) row(dialog, 0).findViewById(R.id.dialog_controller_keyname)).getText().toString());
        assertEquals("无", ((TextView) row(dialog, 1).findViewById(R.id.dialog_controller_keyname)).getText().toString());
        click(dialog, "保存");
        assertEquals("P1 - 遥控器", text(dialog, R.id.controller_btn_1));
        // Saving writes the maps to ruulai/keymaps/keymap.config under the files dir.
        assertTrue(new File(activity.getFilesDir(), "ruulai/keymaps/keymap.config").exists());

        // CENTER on the activity now maps to "up", so the listener hears "up down" then "up up".
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 1, 0, 0, REMOTE));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 1, 0, 0, REMOTE));
        assertEquals("[up down, up up]", heard.toString());

        // A relaunch clears the loaded maps. Once the template is back, deserialize reads the
        // saved file, and slot 1 again maps CENTER to "up".
        Game.launch(true);
        template();
        assertTrue(RTVKeyMap.deserialize(activity));
        assertEquals("P1 - 遥控器", RTVKeyMap.getKeyMap(1).getName(activity));
        assertEquals("up", RTVKeyMap.getKeyMap(1).getFunckey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 1, 0, 0, REMOTE)));
    }

    @Test
    public void anotherDeviceOnASavedSlotAsksFirstAndBackCancels() {
        List<String> results = open();
        Dialog dialog = Game.dialog();
        click(dialog, "增加遥控器");
        press(dialog, KeyEvent.KEYCODE_DPAD_UP, REMOTE);
        click(dialog, "保存");

        click(dialog, "P1 - 遥控器");
        // A keyboard key on a slot saved for the remote asks for confirmation first.
        press(dialog, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD);
        assertEquals("与当前设备不同，\n再按一次确认修改", text(dialog, R.id.loading_label));
        // Back from the remote drops the pending change, and the next keyboard press asks again.
        press(dialog, KeyEvent.KEYCODE_BACK, REMOTE);
        click(dialog, "P1 - 遥控器");
        press(dialog, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD);
        assertEquals("与当前设备不同，\n再按一次确认修改", text(dialog, R.id.loading_label));
        // A touchscreen source cannot become a device map, so a toast reports it.
        press(dialog, KeyEvent.KEYCODE_A, InputDevice.SOURCE_TOUCHSCREEN);
        assertEquals("无法创建设备映射", ShadowToast.getTextOfLatestToast());
        click(dialog, "P1 - 遥控器");
        press(dialog, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD);
        // Two keyboard presses confirm the change and start configuring P1 as a keyboard.
        press(dialog, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD);
        assertEquals("正在配置 P1 - 键盘：选中功能后按下要绑定的按键", text(dialog, R.id.controller_config_label));
        row(dialog, 0).performClick();
        press(dialog, KeyEvent.KEYCODE_F10, InputDevice.SOURCE_KEYBOARD);
        assertEquals("F10", ((TextView) row(dialog, 0).findViewById(R.id.dialog_controller_keyname)).getText().toString());

        // Two backs leave without saving: the start mode shows again and the slot still reads "P1
        // - 遥控器". A third back closes the dialog and reports cancel.
        dialog.onBackPressed();
        dialog.onBackPressed();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.controller_mode_start).getVisibility());
        assertEquals("P1 - 遥控器", text(dialog, R.id.controller_btn_1));
        dialog.onBackPressed();
        Game.idle(20);
        assertEquals("[cancel]", results.toString());
    }

    @Test
    public void editsLeaveTheTemplateAndTheSavedMapAsTheyWere() {
        open();
        Dialog dialog = Game.dialog();
        click(dialog, "增加遥控器");
        press(dialog, KeyEvent.KEYCODE_DPAD_UP, REMOTE);
        row(dialog, 0).performClick();
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER, REMOTE);
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER, REMOTE);
        click(dialog, "保存");

        // A second remote starts from the template, with up shown as "上", not from P1's saved
        // bindings.
        click(dialog, "增加遥控器");
        press(dialog, KeyEvent.KEYCODE_DPAD_UP, REMOTE);
        assertEquals("正在配置 P2 - 遥控器：选中功能后按下要绑定的按键", text(dialog, R.id.controller_config_label));
        assertEquals("上", ((TextView) row(dialog, 0).findViewById(R.id.dialog_controller_keyname)).getText().toString());
        dialog.onBackPressed();
        dialog.onBackPressed();

        click(dialog, "P1 - 遥控器");
        // The same remote on P1 goes straight into editing, with no confirmation.
        press(dialog, KeyEvent.KEYCODE_DPAD_UP, REMOTE);
        row(dialog, 1).performClick();
        press(dialog, KeyEvent.KEYCODE_DPAD_UP, REMOTE);
        assertEquals("上", ((TextView) row(dialog, 1).findViewById(R.id.dialog_controller_keyname)).getText().toString());
        dialog.onBackPressed();
        dialog.onBackPressed();
        // Backing out without saving leaves the stored slot 1 unchanged, so row 1 still reads "无"
        // even though the dialog showed "上".
        assertEquals("无", RTVKeyMap.getKeyMap(1).getKeyKeyLabel(activity, 1));
    }
}
