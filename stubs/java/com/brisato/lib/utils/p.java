// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. The key-map loader: it asks the key-map server (the
// "com.brisato.keymap.server" meta-data) for its map's time and downloads the map file.
package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public abstract class p {

    private static o loader;

    /**
     * The one loader, now working with this context. Its listeners post to their own handlers.
     */
    public static synchronized p a(Handler handler, Context context) {
        if (loader == null) {
            loader = new o();
        }
        loader.use(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return loader;
    }

    /**
     * Whether the network can be used.
     */
    public static boolean z(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks the server for its map's time; the w listeners get the answer as task 11.
     */
    public abstract void bq();

    /**
     * Starts the map download; the u listeners get its steps as task 10. False when no download
     * started.
     */
    public abstract boolean br();

    public abstract void b(u listener);

    public abstract void b(w listener);
}
