/*
 * LinearLayout whose background is always replaced by a state-aware shape in the app-wide colour,
 * filled or outlined according to its XML attributes.
 */
package com.zenredor.v2.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenredor.R;
import com.zenredor.util.Properties;

public class GripCustomLinearLayout extends LinearLayout {

    /**
     * No attributes here, so the default background is left as it is.
     */
    public GripCustomLinearLayout(Context context) {
        super(context);
    }

    public GripCustomLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        setCustomStyle(context, attrs);
    }

    public GripCustomLinearLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setCustomStyle(context, attrs);
    }

    private void setCustomStyle(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GripCustomLinearLayout);
        // Shadow and round corners both default to on; the details-container shape is never used
        // for this layout.
        boolean withShadow = typedArray.getBoolean(0,true);
        boolean roundCornered = typedArray.getBoolean(1,true);

        int color = Properties.getInstance().getGlobalColor();

        this.setBackground(CustomViewUtils.createBackground(context,color,withShadow,roundCornered,false));

        typedArray.recycle();
    }
}
