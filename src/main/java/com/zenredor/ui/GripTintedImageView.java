package com.zenredor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenredor.util.UIUtils;

/**
 * An ImageView whose image is tinted with the global color tint list from UIUtils when it is built
 * with attributes, as in XML inflation. The context-only constructor leaves the image untinted.
 */
public class GripTintedImageView extends ImageView {

    private static final String TAG = "GripTintedImageView";

    public GripTintedImageView(Context context) {
        super(context);
    }

    public GripTintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageTint();
    }

    public GripTintedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setImageTint();
    }

    private void setImageTint() {
        this.setImageTintList(UIUtils.getGlobalColorTintList());
    }
}
