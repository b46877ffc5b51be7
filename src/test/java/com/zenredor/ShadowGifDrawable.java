package com.zenredor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test double of the GIF decoder's drawable, whose native library can't load under Robolectric:
 * the swipe screen's loading spinner is created and started, and shows nothing. Its file handle
 * ({@link ShadowGifInfoHandle}) opens nothing.
 */
@Implements(className = "pl.droidsonroids.gif.GifDrawable", isInAndroidSdk = false)
public class ShadowGifDrawable {

    /**
     * Only start and stop are tracked, so that isRunning answers as a started animation would.
     */
    private boolean running;

    @Implementation
    protected void start() {
        running = true;
    }

    @Implementation
    protected void stop() {
        running = false;
    }

    @Implementation
    protected boolean isRunning() {
        return running;
    }

    @Implementation
    protected void reset() {
    }

    @Implementation
    protected void recycle() {
    }

    @Implementation
    protected void setSpeed(float factor) {
    }

    @Implementation
    protected void setColorFilter(ColorFilter filter) {
    }

    @Implementation
    protected boolean setVisible(boolean visible, boolean restart) {
        // Reports that the visibility did not change.
        return false;
    }

    @Implementation
    protected void onBoundsChange(Rect bounds) {
    }

    @Implementation
    protected void draw(Canvas canvas) {
    }

    @Implementation
    protected void invalidateSelf() {
    }

    @Implementation
    protected int getIntrinsicWidth() {
        // One pixel, so anything that measures the drawable gets a non-zero size. This matches
        // ShadowGifInfoHandle.
        return 1;
    }

    @Implementation
    protected int getIntrinsicHeight() {
        return 1;
    }

    @Implementation
    protected boolean isStateful() {
        return false;
    }
}
