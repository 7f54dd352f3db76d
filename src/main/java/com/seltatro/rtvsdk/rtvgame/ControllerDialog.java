/*
 * Lets the player bind input devices to up to eight controller slots and remap each slot's keys,
 * in a full-screen dialog with two modes. Start mode shows one button per configured slot plus one
 * add button. Config mode lists the keys of editingMap, a working map, in a RecyclerView. Key
 * capture goes through onWaitingInput, which shows the loading overlay and stores a callback;
 * onKeyUp hands the next key-up event to it, or null for Back, and finishWaitingInput clears it.
 * Changing a slot's device or taking an already bound key needs a second identical press. Edits
 * reach the stored maps only through onCtrlerSave.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltatro.rtvsdk.keys.RTVKey;
import com.seltatro.rtvsdk.keys.RTVKeyDevice;
import com.seltatro.rtvsdk.keys.RTVKeyDeviceJoystick;
import com.seltatro.rtvsdk.keys.RTVKeyDeviceKeyboard;
import com.seltatro.rtvsdk.keys.RTVKeyDeviceTVCtrler;
import com.seltatro.rtvsdk.keys.RTVKeyMap;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.CallbackInUIThread;
import com.seltatro.rtvsdk.util.Querier;

import java.util.List;

class ControllerDialog extends AlertDialog {

    private static final int TEXTCOLOR_NORMAL = 0xFF334466;
    private static final int TEXTCOLOR_FOCUSED = 0xFFFFFFFF;

    private Querier querier = null;
    private Callback callback = null;
    private Activity activity = null;
    /**
     * Index i holds the button for slot i+1; slots are 1-based in tags, RTVKeyMap.getKeyMap and
     * onCtrlerSelect.
     */
    private int[] ctrlerBtns = {
            R.id.controller_btn_1, R.id.controller_btn_2, R.id.controller_btn_3, R.id.controller_btn_4,
            R.id.controller_btn_5, R.id.controller_btn_6, R.id.controller_btn_7, R.id.controller_btn_8
    };
    /**
     * Non-null exactly while a key press is awaited; click handlers test it so a second click
     * cannot replace the pending callback.
     */
    private Callback waitingInputCallback;
    /**
     * 1-based slot being edited, set by onCtrlerConfig and used by cancel, Back and save to return
     * focus to that slot's button.
     */
    private int currentConfig = 0;
    /**
     * Copy of the slot's key map being edited; the stored map changes only when onCtrlerSave
     * passes it to RTVKeyMap.setKeyMap, and while it is null the list has zero rows.
     */
    private RTVKeyMap editingMap;
    private RTVLoading loadingView;
    private TextView configLabel;
    /**
     * Holds the event of a first press from a device other than the slot's bound one, kept only
     * until the confirming second press or Back.
     */
    private Object confirmDeviceRefer;


    /**
     * The callback only receives exceptions raised while onCreate builds the views; the querier
     * supplies the game icon, title and developer.
     */
    ControllerDialog(Context context, Querier querier, Callback callback) {
        super(context, R.style.DialogRealFullScreen);
        this.activity = (Activity)context;
        this.querier = querier;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        WindowManager.LayoutParams wmParams = window.getAttributes();
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wmParams);

        setContentView(R.layout.dialog_controller);

        loadingView = (RTVLoading) findViewById(R.id.controller_loading);

        try {
            // These queries must return a Drawable and Strings; a wrong type or any other failure
            // in setup goes to callback.done instead of being thrown.
            Drawable gameIcon = (Drawable) querier.query("com.seltatro.game.icon");
            String gameTitle = (String) querier.query("com.seltatro.game.title");
            String developer = (String) querier.query("com.seltatro.game.developer");

            ((TextView)findViewById(R.id.controller_game_title)).setText(gameTitle);
            ((TextView)findViewById(R.id.controller_game_developer)).setText(developer);
            ((ImageView)findViewById(R.id.controller_game_icon)).setImageDrawable(gameIcon);

            for (int i =0 ; i < ctrlerBtns.length; i++) {
                Button btn = (Button) findViewById(ctrlerBtns[i]);

                // The 1-based slot number, read back when the captured key arrives.
                btn.setTag(i+1);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (waitingInputCallback == null) {
                            onWaitingInput(new CallbackInUIThread(activity) {
                                @Override
                                public <T> void doneInUIThread(T ret, Exception e) {
                                    int index = (Integer) view.getTag();
                                    // A key press configures this slot. A null result from Back
                                    // ends waiting, drops a pending device change and puts focus
                                    // back on the button.
                                    if (ret != null)
                                        onCtrlerConfig(index, ret);
                                    else {
                                        confirmDeviceRefer = null;
                                        finishWaitingInput();
                                        onCtrlerSelect(index);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            Button cancelbtn = (Button) findViewById(R.id.controller_btn_cancel);
            cancelbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCtrlerSelect(currentConfig);
                }
            });

            Button saveBtn = (Button) findViewById(R.id.controller_btn_save);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCtrlerSave();
                }
            });

            // The overlay starts hidden and only reappears through onWaitingInput.
            findViewById(R.id.controller_loading).setVisibility(View.GONE);

            final RecyclerView listView = (RecyclerView) findViewById(R.id.controller_configlist);

            listView.setLayoutManager(new LinearLayoutManager(activity));

            // The adapter keeps no data of its own; rows mirror editingMap, so every change to it
            // must be followed by notifyItemChanged or notifyDataSetChanged.
            listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>(){
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View view = inflater.inflate(R.layout.dialog_controller_item, parent, false);

                    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            TextView funclabel = (TextView) view.findViewById(R.id.dialog_controller_funcname);
                            TextView keylabel = (TextView) view.findViewById(R.id.dialog_controller_keyname);
                            if (hasFocus) {
                                funclabel.setTextColor(TEXTCOLOR_FOCUSED);
                                keylabel.setTextColor(TEXTCOLOR_FOCUSED);
                            }else {
                                funclabel.setTextColor(TEXTCOLOR_NORMAL);
                                keylabel.setTextColor(TEXTCOLOR_NORMAL);
                            }
                        }
                    });

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (waitingInputCallback == null) {
                                onWaitingInput(new CallbackInUIThread(activity) {
                                    // Key already bound elsewhere, waiting for a second press to confirm
                                    private RTVKey confirmkey = null;
                                    @Override
                                    public <T> void doneInUIThread(T ret, Exception e) {
                                        if (ret != null) {
                                            int position = (Integer) view.getTag();
                                            KeyEvent event = (KeyEvent)ret;
                                            // The pressed key is looked up only on the device
                                            // bound to the map, so a key from another device gives
                                            // null here.
                                            RTVKeyDevice device = editingMap.getBindedDevice();
                                            RTVKey key = device.findKey(event);
                                            // Conflicts are checked only on a first press and only
                                            // when the key differs from this row's current key, so
                                            // pressing the row's own key rebinds it without a
                                            // prompt.
                                            if (key != null && confirmkey == null && !editingMap.sameKey(key, position)){
                                                // A conflict is a key checkKey reports in this map
                                                // or in any stored map of the same device.
                                                boolean conflict = editingMap.checkKey(key);
                                                if (!conflict){
                                                    List<RTVKeyMap> keymaps = RTVKeyMap.getKeyMapByDevice(device);
                                                    for (RTVKeyMap map : keymaps) {
                                                        if (map.checkKey(key)) {
                                                            conflict = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Returning without finishWaitingInput keeps
                                                // waitingInputCallback set, so the next key-up comes
                                                // back to this same callback as the confirming
                                                // press.
                                                if (conflict) {
                                                    confirmkey = key;
                                                    loadingView.updateWarningLabel("按键已被配置，\n再按一次确认修改");
                                                    return;
                                                }
                                            }
                                            if (key != null) {
                                                // The second press must give the same RTVKey object;
                                                // otherwise a toast shows and the row is left
                                                // unchanged. Example: the first press of A
                                                // conflicts, so confirmkey = A. A second press of A
                                                // clears A from its old row in this map and sets it
                                                // here.
                                                if (confirmkey != null && key != confirmkey){
                                                    Toast.makeText(activity, "两次按键不同", Toast.LENGTH_LONG).show();
                                                }else {
                                                    if (confirmkey != null) {
                                                        int pos = editingMap.clearKey(confirmkey);
                                                        // clearKey gives a negative position when no row of
                                                        // this map held the key, for example when the
                                                        // conflict was in another stored map.
                                                        if (pos >= 0) {
                                                            listView.getAdapter().notifyItemChanged(pos);
                                                        }
                                                    }
                                                    editingMap.setKey(position, key);
                                                }
                                            }else {
                                                // A key not found on the bound device is passed to
                                                // setKey as null for this row.
                                                editingMap.setKey(position, key);
                                            }
                                            listView.getAdapter().notifyItemChanged(position);
                                        }
                                        // Reached after every completed press, including Back with
                                        // a null result, so waiting ends and focus returns to this
                                        // row.
                                        finishWaitingInput();
                                        view.requestFocus();
                                    }
                                });
                            }
                        }
                    });
                    return new RecyclerView.ViewHolder(view) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    View view = holder.itemView;
                    TextView funclabel = (TextView) view.findViewById(R.id.dialog_controller_funcname);
                    TextView keylabel = (TextView) view.findViewById(R.id.dialog_controller_keyname);
                    if (editingMap != null) {
                        funclabel.setText(editingMap.getKeyFuncLabel(activity, position));
                        keylabel.setText(editingMap.getKeyKeyLabel(activity, position));
                        // Colours are reset because a recycled row may still carry the focused
                        // colour.
                        funclabel.setTextColor(TEXTCOLOR_NORMAL);
                        keylabel.setTextColor(TEXTCOLOR_NORMAL);
                    }
                    view.setTag(position);
                    // Binding row 0 takes focus so remote or joystick navigation starts at the top
                    // of a freshly loaded list.
                    if (position == 0)
                        view.requestFocus();
                }

                @Override
                public int getItemCount() {
                    return editingMap != null ? editingMap.getKeyCount() : 0;
                }
            });

            configLabel = (TextView) findViewById(R.id.controller_config_label);
            // Opens in start mode with slot 1 focused.
            onCtrlerSelect(1);

        }catch (Exception e){
            callback.done(null, e);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the overlay is up, key-downs other than Back only show the recognised device and
        // key name and are consumed so they do not move focus; the actual capture happens on
        // key-up.
        if (loadingView.isShown() && keyCode != KeyEvent.KEYCODE_BACK) {
            String keyname = null;
            RTVKeyDevice device = RTVKeyDevice.mapKey2Device(event);
            if (device != null) {
                RTVKey key = device.findKey(event);
                if (key != null)
                    keyname = String.format("%s[%s]", device.getName(activity), key.getName(activity));
            }
            if (keyname != null) {
                loadingView.updateLabel("按键: " + keyname);
            }else {
                loadingView.updateLabel("按键: " + "无法识别！");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (waitingInputCallback != null) {
            // Back key reports a null event to cancel waiting
            if (keyCode == KeyEvent.KEYCODE_BACK)
                event = null;
            // Consuming the key-up also keeps the default Back handling, and so onBackPressed,
            // from running while input is awaited.
            waitingInputCallback.done(event, null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // In start mode Back closes the dialog. In config mode, the first Back moves focus to the
        // cancel button; a second Back returns to start mode without saving editingMap.
        if (findViewById(R.id.controller_mode_start).getVisibility() == View.VISIBLE)
            cancel();
        else if(findViewById(R.id.controller_btn_cancel).isFocused())
            onCtrlerSelect(currentConfig);
        else
            findViewById(R.id.controller_btn_cancel).requestFocus();
    }

    /**
     * Refreshes the buttons before focusing, since the slot's button may only now be visible;
     * editingMap is left as it is.
     */
    private void onCtrlerSelect(int i) {
        findViewById(R.id.controller_mode_start).setVisibility(View.VISIBLE);
        findViewById(R.id.controller_mode_config).setVisibility(View.GONE);

        updateCtrlerButtons();
        findViewById(ctrlerBtns[i-1]).requestFocus();
    }

    /**
     * refer is the key event that picked the slot; it decides which device a new map is built for.
     */
    private void onCtrlerConfig(int i, Object refer) {
        currentConfig = i;
        RTVKeyMap keymap = RTVKeyMap.getKeyMap(currentConfig);

        editingMap = null;

        if (keymap == null) {
            // An empty slot gets a map built from the template for refer's device; a null result
            // leads to the toast below.
            editingMap = RTVKeyMap.createKeyMapByTemplate(i, refer);
        }else {
            // If the slot is bound to a different device, the first press only stores refer and
            // warns; returning before finishWaitingInput keeps waiting on, so the next key-up
            // comes back here.
            if (confirmDeviceRefer == null && !keymap.sameDevice(refer)) {
                confirmDeviceRefer = refer;
                loadingView.updateWarningLabel("与当前设备不同，\n再按一次确认修改");
                return ;
            }else if (confirmDeviceRefer != null){
                RTVKeyDevice device1 = RTVKeyDevice.mapKey2Device(confirmDeviceRefer);
                RTVKeyDevice device2 = RTVKeyDevice.mapKey2Device(refer);
                // The second press must come from the same device id, e.g. keyboard then joystick
                // gives the toast and leaves editingMap null; confirmDeviceRefer is reset either
                // way.
                if (device1 != null && device2 != null
                        && device1.getDeviceId(confirmDeviceRefer) == device2.getDeviceId(refer)) {
                    editingMap = RTVKeyMap.createKeyMapByTemplate(i, refer);
                } else {
                    Toast.makeText(activity, "两次按键的设备不同", Toast.LENGTH_LONG).show();
                }
                confirmDeviceRefer = null;
            }else {
                // Same device: the slot is edited as a copy, so cancel leaves the stored map
                // untouched.
                editingMap = new RTVKeyMap(keymap);
            }
        }

        if (editingMap != null) {
            configLabel.setText(activity.getString(R.string.controller_tips, editingMap.getName(activity)));

            RecyclerView listView = (RecyclerView) findViewById(R.id.controller_configlist);
            listView.getAdapter().notifyDataSetChanged();
            listView.scrollToPosition(0);

            findViewById(R.id.controller_mode_start).setVisibility(View.GONE);
            findViewById(R.id.controller_mode_config).setVisibility(View.VISIBLE);

            // All device panels are hidden first, then only the one matching the bound device is
            // shown; the touch and mouse panels are never made visible here.
            findViewById(R.id.controller_config_tvcontroller).setVisibility(View.GONE);
            findViewById(R.id.controller_config_joystick).setVisibility(View.GONE);
            findViewById(R.id.controller_config_touchpt).setVisibility(View.GONE);
            findViewById(R.id.controller_config_keyboard).setVisibility(View.GONE);
            findViewById(R.id.controller_config_mouse).setVisibility(View.GONE);

            RTVKeyDevice device = editingMap.getBindedDevice();
            if (device instanceof RTVKeyDeviceTVCtrler) {
                findViewById(R.id.controller_config_tvcontroller).setVisibility(View.VISIBLE);
            }else if (device instanceof RTVKeyDeviceJoystick) {
                findViewById(R.id.controller_config_joystick).setVisibility(View.VISIBLE);
            }else if (device instanceof RTVKeyDeviceKeyboard) {
                findViewById(R.id.controller_config_keyboard).setVisibility(View.VISIBLE);
            }

        }else {
            Toast.makeText(activity, "无法创建设备映射", Toast.LENGTH_LONG).show();
        }
        // Runs on every path except the first-press device warning, which returns early to keep
        // waiting.
        finishWaitingInput();
    }

    private void onCtrlerSave() {
        // The map is stored before onCtrlerSelect so updateCtrlerButtons already sees it, and all
        // maps are serialized only after the start screen is rebuilt.
        RTVKeyMap.setKeyMap(currentConfig, editingMap);
        editingMap = null;
        Toast.makeText(activity, "已保存", Toast.LENGTH_LONG).show();
        onCtrlerSelect(currentConfig);
        RTVKeyMap.serialize(activity);
    }

    /**
     * The overlay takes focus so key events reach the dialog rather than a list row or button; the
     * callback is stored last.
     */
    private void onWaitingInput(CallbackInUIThread callback) {
        loadingView.updateLabel("请按控制器按键开始配置");
        loadingView.show();
        loadingView.requestFocus();
        waitingInputCallback = callback;
    }

    private void finishWaitingInput() {
        waitingInputCallback = null;
        if (loadingView.isShown())
            loadingView.hide();
    }

    private void updateCtrlerButtons() {
        // Show configured controllers, then one "add" button, hide the rest
        boolean lastkeymap = true;
        // Example: slots 1 and 2 configured and 3 empty give two device buttons, an add button at
        // 3 and buttons 4–8 hidden. If slot 4 were also configured, it would still show, because a
        // configured slot is checked before the add case.
        for (int i=0; i<ctrlerBtns.length; i++){
            Button btn = (Button) findViewById(ctrlerBtns[i]);
            RTVKeyMap keyMap = RTVKeyMap.getKeyMap(i+1);
            if (keyMap != null) {
                btn.setVisibility(View.VISIBLE);
                RTVKeyDevice device = keyMap.getBindedDevice();
                if (device instanceof RTVKeyDeviceTVCtrler) {
                    btn.setBackgroundResource(R.drawable.dialog_controller_start_tvcontroller);
                }else if (device instanceof RTVKeyDeviceJoystick) {
                    btn.setBackgroundResource(R.drawable.dialog_controller_start_joystick);
                }else if (device instanceof RTVKeyDeviceKeyboard) {
                    btn.setBackgroundResource(R.drawable.dialog_controller_start_keyboard);
                }
                btn.setText(keyMap.getName(activity));
            }else if (lastkeymap){
                btn.setVisibility(View.VISIBLE);
                btn.setBackgroundResource(R.drawable.dialog_controller_start_add);
                btn.setText("增加遥控器");
                lastkeymap = false;
            }else {
                btn.setVisibility(View.GONE);
            }
        }
    }

}
