/*
 * An ImageButton whose image is tinted with the global color tint list from UIUtils when it is
 * built with attributes, as in XML inflation. The context-only constructor leaves the image
 * untinted.
 */
package com.zenredor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zenredor.util.UIUtils;

public class GripTintedImageButton extends ImageButton {

    private static final String TAG = "GripTintedImageButton";

    public GripTintedImageButton(Context context) {
        super(context);
    }

    public GripTintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageTint();
    }

    public GripTintedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageTint();
    }

    private void setImageTint() {
        this.setImageTintList(UIUtils.getGlobalColorTintList());
    }
}
