/*
 * Shows a full-screen dialog with a poster image decoded from a file, plus a countdown that closes
 * the dialog. A Timer ticks once per second on its own thread and reads the counter text each
 * time. While the value is above zero, it posts a decrement to the UI thread. Once it reads zero,
 * it stops the timer and dismisses the dialog.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

class AdsDialog extends AlertDialog {

    private final File poster;

    private Activity activity;


    AdsDialog(Context context, File poster) {
        super(context, R.style.DialogRealFullScreen);
        // The context must be an Activity, or this cast throws; the activity is used to post
        // counter updates to the UI thread.
        this.activity = (Activity)context;
        this.poster = poster;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        WindowManager.LayoutParams wmParams = window.getAttributes();
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wmParams);

        setContentView(R.layout.dialog_ads_poster);

        final ImageView imageView = (ImageView) findViewById(R.id.imagePoster);
        final TextView textCounter = (TextView) findViewById(R.id.textCounter);

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, in which case the
        // image view shows no bitmap.
        imageView.setImageBitmap(BitmapFactory.decodeFile(poster.getAbsolutePath()));

        // Count down once per second and close the dialog once the counter is down to 0
        final Timer timer = new Timer();
        // First tick runs at once, then every 1000 ms; the start value is the layout's counter
        // text, which must parse as an integer, e.g. "5" shows 4,3,2,1,0 and the tick after
        // reading 0 dismisses, about five seconds in.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Integer.parseInt(textCounter.getText().toString()) <= 0) {
                    timer.cancel();
                    dismiss();
                }else {
                    // View changes are posted to the UI thread; the decrement re-reads the current
                    // text rather than keeping its own count.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textCounter.setText(String.valueOf(Integer.parseInt(textCounter.getText().toString()) - 1));
                        }
                    });
                }
            }
        }, 0, 1000);
    }

}
