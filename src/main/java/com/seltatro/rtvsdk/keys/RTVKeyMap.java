/*
 * Keeps, for each player, an ordered list of bindings from game function keys to device keys,
 * together with process-wide static lists of templates, player maps and key listeners. Templates
 * are registered first; createKeyMapByTemplate then copies the first template whose mapped keys
 * all support the device found for an event or device object. setKeyMap stores the result under a
 * 1-based player number. handleKeyDown and handleKeyUp ask each player's map in order to resolve
 * an event and pass the resulting function key to every listener. serialize writes the player maps
 * as JSON in the app's files directory, and deserialize rebuilds them from templates, so templates
 * must already be registered when it runs.
 */
package com.seltatro.rtvsdk.keys;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RTVKeyMap {

    private static final String TAG = RTVKeyMap.class.getSimpleName();
    private static final String VERSION = "v1.0.0";

    /**
     * Searched in registration order; a template with player 0 serves any player.
     */
    private static List<Template> TEMPLATES = new ArrayList<>();
    /**
     * Position i holds the map of player i + 1.
     */
    private static List<RTVKeyMap> CONFIGS = new ArrayList<>();
    private static List<KeyListener> listeners = new ArrayList<>();
    /**
     * Player number shown as "P<index>" in getName; the public no-arg constructor leaves it 0.
     */
    private int index;

    private List<Key> keys = new ArrayList<>();
    private RTVKeyDevice bindedDevice;
    /**
     * Compared with the device's getDeviceId result for each event; it is 0 when the map was
     * created from a device object rather than an event.
     */
    private int bindedDeviceIndex;

    public RTVKeyMap() {
        this(0);
    }

    private RTVKeyMap(int idx) {
        index = idx;
    }

    /**
     * Copies the entries too, so setKey on the copy leaves the original as it was.
     */
    public RTVKeyMap(RTVKeyMap map) {
        this.index = map.index;
        for (Key key : map.keys) {
            // The RTVKey objects are shared with the source map, not copied, since bindings are
            // matched by identity.
            addKey(key.funckey, key.funcname, key.mapkey);
        }
        this.bindedDevice = map.bindedDevice;
        this.bindedDeviceIndex = map.bindedDeviceIndex;
    }

    public int getIndex() {
        return index;
    }

    public RTVKeyDevice getBindedDevice() {
        return bindedDevice;
    }

    public String getName(Context ctx) {
        // A suffix is added only for a positive device index. With index 2 and device index 1 the
        // label is "P2 - <device name>#1"; with device index 0 it is just "P2 - <device name>". A
        // device must be bound first.
        return this.bindedDeviceIndex > 0 ?
                String.format("P%d - %s#%d", index,
                        bindedDevice.getName(ctx), this.bindedDeviceIndex)
                : String.format("P%d - %s", index, bindedDevice.getName(ctx));
    }

    /**
     * Entries are copied from the template, so a later setKey or a load leaves the template and
     * other players' maps as they were.
     */
    public void fromTemplate(Template template) {
        // Replaces any existing entries, while the bound device and its index are left as they
        // were.
        this.keys = new ArrayList<>();
        for (Key key : template.keyMap.keys) {
            addKey(key.funckey, key.funcname, key.mapkey);
        }
    }

    /**
     * Uses the function key as its own display label.
     */
    public void addKey(String funckey, RTVKey mapkey) {
        this.addKey(funckey, funckey, mapkey);
    }

    public void addKey(String funckey, String funcname, RTVKey mapkey) {
        Key key = new Key();
        key.funckey = funckey;
        key.funcname = funcname;
        key.mapkey = mapkey;
        // Entries are appended without a duplicate check. For a repeated function key, deserialize
        // updates every copy, and getFunckey returns the first entry mapped to a given key.
        this.keys.add(key);
    }


    public void setKey(int position, RTVKey mapkey) {
        // Positions outside 0 to count - 1 are ignored, and passing null unmaps the entry.
        if (position >= 0 && position < keys.size()) {
            keys.get(position).mapkey = mapkey;
        }
    }

    public int getKeyCount() {
        return this.keys.size();
    }

    public String getKeyFuncLabel(Context ctx, int idx) {
        // Throws IndexOutOfBoundsException for an idx outside 0 to count - 1, as do the other
        // position-based getters.
        return this.keys.get(idx).funcname;
    }

    public String getKeyKeyLabel(Context ctx, int idx) {
        Key key = keys.get(idx);
        // Unmapped entries show a fixed placeholder label instead of a key name.
        return key.mapkey != null ? keys.get(idx).mapkey.getName(ctx) : "无";
    }

    public boolean sameKey(RTVKey mapkey, int position) {
        // Identity comparison, so a null key matches an unmapped entry.
        return keys.get(position).mapkey == mapkey;
    }

    public boolean checkKey(RTVKey mapkey) {
        for (Key key : keys) {
            // The null guard means a null argument is never reported as bound.
            if (key.mapkey != null && mapkey == key.mapkey) {
                return true;
            }
        }
        return false;
    }

    public int clearKey(RTVKey mapkey) {
        // Only the first entry bound to the key is cleared, and its position is returned; -1 means
        // no entry matched. A null argument matches the first unmapped entry and returns its
        // position.
        for (int i = 0; i < keys.size(); i++) {
            Key key = keys.get(i);
            if (mapkey == key.mapkey) {
                key.mapkey = null;
                return i;
            }
        }
        return -1;
    }

    public boolean sameDevice(Object refer) {
        RTVKeyDevice device = RTVKeyDevice.mapKey2Device(refer);
        // Both the device object and its per-device index must match; the keyboard always reports
        // 0, so only keyboard maps bound with index 0 pass.
        if (device == this.bindedDevice) {
            int index = this.bindedDevice.getDeviceId(refer);
            if (index == this.bindedDeviceIndex)
                return true;
        }
        return false;
    }

    public String getFunckey(Object refer) {
        RTVKeyDevice device = RTVKeyDevice.mapKey2Device(refer);
        // Applies the same test as sameDevice, then resolves the event through the device's own
        // key table.
        if (device == bindedDevice
                && this.bindedDeviceIndex == bindedDevice.getDeviceId(refer)) {
            RTVKey key = device.findKey(refer);
            // an unknown key must not match functions left unmapped
            if (key == null)
                return null;
            // Returns the function key of the first entry bound to that exact key object. Example:
            // if a TV-controller map binds "A" to KEY_CENTER, an ENTER or DPAD_CENTER press that
            // passes the device check resolves to KEY_CENTER and returns "A".
            for (RTVKeyMap.Key k : this.keys) {
                if (k.mapkey == key)
                    return k.funckey;
            }
        }
        return null;
    }

    /**
     * Saves the device's simple class name, its index, and only the mapped entries as
     * funckey/devicekey pairs. Display labels are not saved, since deserialize takes them from the
     * template. Any exception is swallowed and the partly filled object is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("device", this.bindedDevice.getClass().getSimpleName());
            obj.put("deviceIndex", this.bindedDeviceIndex);

            JSONArray keys = new JSONArray();
            for (Key key : this.keys) {
                if (key.mapkey != null) {
                    JSONObject keymap = new JSONObject();
                    keymap.put("funckey", key.funckey);
                    keymap.put("devicekey", key.mapkey.getKeyId());
                    keys.put(keymap);
                }
            }
            obj.put("keys", keys);
        } catch (Exception ignored) {
        }

        return obj;
    }

    /**
     * Player 0 makes the template apply to every player.
     */
    public static void setKeyMapTemplateAll(RTVKeyMap map) {
        setKeyMapTemplate(0, map);
    }

    public static void setKeyMapTemplate(int player, RTVKeyMap map) {
        // The map is stored by reference and appended, so templates registered earlier take
        // priority, and later edits to the passed map reach maps created afterwards.
        TEMPLATES.add(new Template(player, map));
    }

    /**
     * Returns null when no device is found for refer or no template fits it. When refer is the
     * device object itself, as in deserialize, the device index is 0; otherwise it comes from the
     * device's getDeviceId.
     */
    public static RTVKeyMap createKeyMapByTemplate(int index, Object refer) {
        RTVKeyMap map;
        RTVKeyDevice device = RTVKeyDevice.mapKey2Device(refer);
        if (device != null) {
            Template tpl = findTemplateByDevice(index, device);
            map = new RTVKeyMap(index);
            if (tpl == null) {
                map = null;
            } else {
                map.fromTemplate(tpl);
                map.bindedDevice = device;
                if (refer != device) {
                    map.bindedDeviceIndex = device.getDeviceId(refer);
                } else {
                    map.bindedDeviceIndex = 0;
                }
            }
        } else {
            map = null;
        }
        return map;
    }

    private static Template findTemplateByDevice(int index, RTVKeyDevice device) {
        for (Template template : TEMPLATES) {
            // Skips templates meant for another specific player.
            if (template.player != index && template.player != 0) {
                continue;
            }

            boolean match = true;
            for (Key key : template.keyMap.keys) {
                // Unmapped entries are ignored, so a template with no mapped keys fits any device.
                if (key.mapkey != null && !key.mapkey.supportDevice(device)) {
                    match = false;
                    break;
                }
            }

            if (match) {
                return template;
            }
        }
        return null;
    }

    public static void setKeyMap(int index, RTVKeyMap keymap) {
        // index is 1-based and must run from 1 to size + 1. A value up to size replaces an
        // existing player, and size + 1 appends; 0 or anything larger makes ArrayList throw
        // IndexOutOfBoundsException.
        if (index <= CONFIGS.size()) {
            CONFIGS.set(index - 1, keymap);
        } else {
            CONFIGS.add(index - 1, keymap);
        }
    }

    /**
     * @param index 从1开始的玩家序号
     */
    public static RTVKeyMap getKeyMap(int index) {
        return index > 0 && index <= CONFIGS.size() ? CONFIGS.get(index - 1) : null;
    }

    /**
     * Identity comparison; results keep player order.
     */
    public static List<RTVKeyMap> getKeyMapByDevice(RTVKeyDevice device) {
        List<RTVKeyMap> ret = new ArrayList<>();
        for (RTVKeyMap keyMap : CONFIGS) {
            if (keyMap.getBindedDevice() == device) {
                ret.add(keyMap);
            }
        }
        return ret;
    }

    public static boolean serialize(Context context) {
        // Creates the directory when it is missing; the file is then overwritten as a whole.
        File keydir = new File(context.getFilesDir(), "ruulai/keymaps");
        if (!keydir.exists())
            keydir.mkdirs();

        File keymapfile = new File(keydir, "keymap.config");

        boolean result;
        try {
            // The written shape is {"version": VERSION, "mappings": [one toJSONObject per player,
            // in CONFIGS order]}.
            JSONObject config = new JSONObject();
            config.put("version", VERSION);         // 版本
            JSONArray configs = new JSONArray();
            for (RTVKeyMap map : CONFIGS)
                configs.put(map.toJSONObject());
            config.put("mappings", configs);
            Log.d(TAG, "RTVKeyMap: " + config);
            try (FileWriter fileWriter = new FileWriter(keymapfile)) {
                fileWriter.write(config.toString());
                fileWriter.flush();
            }
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "serialize failed", e);
            result = false;
        }

        return result;
    }

    public static boolean deserialize(Context context) {
        File keymapfile = new File(context.getFilesDir(), "ruulai/keymaps/keymap.config");
        if (keymapfile.exists()) {
            try {
                // The \Z delimiter makes next() return the whole file as one token.
                Scanner scan = new Scanner(keymapfile).useDelimiter("\\Z");
                String content = scan.next();
                scan.close();
                JSONObject config = new JSONObject(content);
                // Version strings are compared as text: "v1.0.0" and "v0.9.0" load, while "v1.0.1"
                // is rejected, and the method then returns false without touching CONFIGS.
                if (config.optString("version").compareTo(VERSION) <= 0) {
                    JSONArray configs = config.optJSONArray("mappings");
                    // Counts only the maps kept, so skipped entries leave no gap in player
                    // numbers.
                    int player = 0;
                    for (int i = 0; i < configs.length(); i++) {
                        JSONObject json = configs.optJSONObject(i);
                        String device = json.getString("device");
                        int deviceIndex = json.optInt("deviceIndex");
                        JSONArray keys = json.optJSONArray("keys");

                        RTVKeyDevice keyDevice = RTVKeyDevice.deserializeDevice(device);
                        // Each map in the file becomes the next player; one whose device or
                        // template is gone is skipped. An exception partway through leaves the
                        // earlier players already set and returns false.
                        RTVKeyMap keymap = RTVKeyMap.createKeyMapByTemplate(player + 1, keyDevice);
                        if (keymap == null)
                            continue;
                        // The saved index replaces the 0 that createKeyMapByTemplate sets for a
                        // device object.
                        keymap.bindedDeviceIndex = deviceIndex;
                        for (int j = 0; j < keys.length(); j++) {
                            JSONObject map = keys.optJSONObject(j);
                            String funckey = map.optString("funckey");
                            String devicekey = map.optString("devicekey");
                            // Every entry with that function key gets the key, and a name findKey
                            // does not know gives null, which unmaps the entry. Entries not listed
                            // in the file keep the template's key, including ones that were
                            // unmapped when saved.
                            for (Key key : keymap.keys) {
                                if (key.funckey.equals(funckey)) {
                                    key.mapkey = keyDevice.findKey(devicekey);
                                }
                            }
                        }
                        // Players 1 to n are replaced in order, and any players already stored
                        // beyond n remain.
                        RTVKeyMap.setKeyMap(++player, keymap);
                    }
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "unserialize failed", e);
            }
        }

        return false;
    }

    public static void registerListener(KeyListener listener) {
        // Listeners are kept for the life of the process and called in registration order; a
        // listener added twice is called twice.
        listeners.add(listener);
    }

    public static boolean handleKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        String func = null;
        // The first player, in CONFIGS order, whose map resolves the event wins, and later players
        // are not asked.
        for (RTVKeyMap map : CONFIGS) {
            func = map.getFunckey(event);
            if (func != null) {
                break;
            }
        }
        if (func != null) {
            for (KeyListener listener : listeners) {
                listener.handleKey(func, false);
            }
            // Returns true whenever a function was found, even if no listeners are registered.
            handled = true;
        }
        return handled;
    }

    public static boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Mirrors handleKeyUp but reports pressed as true.
        boolean handled = true;
        String func = null;
        for (RTVKeyMap map : CONFIGS) {
            func = map.getFunckey(event);
            if (func != null) {
                break;
            }
        }
        if (func != null) {
            for (KeyListener listener : listeners) {
                listener.handleKey(func, true);
            }
        } else {
            handled = false;
        }

        return handled;
    }

    public interface KeyListener {
        void handleKey(String funcKey, boolean pressed);
    }

    /**
     * One binding, where funckey is the id saved to JSON and passed to listeners, funcname is the
     * display label, and mapkey is null when unmapped.
     */
    static class Key {
        String funckey;
        String funcname;
        RTVKey mapkey;
    }

    static class Template {
        /**
         * 0 means the template applies to any player.
         */
        int player;
        RTVKeyMap keyMap;

        public Template(int player, RTVKeyMap map) {
            this.player = player;
            this.keyMap = map;
        }
    }
}
