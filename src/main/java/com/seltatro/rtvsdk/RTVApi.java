/*
 * Routes SDK calls to a pluggable RTVModule and keeps the most recently built RTVApi in a static
 * field. The Context constructor gets the module class name from manifest meta-data, creates the
 * module by reflection and prepares it with a querier that answers the context key itself. The
 * other constructor takes a ready module. Every public operation passes its arguments unchanged to
 * that module, which reports back through the given Callback.
 */
package com.seltatro.rtvsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public final class RTVApi
{
    /**
     * Each constructor overwrites this, so getInstance returns the last RTVApi built, or null
     * before any has been built.
     */
    private static RTVApi instance = null;

    private final RTVApplication rtvApplication;
    private final RTVActivity rtvActivity;
    private final RTVModule rtvModule;

    public static RTVApi getInstance()
    {
        return instance;
    }

    public RTVApi(final Context context, final Querier querier) throws Exception
    {
        // This is assigned first, so RTVApplication, RTVActivity and the module's prepare can
        // already reach this object through getInstance.
        instance = this;
        rtvApplication = new RTVApplication(this);
        rtvActivity = new RTVActivity(this);
        // The module implementation class is named by the "RTVModule" meta-data entry
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        final String moduleClassName = info.metaData.getString("RTVModule");
        // Class.newInstance needs an accessible no-argument constructor, and the cast needs an
        // RTVModule subclass. If either is missing, or the meta-data name is absent, this
        // constructor throws.
        rtvModule = (RTVModule)Class.forName(moduleClassName).newInstance();
        rtvModule.prepare(new Querier()
        {
            @Override
            public Object query(String key) throws NoKeyException
            {
                if (RTVConstants.KEY_CONTEXT.equals(key))
                    return context;
                // Every key other than KEY_CONTEXT goes to the caller's querier, and a
                // NoKeyException from it passes straight through.
                return querier.query(key);
            }

        }, new Callback()
        {
            @Override
            public <T> void done(T args, Exception error)
            {
                // If the module reports an error from inside prepare, this exception escapes
                // prepare and the constructor. The default RTVModule.prepare passes a null error,
                // so it throws nothing.
                if (error != null)
                    throw new RuntimeException("RTVApi prepare failed", error);
            }

        });
    }

    public RTVApi(RTVModule module)
    {
        // Unlike the Context constructor, this one never calls prepare on the given module.
        instance = this;
        rtvApplication = new RTVApplication(this);
        rtvActivity = new RTVActivity(this);
        rtvModule = module;
    }

    public RTVApplication getApplication()
    {
        return rtvApplication;
    }

    public RTVActivity getActivity()
    {
        return rtvActivity;
    }

    public void login(Querier querier, Callback callback)
    {
        rtvModule.login(querier, callback);
    }

    public void register(Querier querier, Callback callback)
    {
        rtvModule.register(querier, callback);
    }

    public void purchase(Querier querier, Callback callback)
    {
        rtvModule.purchase(querier, callback);
    }

    public void logout(Querier querier, Callback callback)
    {
        rtvModule.logout(querier, callback);
    }

    public void event(String event, Querier querier, Callback callback)
    {
        rtvModule.event(event, querier, callback);
    }

    public void showads(Querier querier, Callback callback)
    {
        rtvModule.showads(querier, callback);
    }

    public void showques(Querier querier, Callback callback)
    {
        rtvModule.showques(querier, callback);
    }

    public void showctrler(Querier querier, Callback callback)
    {
        rtvModule.showctrler(querier, callback);
    }

}
