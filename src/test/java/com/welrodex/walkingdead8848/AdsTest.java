/*
 * Checks RTVSDK.showAds with and without an ads delegate, recording each close in closed. With the
 * "RTVModule" metadata removed, a call before login closes at once with no dialog. After login,
 * the poster is downloaded into the cache under its URL's MD5 and shown in a dialog whose counter
 * counts down before it closes. With the metadata kept from launch, the delegate closes at once
 * and shows no dialog.
 */
package com.welrodex.walkingdead8848;

import static com.welrodex.walkingdead8848.Game.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.seltatro.rtvsdk.api.RTVSDK;
import com.seltatro.rtvsdk.rtvgame.R;
import com.seltatro.rtvsdk.rtvgame.RTVAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Labels of the close callbacks, in the order they ran.
     */
    private final List<String> closed = new ArrayList<>();

    @Test
    public void withoutADelegateTheDownloadedPosterCountsDownAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The poster download goes through FileDownloader, which must be using this same
        // Robolectric application.
        assertSame(app, FileDownloadHelper.getAppContext());
        // Removing "RTVModule" from the manifest metadata selects the path without a delegate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("RTVModule");
        BaseActivity activity = Game.launch(true);
        RTVSDK.showAds(activity, () -> closed.add("before login"));
        // Before login there is no poster, so the closer runs without a dialog being shown.
        assertTrue(await(() -> closed.size() == 1));
        assertNull(ShadowDialog.getLatestDialog());

        Native.callSDKLogin();
        // The poster file is named by the MD5 of its URL under cache/ads/posters. Waiting for it
        // ensures the next showAds can display it.
        File poster = new File(app.getCacheDir(), "ads/posters/" + RTVAds.getMD5("http://127.0.0.1:18848/poster.png"));
        assertTrue(await(poster::exists));
        RTVSDK.showAds(activity, () -> closed.add("poster"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.imagePoster)).getDrawable());
        TextView counter = dialog.findViewById(R.id.textCounter);
        assertTrue(await(() -> "3".equals(counter.getText().toString())));
        // At "3" the dialog is still showing and has not yet closed, so closed still holds only
        // the first entry.
        assertTrue(closed.size() == 1 && dialog.isShowing());
        assertTrue(await(() -> closed.size() == 2));
        // The closer runs only once the counter reads "0".
        assertEquals("0", counter.getText().toString());
    }

    @Test
    public void theShafaDelegateClosesAtOnce() throws Exception {
        BaseActivity activity = Game.launch(true);
        RTVSDK.showAds(activity, () -> closed.add("delegate"));
        Game.idle(20);
        assertEquals("[delegate]", closed.toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
