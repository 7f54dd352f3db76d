/*
 * Reports whether a shown question ended as done or was cancelled.
 */
package com.seltatro.rtvsdk.api;

public interface RTVQuesCallback {

    void quesCancel();

    void quesDone();
}
