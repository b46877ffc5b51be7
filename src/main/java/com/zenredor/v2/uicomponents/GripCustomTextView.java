/*
 * Text view that can use the app-wide colour from Properties for its text, through a state list,
 * and for a plain background, as chosen by XML attributes.
 */
package com.zenredor.v2.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenredor.R;
import com.zenredor.util.Properties;

public class GripCustomTextView extends AppCompatTextView {

    /**
     * No attributes here, so neither tint is applied.
     */
    public GripCustomTextView(Context context) {
        super(context);
    }

    public GripCustomTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public GripCustomTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GripCustomTextView);
        boolean withTint = typedArray.getBoolean(1,false);
        boolean withTintBackground = typedArray.getBoolean(0,false);

        int color = Properties.getInstance().getGlobalColor();

        if (withTint) this.setTextColor(CustomViewUtils.getGlobalColorTintList(color));
        // A flat colour with no pressed or disabled variants, unlike the tinted text.
        if (withTintBackground) this.setBackgroundColor(color);

        // Recycled only after both values are read; the array must not be used afterwards.
        typedArray.recycle();
    }


}
