/*
 * Shows a loading indicator: it inflates a layout holding a text label and six dot images. While
 * the view is shown, a timer moves one bright dot back and forth across the row and dims the other
 * five. show() starts the animation and makes the view visible, and hide() stops the timer and
 * removes the view from layout. The timer fires on a background thread, so each frame is posted to
 * the view's thread before the dots change. The label text can be flagged as a warning, and
 * callers read that flag back through isWarning().
 */
package com.seltatro.rtvsdk.rtvgame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RTVLoading extends RelativeLayout {
    /**
     * Alpha for every dot except the lit one.
     */
    private static final float DOT_GAP = 0.2f;

    private ImageView[] dots;
    private TextView label;
    private Timer timer;
    /**
     * Index of the lit dot; it starts at 0 to match the first dot being made opaque in init.
     */
    private int light = 0;
    /**
     * Step added to light each frame: 1 moves forward, and dots.length - 1 moves back one place
     * modulo the length.
     */
    private int dir = 1;
    private boolean isWarning = false;

    public RTVLoading(Context context) {
        super(context);
        init(context);
    }

    public RTVLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_loading, this);

        label = (TextView)findViewById(R.id.loading_label);

        dots = new ImageView[6];
        dots[0] = (ImageView)findViewById(R.id.loading_dot_1);
        dots[0].setAlpha(1.0f);
        dots[1] = (ImageView)findViewById(R.id.loading_dot_2);
        dots[1].setAlpha(DOT_GAP);
        dots[2] = (ImageView)findViewById(R.id.loading_dot_3);
        dots[2].setAlpha(DOT_GAP);
        dots[3] = (ImageView)findViewById(R.id.loading_dot_4);
        dots[3].setAlpha(DOT_GAP);
        dots[4] = (ImageView)findViewById(R.id.loading_dot_5);
        dots[4].setAlpha(DOT_GAP);
        dots[5] = (ImageView)findViewById(R.id.loading_dot_6);
        dots[5].setAlpha(DOT_GAP);

        // Hidden until show() is called.
        setVisibility(GONE);
    }

    public void updateLabel(String label) {
        this.label.setText(label);

        isWarning = false;
    }

    public void updateWarningLabel(String label) {
        this.label.setText(label);

        isWarning = true;
    }

    public boolean isWarning() {
        return isWarning;
    }

    private void dotFrame() {
        // With six dots the lit index runs 0,1,2,3,4,5,4,3,2,1,0,1 and so on: at 5, dir becomes 5,
        // so (5 + 5) % 6 = 4; at 0, dir resets to 1.
        if (light == dots.length - 1) {
            // adding length - 1 modulo length steps backwards
            dir = dots.length - 1;
        } else if (light == 0) {
            dir = 1;
        }
        light = (light + dir) % dots.length;

        for (int i = 0; i < dots.length; i++) {
            if (i == light) {
                dots[i].setAlpha(1.0f);
            } else {
                dots[i].setAlpha(DOT_GAP);
            }
        }
    }

    public void show() {
        // Cancel any earlier timer so that repeated calls leave only one timer stepping the dots.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first frame runs at once, then one every 300 ms; Timer runs tasks on its own thread,
        // so the frame goes through post() to change the views on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        dotFrame();
                    }
                });
            }
        }, 0, 300);

        setVisibility(VISIBLE);
    }

    public void hide() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        setVisibility(GONE);
    }

    /**
     * Checks only this view's own visibility, whereas the framework version also requires every
     * ancestor to be visible.
     */
    @Override
    public boolean isShown() {
        return getVisibility() == VISIBLE;
    }
}
