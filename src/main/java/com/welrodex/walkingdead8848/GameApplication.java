package com.welrodex.walkingdead8848;

import com.liulishuo.filedownloader.FileDownloader;

/**
 * RTVApplication wires in the SDK; this also gives FileDownloader the application context.
 */
public class GameApplication extends RTVApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK initialises FileDownloader in attachBaseContext, before there is an application
        // context to hold; hand it over now.
        FileDownloader.setup(this);
    }
}
