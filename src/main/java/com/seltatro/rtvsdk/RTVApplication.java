/*
 * Turns Application lifecycle callbacks into named events sent through RTVApi.event, and builds a
 * new querier for each call. The querier answers KEY_CONTEXT with the Application, plus one extra
 * key for some events (newConfig, base). For any other key it returns the manifest meta-data entry
 * of that name as a string. Every event is sent with Callback.NONE rather than a callback from the
 * caller.
 */
package com.seltatro.rtvsdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public final class RTVApplication
{

    private final RTVApi rtvApi;

    /**
     * Because the constructor is package-private, only code in this package can build one. A null
     * RTVApi fails here rather than at the first event.
     */
    RTVApplication(RTVApi rtvApi)
    {
        this.rtvApi = rtvApi;
        if (this.rtvApi == null)
            throw new RuntimeException("RTVApplication init failed");
    }

    public void onCreate(final Application application)
    {
        rtvApi.event(RTVConstants.EVENT_APPLICATION_CREATED, new Querier()
        {
            @Override
            public Object query(String key) throws NoKeyException
            {
                if (RTVConstants.KEY_CONTEXT.equals(key))
                    return application;
                return RTVApplication.this.getMetaDataValue(application, key);
            }
        }, Callback.NONE);
    }

    public void onConfigurationChanged(final Application application, final Configuration newConfig)
    {
        rtvApi.event(RTVConstants.EVENT_APPLICATION_CONFIGURATION_CHANGED, new Querier()
        {
            @Override
            public Object query(String key) throws NoKeyException
            {
                // These keys are checked before meta-data, so a meta-data entry named context or
                // newConfig cannot shadow the objects passed in.
                if (RTVConstants.KEY_CONTEXT.equals(key))
                    return application;
                else if ("newConfig".equals(key))
                    return newConfig;
                return RTVApplication.this.getMetaDataValue(application, key);
            }
        }, Callback.NONE);
    }

    public void onLowMemory(final Application application)
    {
        rtvApi.event(RTVConstants.EVENT_APPLICATION_LOW_MEMORY, new Querier()
        {
            @Override
            public Object query(String key) throws NoKeyException
            {
                if (RTVConstants.KEY_CONTEXT.equals(key))
                    return application;
                // Unlike the other events, this one has no meta-data fallback, so any other key
                // yields null.
                return null;
            }
        }, Callback.NONE);
    }

    public void attachBaseContext(final Application application, final Context base)
    {
        rtvApi.event(RTVConstants.EVENT_APPLICATION_ATTACH_BASE_CONTEXT, new Querier()
        {
            @Override
            public Object query(String key) throws NoKeyException
            {
                if (RTVConstants.KEY_CONTEXT.equals(key))
                    return application;
                else if ("base".equals(key))
                    return base;
                return RTVApplication.this.getMetaDataValue(application, key);
            }
        }, Callback.NONE);
    }

    /**
     * Reads the package's meta-data afresh on every query, with no caching. A missing package, a
     * missing meta-data bundle or a missing key each give null. Any other value goes through
     * toString, so an integer entry 42 comes back as "42".
     */
    private String getMetaDataValue(Context ctx, String name)
    {
        PackageManager packageManager = ctx.getPackageManager();
        try
        {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null)
                return null;
            Object result = applicationInfo.metaData.get(name);
            if (result == null)
                return null;
            return result.toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

}
