/*
 * Checks app startup in Robolectric: the application class, the activity registering itself as
 * BaseActivity's instance, the SDK singletons being created, and the log lines that initialization
 * writes.
 */
package com.welrodex.walkingdead8848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltatro.rtvsdk.RTVApi;
import com.seltatro.rtvsdk.rtvgame.RTVModuleImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithTheGameServerModuleAndItsShafaDelegate() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        assertSame(activity, BaseActivity.getInstance());
        assertNotNull(RTVApi.getInstance());
        assertNotNull(RTVModuleImpl.getInstance().getGameApi());
        // Exactly one line under the XMXPayManager tag by the end of setup.
        assertEquals(1, ShadowLog.getLogsForTag("XMXPayManager").size());
        // The second line (index 1) under this tag carries the init config message.
        assertEquals("initConfig DE-WALKINGDEAD8848 tv_shafa", ShadowLog.getLogsForTag("DCAgent").get(1).msg);
    }
}
