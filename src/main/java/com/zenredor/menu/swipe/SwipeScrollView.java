/*
 * A ScrollView whose touch scrolling can be turned on and off at runtime through setScroll, and
 * which starts with scrolling off.
 */
package com.zenredor.menu.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SwipeScrollView extends ScrollView {
    public static final String TAG = SwipeScrollView.class.getName();
    /**
     * False by default, so touches are ignored until setScroll(true) is called.
     */
    boolean allowScroll = false;

    public SwipeScrollView(Context context) {
        super(context);
    }

    public SwipeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScroll(boolean scroll) {
        this.allowScroll = scroll;
    }

    // Touch events are only handled while scrolling is allowed
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (allowScroll) {
            return super.onTouchEvent(ev);
        }

        // Returning false leaves the event unconsumed, so this view neither scrolls nor gets the
        // later events of that gesture.
        return false;
    }
}
