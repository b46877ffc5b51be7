package com.zenredor;

import android.content.res.AssetFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test double of the GIF decoder's native handle: the native library is not loaded, a GIF file
 * opens as a 1x1 picture without frames.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /**
     * Replaces the static initializer, so the class loads without its native library.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * The descriptor is neither read nor kept, and no file is opened.
     */
    @Implementation
    protected void __constructor__(AssetFileDescriptor descriptor) {
    }

    @Implementation
    protected int getWidth() {
        // One pixel each way, the same size ShadowGifDrawable reports.
        return 1;
    }

    @Implementation
    protected int getHeight() {
        return 1;
    }
}
