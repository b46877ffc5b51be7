/*
 * A Button that, when built with attributes such as during XML inflation, takes the global theme
 * color from Properties as its text color. It also uses that color as its background when the
 * GlobalThemeColor attribute at index 0 is true.
 */
package com.zenredor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenredor.R;
import com.zenredor.util.Properties;

public class GripButton extends Button {

    private static final String TAG = "GripButton";

    /**
     * Built from code with no attributes, so no theme color is applied.
     */
    public GripButton(Context context) {
        super(context);
    }

    public GripButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public GripButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlobalThemeColor);
        a.getBoolean(1, false);
        final boolean background = a.getBoolean(0, false);

        this.setTextColor(Properties.getInstance().getGlobalColor());
        if (background) this.setBackgroundColor(Properties.getInstance().getGlobalColor());
        
        // The TypedArray is recycled only after every read is done.
        a.recycle();
    }
}
