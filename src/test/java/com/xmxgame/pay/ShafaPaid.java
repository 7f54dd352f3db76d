package com.xmxgame.pay;

/**
 * Test-only: makes the Shafa pay stand-in answer paid (status 6), or unpaid again.
 */
public final class ShafaPaid {

    public static void set(boolean paid) {
        XMXPayManager.answer = paid ? 6 : 4;
    }
}
