// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. The loader behind p: it keeps the u and w listeners and does
// the server check and the download on a background thread.
package com.brisato.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.s;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;

public class o extends p {

    private final CopyOnWriteArraySet<u> downloadListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<w> checkListeners = new CopyOnWriteArraySet<>();
    private Context context;
    private boolean downloading;

    void use(Context context) {
        this.context = context;
    }

    public void a(u listener) {
        downloadListeners.add(listener);
    }

    public void a(w listener) {
        checkListeners.add(listener);
    }

    @Override
    public void b(u listener) {
        downloadListeners.remove(listener);
    }

    @Override
    public void b(w listener) {
        checkListeners.remove(listener);
    }

    @Override
    public void bq() {
        final String url = server() + "time";
        new Thread(new Runnable() {
            @Override
            public void run() {
                q answer = null;
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    fetch(url, body);
                    answer = new q(body.toString("UTF-8"));
                } catch (IOException e) {
                    GlobalLog.e("key map check failed: " + e);
                }
                for (w listener : checkListeners) {
                    listener.a(11, url, answer != null ? 0 : -1, answer);
                }
            }
        }).start();
    }

    @Override
    public synchronized boolean br() {
        if (downloading || !z(context)) {
            return false;
        }
        downloading = true;
        final File dir = new File(s.g(context));
        dir.mkdirs();
        final f download = new f(new File(dir, s.en + ".download").getPath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                tell(101, download);
                int code = 103;
                try (OutputStream out = new FileOutputStream(download.iZ)) {
                    fetch(server() + "file", out);
                } catch (IOException e) {
                    GlobalLog.e("key map download failed: " + e);
                    code = new File(download.iZ).exists() ? -3 : -2;
                }
                synchronized (o.this) {
                    downloading = false;
                }
                tell(code, download);
            }
        }).start();
        return true;
    }

    private void tell(int code, f download) {
        for (u listener : downloadListeners) {
            listener.a(10, code, download);
        }
    }

    private String server() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("com.brisato.keymap.server");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            conn.disconnect();
        }
    }
}
