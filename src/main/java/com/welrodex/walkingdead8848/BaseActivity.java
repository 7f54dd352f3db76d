/*
 * Hosts the cocos2d-x game surface and adds app-level setup on top of the SDK-forwarding
 * RTVActivity. onCreate publishes the activity through a static field and to native code,
 * configures DCAgent from manifest meta-data, and registers a receiver that turns the alarms set
 * by Native.schedulePetNotification into notifications. Resume and pause report to DCAgent, and
 * the volume keys are handled here instead of going down the key chain.
 */
package com.welrodex.walkingdead8848;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.dataeye.DCAgent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class BaseActivity extends RTVActivity {

    /**
     * Set in onCreate and never cleared, so it holds the most recently created instance and is
     * null before the first onCreate; Native reads it for SDK calls that need an Activity.
     */
    private static Activity _instance = null;
    private Boolean mIsActive = false;
    private AudioManager mAudioManager;
    private BroadcastReceiver mPetBroadcastReceiver;
    private static final String TAG = BaseActivity.class.getSimpleName();

    public static Activity getInstance(){
        return _instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        _instance = BaseActivity.this;

        Native.passActivityInstanceToNative(this);

        //DataEye
        DCAgent.setReportMode(0x01);
        // A failed package lookup and a missing meta-data bundle both fall back to the same fixed
        // id and channel strings.
        try {
            // Without GET_META_DATA, metaData is null and the NullPointerException branch below
            // always runs.
            ApplicationInfo ai = BaseActivity.this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = ai.metaData;
            String de_appid = data.getString("de_appid");
            String de_channel = data.getString("de_channel");
            DCAgent.initConfig(BaseActivity.this, de_appid, de_channel);
        } catch (PackageManager.NameNotFoundException e) {
            DCAgent.initConfig(BaseActivity.this, "YOUR_DATAEYE_APP_ID", "tv_test");
        } catch (NullPointerException e) {
            DCAgent.initConfig(BaseActivity.this, "YOUR_DATAEYE_APP_ID", "tv_test");
        }

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        connectController(3);

        // Posts the pet notifications that Native.schedulePetNotification sets alarms for.
        mPetBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Channels exist from API 26; re-creating an existing channel id adds no second
                // channel, and the builder must name that channel on those versions.
                if (Build.VERSION.SDK_INT >= 26) {
                    nm.createNotificationChannel(new NotificationChannel("pet", "Pet", NotificationManager.IMPORTANCE_DEFAULT));
                }
                Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(context, "pet") : new Notification.Builder(context);
                builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(intent.getStringExtra("title"))
                        .setContentText(intent.getStringExtra("content"));
                // The action's hash is the notification id, so each pet index has one slot: a
                // second alarm for ACTION_PET_3 replaces the notification already shown.
                nm.notify(intent.getAction().hashCode(), builder.build());
            }
        };
        IntentFilter petFilter = new IntentFilter();
        // Only indices 0 through 9 are listened for; alarms scheduled for other indices are not
        // received here.
        for (int pet = 0; pet < 10; pet++) {
            petFilter.addAction("com.czpandas.ACTION_PET_" + pet);
        }
        registerReceiver(mPetBroadcastReceiver, petFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPetBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        DCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        DCAgent.onPause(this);
    }


    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil sizes: RGB565 with no alpha, a
        // 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Volume keys move the music stream one step from its current level and return true
        // without calling super, so RTVActivity's RTVKeyMap handling never sees them; every other
        // key goes down the chain.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cur - 1, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cur + 1, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "dispatchKeyEvent : " + event);
        return super.dispatchKeyEvent(event);
    }

}
