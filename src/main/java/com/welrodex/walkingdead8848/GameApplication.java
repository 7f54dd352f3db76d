package com.welrodex.walkingdead8848;

/**
 * Adds nothing; RTVApplication wires in the SDK.
 */
public class GameApplication extends RTVApplication {

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
