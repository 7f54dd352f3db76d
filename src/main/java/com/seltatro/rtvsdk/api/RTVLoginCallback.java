/*
 * Receives login or register results: account fields plus the JSON result on success, otherwise a
 * cancel or the failure cause.
 */
package com.seltatro.rtvsdk.api;

import org.json.JSONObject;

public interface RTVLoginCallback {

    void loginSuccess(boolean visitor, String uuid, String identifier, String createtime,
        JSONObject jsonObject);

    void loginCancel();

    void loginFailed(Throwable throwable);

}
