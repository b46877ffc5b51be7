package com.zenredor.util.controllers;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap on the CPU, without RenderScript: two rounds of a horizontal and a vertical box
 * blur over all four ARGB channels, each pass a sliding window sum, so the cost does not grow with
 * the radius.
 */
public class FastBlur {

    private static final int PASSES = 2;

    /**
     * Returns the blurred bitmap. With canReuseInBitmap the given bitmap itself is blurred (it must
     * be mutable); otherwise a copy is. A radius below 1 leaves the pixels as they are.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // The copy is mutable ARGB_8888, as setPixels below needs. With a radius below 1 that copy
        // comes back unblurred.
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two int arrays of w * h each: a 1000 x 1000 bitmap needs about 8 MB for both.
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int pass = 0; pass < PASSES; pass++) {
            // Horizontal pass: h lines of w pixels, neighbours 1 apart, lines w apart. The
            // vertical pass swaps these and writes back into pixels, which then holds the result.
            blurLines(pixels, buffer, w, h, radius, 1, w);
            blurLines(buffer, pixels, h, w, radius, w, 1);
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Box-blurs `lines` lines of `length` pixels from src into dst. Pixel i of line n sits at
     * n * lineStep + i * step; pixels beyond the ends repeat the edge pixel.
     */
    private static void blurLines(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStep) {
        // Radius 2 gives a window of 5 pixels; each output channel is the mean of those 5.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Window sum for pixel 0; the edge pixel counts radius + 1 times because of clamping.
            for (int i = -radius; i <= radius; i++) {
                int p = src[start + clamp(i, length) * step];
                // >>> so an alpha of 255 does not come out negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division rounds down: with a window of 3, values 3, 3 and 4 (sum 10)
                // give 3.
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // Slides the window one step: pixel i - radius leaves and pixel i + radius + 1
                // enters, so each pixel costs the same at any radius.
                int out = src[start + clamp(i - radius, length) * step];
                int in = src[start + clamp(i + radius + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
