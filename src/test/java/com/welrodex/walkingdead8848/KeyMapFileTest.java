/*
 * Tests how ControllerKeyMapManager keeps brisato/controller_keymap.xml in the files dir in line
 * with the copy the GameServer serves. Before each test the server is started and the manager is
 * obtained with a main-looper Handler, and a listener counts each load in loaded. After each test
 * the manager is exited. A missing file is downloaded and loaded once. A tiny file is downloaded
 * again. A file with an older time is loaded, then replaced and loaded a second time.
 */
package com.welrodex.walkingdead8848;

import static com.welrodex.walkingdead8848.Game.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.utils.ControllerKeyMapManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class KeyMapFileTest {

    private Application app;
    private File file;
    private ControllerKeyMapManager manager;
    /**
     * Number of listener calls. The newer-map case expects 2: one for the local file and one after
     * it is replaced.
     */
    private int loaded;

    @Before
    public void start() throws Exception {
        GameServer.start(true);
        app = RuntimeEnvironment.getApplication();
        file = new File(app.getFilesDir(), "brisato/controller_keymap.xml");
        manager = ControllerKeyMapManager.getInstance(app, new Handler(Looper.getMainLooper()));
        manager.setListener(() -> loaded++);
    }

    @After
    public void exit() {
        manager.exit();
    }

    /**
     * The XML the GameServer serves, read from the resources beside GameServer. Each written file
     * is expected to equal it.
     */
    private static String served() throws Exception {
        try (InputStream in = GameServer.class.getResourceAsStream("controller_keymap.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void withNoFileItDownloadsLoadsAndFindsGamepadsByName() throws Exception {
        manager.load(false);
        assertTrue(await(() -> loaded == 1));
        // More than 20000 bytes means the whole served map was written.
        assertTrue(file.length() > 20000);
        // A name padded with spaces still finds the device, here with driver type 4. Unknown names
        // give null.
        assertEquals(4, manager.findDevice(" Xbox Wireless Controller ").getDriverType());
        assertNull(manager.findDevice("Xiaomi Remote"));
        assertNull(manager.findDevice("No Such Pad"));

        manager.exit();
        // After exit, getInstance builds a new manager that has nothing loaded until load is
        // called.
        ControllerKeyMapManager fresh = ControllerKeyMapManager.getInstance(app, new Handler(Looper.getMainLooper()));
        assertNotSame(manager, fresh);
        assertNull(fresh.findDevice("Xbox Wireless Controller"));
        manager = fresh;
    }

    @Test
    public void aTooSmallFileIsDownloadedAgain() throws Exception {
        file.getParentFile().mkdirs();
        // A file with only the root element counts as too small, so it is downloaded again.
        Files.write(file.toPath(), "<controllerKeyMap time=\"1\" version=\"1\"/>".getBytes(StandardCharsets.UTF_8));
        manager.load(false);
        assertTrue(await(() -> loaded == 1));
        assertEquals(served(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aNewerServerMapReplacesTheFile() throws Exception {
        file.getParentFile().mkdirs();
        // Sets an older time and renames a device, so finding "Pro Controller" afterwards proves
        // the server copy replaced the file.
        String older = served().replaceFirst("time=\"\\d+\"", "time=\"1000\"").replace("Pro Controller", "Old Controller");
        Files.write(file.toPath(), older.getBytes(StandardCharsets.UTF_8));
        manager.load(false);
        assertTrue(await(() -> loaded == 2));
        assertEquals(served(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Pro Controller", manager.findDevice("Pro Controller").getDeviceName());
    }
}
