/*
 * Default RTVModule behaviour: every operation reports success at once by calling its callback
 * with Boolean.TRUE and a null error, on the caller's thread. Both status checks return false.
 * Subclasses override what they support. RTVApi's Context constructor creates them by reflection,
 * so they need an accessible no-argument constructor.
 */
package com.seltatro.rtvsdk;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public abstract class RTVModule
{

    /**
     * A null callback throws NullPointerException here.
     */
    private void done(Callback callback)
    {
        callback.done(Boolean.TRUE, null);
    }

    public void prepare(Querier querier, Callback callback)
    {
        done(callback);
    }

    public void login(Querier querier, Callback callback)
    {
        done(callback);
    }

    public void register(Querier querier, Callback callback)
    {
        done(callback);
    }

    public void purchase(Querier querier, Callback callback)
    {
        done(callback);
    }

    public void logout(Querier querier, Callback callback)
    {
        done(callback);
    }

    public void event(String event, Querier querier, Callback callback)
    {
        done(callback);
    }

    public void showads(Querier querier, Callback callback)
    {
        done(callback);
    }

    public void showques(Querier querier, Callback callback)
    {
        done(callback);
    }

    public void showctrler(Querier querier, Callback callback)
    {
        done(callback);
    }

    public boolean isLogined()
    {
        return false;
    }

    public boolean canPurchase()
    {
        return false;
    }

}
