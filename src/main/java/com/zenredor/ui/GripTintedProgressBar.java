/*
 * A ProgressBar that colors its indicator with the global theme color when it is built with
 * attributes. The context-only constructor applies no color.
 */
package com.zenredor.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

public class GripTintedProgressBar extends ProgressBar {

    private static final String TAG = "GripTintedProgressBar";

    public GripTintedProgressBar(Context context) {
        super(context);
    }

    public GripTintedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageTint();
    }

    public GripTintedProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageTint();
    }

    private void setImageTint() {
        // From API 21 on, the indeterminate drawable gets a SRC_ATOP filter, which keeps its shape
        // and replaces its color, and the progress drawable is handed to UIUtils. Below API 21,
        // tint lists are set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each drawable is checked for null because a bar may lack either one.
            if (this.getIndeterminateDrawable() != null)
                this.getIndeterminateDrawable().setColorFilter(Properties.getInstance().getGlobalColor(), PorterDuff.Mode.SRC_ATOP);
            if (this.getProgressDrawable() != null)
                UIUtils.setProgressBackgroundGlobalTintAPI21(this);

        } else {
            this.setIndeterminateTintList(UIUtils.getGlobalColorTintList());
            this.setProgressTintList(UIUtils.getGlobalColorTintList());
        }
    }
}
