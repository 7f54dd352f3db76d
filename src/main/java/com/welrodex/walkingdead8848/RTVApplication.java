/*
 * Starts the RTV SDK module as soon as the base context is attached and forwards application
 * lifecycle events to RTVApi's application hooks. Android calls attachBaseContext before onCreate,
 * so rtvApi is set there, and the later callbacks only check it for null.
 */
package com.welrodex.walkingdead8848;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.seltatro.rtvsdk.RTVApi;
import com.seltatro.rtvsdk.api.RTVSDK;

public class RTVApplication extends Application {

    private static final String TAG = RTVApplication.class.getSimpleName();

    private RTVApi rtvApi;


    @Override
    public void onCreate() {
        super.onCreate();

        if (rtvApi != null) {
            rtvApi.getApplication().onCreate(this);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (rtvApi != null) {
            rtvApi.getApplication().onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (rtvApi != null) {
            rtvApi.getApplication().onLowMemory(this);
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // initModule runs before getInstance is read, and the null check keeps both from running
        // again if this method is called a second time.
        if (rtvApi == null) {
            RTVSDK.initModule(this);
            rtvApi = RTVApi.getInstance();
        }

        if (rtvApi != null) {
            rtvApi.getApplication().attachBaseContext(this, base);
        }

    }
}
