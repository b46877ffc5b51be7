/*
 * A text view that, when built with attributes such as during XML inflation, gets the global theme
 * color from Properties as its text color. It also uses that color as its background when the
 * GlobalThemeColor attribute at index 0 is true.
 */
package com.zenredor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenredor.R;
import com.zenredor.util.Properties;

public class GripTextView extends AppCompatTextView {

    private static final String TAG = "GripTextView";

    /**
     * This constructor has no attributes, so the text keeps its default color.
     */
    public GripTextView(Context context) {
        super(context);
    }

    public GripTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public GripTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlobalThemeColor);
        a.getBoolean(1, false);
        final boolean background = a.getBoolean(0, false);


        this.setTextColor(Properties.getInstance().getGlobalColor());
        if (background) this.setBackgroundColor(Properties.getInstance().getGlobalColor());
        // Recycled last, after every read from the TypedArray.
        a.recycle();
    }
}
