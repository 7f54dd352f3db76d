package com.seltatro.rtvsdk.api;

public interface RTVShowAdsCallback {

    /**
     * Called whenever showads finishes, regardless of its result or error.
     */
    void adsClosed();
}
