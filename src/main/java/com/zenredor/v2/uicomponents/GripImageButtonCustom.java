/*
 * Image button that, whichever constructor is used, gets an outlined rounded background and a
 * state-aware image tint in the app-wide colour.
 */
package com.zenredor.v2.uicomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.zenredor.util.Properties;

public class GripImageButtonCustom extends AppCompatImageButton {

    public GripImageButtonCustom(Context context) {
        super(context);
        setImageTint(context);
    }

    public GripImageButtonCustom(Context context, AttributeSet attrs){
        super(context, attrs);
        setImageTint(context);
    }

    public GripImageButtonCustom(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setImageTint(context);
    }

    private void setImageTint(Context context){
        int color = Properties.getInstance().getGlobalColor();

        // Passing withShadow as false gives a transparent fill with a coloured stroke; the
        // background and the image tint both read the same global colour.
        this.setBackground(CustomViewUtils.createBackground(context,color,false,true,false));
        this.setImageTintList(CustomViewUtils.getGlobalColorTintList(Properties.getInstance().getGlobalColor()));
    }
}
