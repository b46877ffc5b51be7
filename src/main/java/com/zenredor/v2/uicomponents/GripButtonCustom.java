/*
 * Button that styles itself from XML attributes and the app-wide colour from Properties. Depending
 * on the flags, it tints its text, gets a filled background that reacts to pressed and disabled
 * states, or only tints its compound drawables.
 */
package com.zenredor.v2.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.TextViewCompat;

import com.zenredor.R;
import com.zenredor.util.Properties;

public class GripButtonCustom extends AppCompatButton {

    /**
     * Creates the button with no styling, since there are no attributes to read.
     */
    public GripButtonCustom(Context context) {
        super(context);
    }

    public GripButtonCustom(Context context, AttributeSet attrs){
        super(context, attrs);
        setCustomStyle(context, attrs);
    }

    public GripButtonCustom(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setCustomStyle(context, attrs);
    }

    private void setCustomStyle(Context context, AttributeSet attrs){
        // Attributes are read by index into the GripButtonCustom styleable; by default tint,
        // shadow and the details shape are off and round corners are on.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GripButtonCustom);
        boolean withTint = typedArray.getBoolean(2,false);
        boolean withShadow = typedArray.getBoolean(0,false);
        boolean roundCornered = typedArray.getBoolean(1,true);
        boolean detailsContainer = typedArray.getBoolean(3,false);

        int color = Properties.getInstance().getGlobalColor();

        if (withTint) this.setTextColor(CustomViewUtils.getGlobalColorTintList(color));

        if (withShadow) this.setBackground(CustomViewUtils.createBackground(context,color,true,roundCornered,detailsContainer));
        // Without a shadow the default background is kept, and only the compound drawables follow
        // the state colours.
        if(!withShadow) TextViewCompat.setCompoundDrawableTintList(this, CustomViewUtils.getGlobalColorTintList(color));

        typedArray.recycle();
    }
}
