/*
 * Maps physical keyboard input to a fixed table of key objects, one per Keys constant, for use by
 * RTVKeyMap bindings. findKey accepts either a KeyEvent or a String. A KeyEvent must come from a
 * keyboard source and is then matched by key code. A String must hold a constant's name, which is
 * how a saved binding's key id is turned back into the same object. Each constant builds its Key
 * once in its constructor, and findKey hands out that single instance, so callers can compare keys
 * with ==. getDeviceId returns 0 for every input, so it does not tell one keyboard from another.
 */
package com.seltatro.rtvsdk.keys;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.seltatro.rtvsdk.R;

public class RTVKeyDeviceKeyboard extends RTVKeyDevice {

    /**
     * The label comes from a string resource, so it follows the context's locale.
     */
    @Override
    public String getName(Context ctx) {
        return ctx.getString(R.string.device_keyboard);
    }

    /**
     * Returns null for null, for any other argument type, for events that fail the source check,
     * and for codes or names not in the table. Example: an event with KEYCODE_A from a keyboard
     * source is scanned against the constants in declaration order and returns KEY_A.originKey;
     * the String "KEY_A" returns that same object.
     */
    @Override
    public RTVKey findKey(Object refer) {
        if (refer instanceof KeyEvent) {
            KeyEvent event = (KeyEvent) refer;
            // Rejecting non-keyboard events here keeps, for example, an arrow press from a
            // DPAD-only source from resolving to this device's KEY_UP to KEY_RIGHT, which use the
            // same DPAD codes as the TV controller's keys.
            if (!this.checkKeyEvent(event))
                return null;

            // Linear scan over all constants and each constant's code list. The first constant
            // whose list holds the code wins, so if two constants shared a code the earlier one
            // would always be returned.
            for (Keys key : Keys.values()) {
                for (int keycode : key.originKey.keycodes)
                    if (event.getKeyCode() == keycode)
                        return key.originKey;
            }
        } else if (refer instanceof String) {
            // Matches the exact, case-sensitive enum constant name, which is the value
            // Key.getKeyId returns and RTVKeyMap.toJSONObject saves.
            for (Keys key : Keys.values()) {
                if (key.name().equals(refer))
                    return key.originKey;
            }
        }

        return null;
    }

    /**
     * All bits of SOURCE_KEYBOARD must be present in the event's source, and other bits may also
     * be set. A source carrying both the keyboard and DPAD bits therefore passes this check and
     * the TV controller's too.
     */
    private boolean checkKeyEvent(KeyEvent event) {
        return (event.getSource() & InputDevice.SOURCE_KEYBOARD)
                == InputDevice.SOURCE_KEYBOARD;
    }

    /**
     * Always 0, whatever is passed, so RTVKeyMap.sameDevice and getFunckey can only match keyboard
     * maps whose bindedDeviceIndex is 0.
     */
    @Override
    public int getDeviceId(Object refer) {
        return 0;
    }

    /**
     * Key table in which each constant pairs a string resource for its display label with one or
     * more Android key codes; the constant's name doubles as the saved key id.
     */
    public enum Keys {
        KEY_A(R.string.keyboard_a, KeyEvent.KEYCODE_A),
        KEY_B(R.string.keyboard_b, KeyEvent.KEYCODE_B),
        KEY_C(R.string.keyboard_c, KeyEvent.KEYCODE_C),
        KEY_D(R.string.keyboard_d, KeyEvent.KEYCODE_D),
        KEY_E(R.string.keyboard_e, KeyEvent.KEYCODE_E),
        KEY_F(R.string.keyboard_f, KeyEvent.KEYCODE_F),
        KEY_G(R.string.keyboard_g, KeyEvent.KEYCODE_G),
        KEY_H(R.string.keyboard_h, KeyEvent.KEYCODE_H),
        KEY_I(R.string.keyboard_i, KeyEvent.KEYCODE_I),
        KEY_J(R.string.keyboard_j, KeyEvent.KEYCODE_J),
        KEY_K(R.string.keyboard_k, KeyEvent.KEYCODE_K),
        KEY_L(R.string.keyboard_l, KeyEvent.KEYCODE_L),
        KEY_M(R.string.keyboard_m, KeyEvent.KEYCODE_M),
        KEY_N(R.string.keyboard_n, KeyEvent.KEYCODE_N),
        KEY_O(R.string.keyboard_o, KeyEvent.KEYCODE_O),
        KEY_P(R.string.keyboard_p, KeyEvent.KEYCODE_P),
        KEY_Q(R.string.keyboard_q, KeyEvent.KEYCODE_Q),
        KEY_R(R.string.keyboard_r, KeyEvent.KEYCODE_R),
        KEY_S(R.string.keyboard_s, KeyEvent.KEYCODE_S),
        KEY_T(R.string.keyboard_t, KeyEvent.KEYCODE_T),
        KEY_U(R.string.keyboard_u, KeyEvent.KEYCODE_U),
        KEY_V(R.string.keyboard_v, KeyEvent.KEYCODE_V),
        KEY_W(R.string.keyboard_w, KeyEvent.KEYCODE_W),
        KEY_X(R.string.keyboard_x, KeyEvent.KEYCODE_X),
        KEY_Y(R.string.keyboard_y, KeyEvent.KEYCODE_Y),
        KEY_Z(R.string.keyboard_z, KeyEvent.KEYCODE_Z),

