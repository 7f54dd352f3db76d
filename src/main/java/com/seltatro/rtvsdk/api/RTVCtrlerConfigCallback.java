/*
 * Reports whether a controller configuration ended as done or was cancelled.
 */
package com.seltatro.rtvsdk.api;

public interface RTVCtrlerConfigCallback {

    void configCancel();

    void configDone();
}
