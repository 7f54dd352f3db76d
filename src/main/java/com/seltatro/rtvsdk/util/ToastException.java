/*
 * Runtime exception carrying a message meant to be shown as a toast.
 */
package com.seltatro.rtvsdk.util;

public class ToastException extends RuntimeException {

    private final String toast;

    public ToastException(String toast) {
        this.toast = toast;
    }

    public String getToast() {
        return toast;
    }
}