        /**
         * Top-row digits; the keypad digits below use separate NUMPAD codes, so each set binds
         * independently.
         */
        KEY_0(R.string.keyboard_0, KeyEvent.KEYCODE_0),
        KEY_1(R.string.keyboard_1, KeyEvent.KEYCODE_1),
        KEY_2(R.string.keyboard_2, KeyEvent.KEYCODE_2),
        KEY_3(R.string.keyboard_3, KeyEvent.KEYCODE_3),
        KEY_4(R.string.keyboard_4, KeyEvent.KEYCODE_4),
        KEY_5(R.string.keyboard_5, KeyEvent.KEYCODE_5),
        KEY_6(R.string.keyboard_6, KeyEvent.KEYCODE_6),
        KEY_7(R.string.keyboard_7, KeyEvent.KEYCODE_7),
        KEY_8(R.string.keyboard_8, KeyEvent.KEYCODE_8),
        KEY_9(R.string.keyboard_9, KeyEvent.KEYCODE_9),

        KEY_F1(R.string.keyboard_f1, KeyEvent.KEYCODE_F1),
        KEY_F2(R.string.keyboard_f2, KeyEvent.KEYCODE_F2),
        KEY_F3(R.string.keyboard_f3, KeyEvent.KEYCODE_F3),
        KEY_F4(R.string.keyboard_f4, KeyEvent.KEYCODE_F4),
        KEY_F5(R.string.keyboard_f5, KeyEvent.KEYCODE_F5),
        KEY_F6(R.string.keyboard_f6, KeyEvent.KEYCODE_F6),
        KEY_F7(R.string.keyboard_f7, KeyEvent.KEYCODE_F7),
        KEY_F8(R.string.keyboard_f8, KeyEvent.KEYCODE_F8),
        KEY_F9(R.string.keyboard_f9, KeyEvent.KEYCODE_F9),
        KEY_F10(R.string.keyboard_f10, KeyEvent.KEYCODE_F10),
        KEY_F11(R.string.keyboard_f11, KeyEvent.KEYCODE_F11),
        KEY_F12(R.string.keyboard_f12, KeyEvent.KEYCODE_F12),
        KEY_FUNC(R.string.keyboard_function, KeyEvent.KEYCODE_FUNCTION),

        KEY_N0(R.string.keyboard_n0, KeyEvent.KEYCODE_NUMPAD_0),
        KEY_N1(R.string.keyboard_n1, KeyEvent.KEYCODE_NUMPAD_1),
        KEY_N2(R.string.keyboard_n2, KeyEvent.KEYCODE_NUMPAD_2),
        KEY_N3(R.string.keyboard_n3, KeyEvent.KEYCODE_NUMPAD_3),
        KEY_N4(R.string.keyboard_n4, KeyEvent.KEYCODE_NUMPAD_4),
        KEY_N5(R.string.keyboard_n5, KeyEvent.KEYCODE_NUMPAD_5),
        KEY_N6(R.string.keyboard_n6, KeyEvent.KEYCODE_NUMPAD_6),
        KEY_N7(R.string.keyboard_n7, KeyEvent.KEYCODE_NUMPAD_7),
        KEY_N8(R.string.keyboard_n8, KeyEvent.KEYCODE_NUMPAD_8),
        KEY_N9(R.string.keyboard_n9, KeyEvent.KEYCODE_NUMPAD_9),

        KEY_N_ADD(R.string.keyboard_n_add, KeyEvent.KEYCODE_NUMPAD_ADD),
        KEY_N_COMMA(R.string.keyboard_n_comma, KeyEvent.KEYCODE_NUMPAD_COMMA),
        KEY_N_DIVIDE(R.string.keyboard_n_divide, KeyEvent.KEYCODE_NUMPAD_DIVIDE),
        KEY_N_DOT(R.string.keyboard_n_dot, KeyEvent.KEYCODE_NUMPAD_DOT),
        KEY_N_ENTER(R.string.keyboard_n_enter, KeyEvent.KEYCODE_NUMPAD_ENTER),
        KEY_N_EQUALS(R.string.keyboard_n_equals, KeyEvent.KEYCODE_NUMPAD_EQUALS),
        KEY_N_PAREN_LEFT(R.string.keyboard_n_paren_left, KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN),
        KEY_N_PAREN_RIGHT(R.string.keyboard_n_paren_right, KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN),
        KEY_N_MULTIPLY(R.string.keyboard_n_multiply, KeyEvent.KEYCODE_NUMPAD_MULTIPLY),
        KEY_N_SUBSTRACT(R.string.keyboard_n_substract, KeyEvent.KEYCODE_NUMPAD_SUBTRACT),
        KEY_N_LOCK(R.string.keyboard_n_lock, KeyEvent.KEYCODE_NUM_LOCK),

