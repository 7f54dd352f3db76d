/*
 * Checks that the static Native calls act on the app that Game.launch(true) starts under
 * Robolectric. They read values from the manifest, schedule and cancel notifications through
 * alarms, pass an exit request on and finish the activity, and the activity turns volume keys into
 * music volume steps.
 */
package com.welrodex.walkingdead8848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    @Test
    public void queriesReadTheManifest() throws Exception {
        BaseActivity activity = Game.launch(true);
        assertEquals(3, Native.getSDKPType());
        assertEquals(1, Native.getSDKFType());
        assertEquals("czp_shafa", Native.czChanelId());
        assertEquals("1.0.0", Native.getRunningAppVersion());
        // Two reads of the device id must match, so the id stays the same between calls.
        assertEquals(Native.getDeviceId(), Native.getDeviceId());
        // Removing the czp_chanel meta-data from Robolectric's package info makes czChanelId give
        // the empty string. This also shows that it reads the manifest on each call rather than
        // keeping the first value.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.remove("czp_chanel");
        assertEquals("", Native.czChanelId());
    }

    @Test
    public void aPetAlarmPostsItsNotificationUnlessCancelled() throws Exception {
        BaseActivity activity = Game.launch(true);
        // Without auto-scheduling, Robolectric's alarm manager only records alarms, and no
        // notification would ever appear.
        ShadowAlarmManager.setAutoSchedule(true);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Native.schedulePetNotification(3, "宠物饿了", "快来喂食", 60);
        Native.schedulePetNotification(4, "宠物困了", "快来陪它", 60);
        // Alarm 4 is cancelled before it fires, so of the two only alarm 3 may post.
        Native.cancelPetNotification(4);
        // The delay 60 is in seconds. After 59 000 ms nothing is posted yet; after 2 000 ms more
        // (61 s in all) exactly one notification is.
        Game.idle(59_000);
        assertEquals(0, nm.getActiveNotifications().length);
        Game.idle(2_000);
        assertEquals(1, nm.getActiveNotifications().length);
        // These extras keys are the values of Notification.EXTRA_TITLE and
        // Notification.EXTRA_TEXT.
        assertEquals("宠物饿了", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals("快来喂食", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void exitReachesTheNativeGameAndFinishCloses() throws Exception {
        BaseActivity activity = Game.launch(true);
        Native.preExit();
        Native.confirmExit();
        // After preExit, confirmExit must be passed on, which shows here as an onKillProcessOrExit
        // line under that log tag.
        assertTrue(Game.logged("DCAgent", "onKillProcessOrExit"));
        Native.finishGameActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysChangeTheMusicVolume() throws Exception {
        BaseActivity activity = Game.launch(true);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Each ACTION_DOWN moves the music stream one step: 5 becomes 6, then two downs bring 6 to
        // 4.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
