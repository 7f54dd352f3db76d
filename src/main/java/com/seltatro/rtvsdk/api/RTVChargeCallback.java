/*
 * Receives the outcome of a charge: cancelled, done, or failed with its cause.
 */
package com.seltatro.rtvsdk.api;

public interface RTVChargeCallback {

    void chargeCancel();

    void chargeDone();
    
    void chargeFailed(Throwable throwable);
}