        /**
         * These reuse the DPAD key codes, so a keyboard arrow press resolves here only because
         * checkKeyEvent passes; the label resources are shared with the TV controller's arrows.
         */
        KEY_UP(R.string.dpad_up, KeyEvent.KEYCODE_DPAD_UP),
        KEY_DOWN(R.string.dpad_down, KeyEvent.KEYCODE_DPAD_DOWN),
        KEY_LEFT(R.string.dpad_left, KeyEvent.KEYCODE_DPAD_LEFT),
        KEY_RIGHT(R.string.dpad_right, KeyEvent.KEYCODE_DPAD_RIGHT),

        KEY_TAB(R.string.keyboard_tab, KeyEvent.KEYCODE_TAB),
        KEY_CTRL_LEFT(R.string.keyboard_ctrl_left, KeyEvent.KEYCODE_CTRL_LEFT),
        KEY_CTRL_RIGHT(R.string.keyboard_ctrl_right, KeyEvent.KEYCODE_CTRL_RIGHT),
        KEY_ALT_LEFT(R.string.keyboard_alt_left, KeyEvent.KEYCODE_ALT_LEFT),
        KEY_ALT_RIGHT(R.string.keyboard_alt_right, KeyEvent.KEYCODE_ALT_RIGHT),
        KEY_BACK(R.string.keyboard_back, KeyEvent.KEYCODE_BACK),
        KEY_BACKSLASH(R.string.keyboard_backslash, KeyEvent.KEYCODE_BACKSLASH),
        KEY_COMMA(R.string.keyboard_comma, KeyEvent.KEYCODE_COMMA),
        KEY_DEL(R.string.keyboard_del, KeyEvent.KEYCODE_DEL),
        KEY_EQUALS(R.string.keyboard_equals, KeyEvent.KEYCODE_EQUALS),
        KEY_GRAVE(R.string.keyboard_grave, KeyEvent.KEYCODE_GRAVE),
        KEY_INSERT(R.string.keyboard_insert, KeyEvent.KEYCODE_INSERT),
        KEY_BRACKET_LEFT(R.string.keyboard_bracket_left, KeyEvent.KEYCODE_LEFT_BRACKET),
        KEY_BRACKET_RIGHT(R.string.keyboard_bracket_right, KeyEvent.KEYCODE_RIGHT_BRACKET),
        KEY_MINUS(R.string.keyboard_minus, KeyEvent.KEYCODE_MINUS),
        KEY_PAGE_DOWN(R.string.keyboard_page_down, KeyEvent.KEYCODE_PAGE_DOWN),
        KEY_PAGE_UP(R.string.keyboard_page_up, KeyEvent.KEYCODE_PAGE_UP),
        KEY_PERIOD(R.string.keyboard_period, KeyEvent.KEYCODE_PERIOD),
        KEY_PLUS(R.string.keyboard_plus, KeyEvent.KEYCODE_PLUS),
        KEY_POUND(R.string.keyboard_pound, KeyEvent.KEYCODE_POUND),
        KEY_SEMICOLON(R.string.keyboard_semicolon, KeyEvent.KEYCODE_SEMICOLON),
        KEY_SHIFT_LEFT(R.string.keyboard_shift_left, KeyEvent.KEYCODE_SHIFT_LEFT),
        KEY_SHIFT_RIGHT(R.string.keyboard_shift_right, KeyEvent.KEYCODE_SHIFT_RIGHT),
        KEY_SLASH(R.string.keyboard_slash, KeyEvent.KEYCODE_SLASH),
        KEY_SPACE(R.string.keyboard_space, KeyEvent.KEYCODE_SPACE),

        KEY_ENTER(R.string.keyboard_enter, KeyEvent.KEYCODE_ENTER),

        KEY_STAR(R.string.keyboard_star, KeyEvent.KEYCODE_STAR),;

        /**
         * Built once per constant, and findKey returns this same object every time, which
         * RTVKeyMap relies on when it compares bindings with ==.
         */
        public final Key originKey;

        /**
         * Varargs let a constant list several codes, though every constant here lists exactly one.
         */
        Keys(int keyname, int... keycodes) {
            this.originKey = new Key(this.name(), keyname, keycodes);
        }
    }

    /**
     * Binding target for a keyboard key, holding the enum name as its id, a label resource and the
     * codes findKey compares against.
     */
    private static class Key extends RTVKey {
        private String id;
        private int keyname;
        private int[] keycodes;

        public Key(String id, int keyname, int... keycodes) {
            this.id = id;
            this.keyname = keyname;
            this.keycodes = keycodes;
        }

        @Override
        public String getName(Context ctx) {
            return ctx.getString(keyname);
        }

        /**
         * Only keyboard devices are accepted; RTVKeyMap.findTemplateByDevice checks this for every
         * mapped key of a template, so a template holding any of these keys fits only a keyboard
         * device.
         */
        @Override
        public boolean supportDevice(RTVKeyDevice device) {
            return device instanceof RTVKeyDeviceKeyboard;
        }

        /**
         * Returns the enum constant name, for example "KEY_F5". toJSONObject saves it, and
         * findKey(String) resolves it back to this instance on load.
         */
        @Override
        public String getKeyId() {
            return id;
        }
    }
}
