/*
 * A FrameLayout that shows a count badge: it inflates a layout with a text and an image view and
 * shows or hides them by the current count. A count of zero, or the "DisableButtonNotif"
 * preference set to true, hides the badge; counts of 100 or more are shown as "+". setCounter may
 * be called from any thread and posts the redraw to the given activity's UI thread.
 */
package com.bridatra.touiteur.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurUtils;

public class CounterView extends FrameLayout {
    
    /**
     * Every constructor inflates and then displays; the counter starts at 0, so a new view starts
     * hidden.
     */
    public CounterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView(context);
        displayCount();
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);
        displayCount();
    }

    public CounterView(Context context) {
        super(context);
        createView(context);
        displayCount();
    }

    private TextView tv;
    private ImageView iv;

    private int counter;

    private void createView(Context context) {
        // Inflating with this view as root attaches the layout's children directly to it.
        LayoutInflater.from(context).inflate(R.layout.counter_view, this);
        tv = (TextView) findViewById(R.id.TextViewCount);
        iv = (ImageView) findViewById(R.id.ImageViewCount);
    }

    private void displayCount() {
        // The preference is read on every redraw. The text is GONE, giving up its space, while the
        // image is INVISIBLE, keeping its space.
        if (counter==0 || TouiteurUtils.getPrefs(Touiteur.appContext).getBoolean("DisableButtonNotif", false)) {
            tv.setVisibility(GONE);
            iv.setVisibility(INVISIBLE);
        } else {
            tv.setVisibility(VISIBLE);
            iv.setVisibility(VISIBLE);

            // For example 42 shows "42", while 100 or 250 shows "+".
            if (counter<100) {
                tv.setText(String.valueOf(counter));
            } else {
                tv.setText("+");
            }
        }
    }

    public void setCounter(final int k, Activity act) {
        // An unchanged count returns early, so a changed preference shows only once the count
        // changes.
        if (counter == k)
            return;

        counter = k;
        // The field is written on the calling thread, while the view update runs on the activity's
        // UI thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayCount();
            }
        });
    }

}
