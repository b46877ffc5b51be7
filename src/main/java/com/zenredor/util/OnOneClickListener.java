/*
 * Passes item clicks on to onOneClick only when more than a second has passed since the last click
 * it let through, dropping quicker repeats.
 */
package com.zenredor.util;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public abstract class OnOneClickListener implements AdapterView.OnItemClickListener {
    private static final long MIN_CLICK_INTERVAL=1000;
    private long lastClickTime = 0;

    public abstract void onOneClick(View view, int position);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentClickTime= SystemClock.elapsedRealtime();
        long elapsedTime=currentClickTime-lastClickTime;

        // ignore clicks that come too soon after the last accepted one
        if(elapsedTime<=MIN_CLICK_INTERVAL)
            return;

        // Only accepted clicks update this, so taps every 500 ms let one in three through, because
        // a click exactly 1000 ms after an accepted one is still dropped.
        lastClickTime=currentClickTime;
        onOneClick(view, position);
    }


}
