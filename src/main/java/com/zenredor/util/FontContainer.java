/*
 * Applies one typeface to any number of TextViews. Null views are skipped with a warning, and
 * subpixel text rendering is added to each view's existing paint flags.
 */
package com.zenredor.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

/**
 * Applies fonts when assigning to views
 */
public class FontContainer {

    public static void setFont(Typeface tf, TextView... textViews) {
        if(tf == null)
        {
            // A null typeface is only logged, and the loop still passes it to every view.
            Log.w("NFontController setFont", "font was null, returning wihtout applying anything");
        }
        for(TextView tv : textViews)
        {
            if(tv != null)
            {
                tv.setTypeface(tf);

                tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
            else
            {
                Log.w("NFontController setFont", "One of the TextViews was null, and did'nt get the typeface applied");
            }
        }
    }
}
