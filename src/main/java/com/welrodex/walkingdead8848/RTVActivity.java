/*
 * Forwards activity lifecycle and result callbacks to the hooks of RTVApi's activity object, each
 * after the GameControllerActivity superclass has handled the event. Key presses go to RTVKeyMap
 * before normal key handling. onCreate stores the RTVApi instance in a field that onResume and
 * onPause use, while the other callbacks fetch the instance again.
 */
package com.welrodex.walkingdead8848;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.seltatro.rtvsdk.RTVApi;
import com.seltatro.rtvsdk.keys.RTVKeyMap;

import org.cocos2dx.lib.GameControllerActivity;

public class RTVActivity extends GameControllerActivity {

    private static final String TAG = RTVActivity.class.getSimpleName();

    private RTVApi rtvApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because onResume and onPause read the field; Android always calls onCreate
        // before them, so it is set by then.
        rtvApi = RTVApi.getInstance();
        rtvApi.getActivity().onCreate(this, savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();

        rtvApi.getActivity().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        rtvApi.getActivity().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RTVApi.getInstance().getActivity().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RTVApi.getInstance().getActivity().onDestory(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        RTVApi.getInstance().getActivity().onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RTVApi.getInstance().getActivity().onNewIntent(this, intent);
    }

    @Override
    public void onBackPressed() {
        // The superclass handles back first, and only then does the SDK hook run.
        super.onBackPressed();
        RTVApi.getInstance().getActivity().onBackPressed(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RTVApi.getInstance().getActivity().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // RTVKeyMap sees each key-up before the superclass, but whatever it returns is ignored;
        // the superclass's result decides whether the event is consumed.
        RTVKeyMap.handleKeyUp(keyCode, keyEvent);
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Same as onKeyUp; volume keys handled in BaseActivity.onKeyDown never reach this method.
        RTVKeyMap.handleKeyDown(keyCode, keyEvent);
        return super.onKeyDown(keyCode, keyEvent);
    }


    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }
}
