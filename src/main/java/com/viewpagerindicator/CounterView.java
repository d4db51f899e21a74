/*
 * Shows a circle image whose colour reflects a connection state, with an optional count drawn over
 * it. Each constructor inflates the layout and caches its two child views, and every setter
 * funnels into one redraw routine. Visibility changes redraw at once, while state and counter
 * changes post the redraw to the view's message queue.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CounterView extends FrameLayout {

    public enum CounterState {
        OFFLINE, ONLINE, CONNECTING
    }

    private boolean mVisible = true;
    private CounterState mState = CounterState.OFFLINE;
    /**
     * Starts at 0, so the count text is hidden until a nonzero value is set.
     */
    private int counter;
    private TextView tv;
    private ImageView iv;

    public CounterView(Context context) {
        super(context);
        createView(context);
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);
    }

    public CounterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView(context);
    }

    private void createView(Context ctx) {
        LayoutInflater.from(ctx).inflate(R.layout.counter_view, this);
        tv = (TextView) findViewById(R.id.TextViewCount);
        iv = (ImageView) findViewById(R.id.ImageViewCount);
        displayCount();
    }

    /**
     * ONLINE gives green, OFFLINE gives blue, and the remaining state, CONNECTING, gives red.
     */
    private int getStateBitmapId() {
        return (mState == CounterState.ONLINE) ? R.drawable.counter_circle_green
                : (mState == CounterState.OFFLINE) ? R.drawable.counter_circle_blue
                        : R.drawable.counter_circle_red;
    }

    private void displayCount() {
        if (mVisible) {
            iv.setImageResource(getStateBitmapId());
            iv.setVisibility(View.VISIBLE);
            // Zero hides the text and leaves only the circle. Any value below 100 is printed as
            // digits, including negatives such as -3, while 100 or more (e.g. 250) is shown as
            // "+".
            if (counter == 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                if (counter < 100) {
                    tv.setText(String.valueOf(counter));
                } else {
                    tv.setText("+");
                }
            }
        } else {
            tv.setVisibility(View.GONE);
            iv.setVisibility(mVisible ? View.INVISIBLE : View.GONE);
        }
    }

    /**
     * Show or hide counter.
     */
    public void setVisible(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            displayCount();
        }
    }

    public void setStateMode(CounterState state) {
        // A null state is ignored, so the current state and image stay unchanged.
        if (mState != state && state != null) {
            mState = state;
            post(new Runnable() {

                @Override
                public void run() {
                    displayCount();
                }
            });
        }
    }

    public void setCounter(int value) {
        if (counter != value) {
            counter = value;
            // Each posted run reads the fields when it executes, so several quick changes all
            // redraw with the latest value.
            post(new Runnable() {

                @Override
                public void run() {
                    displayCount();
                }
            });
        }
    }
}
