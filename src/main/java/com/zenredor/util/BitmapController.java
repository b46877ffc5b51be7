/*
 * Builds an ARGB_8888 bitmap of the requested size filled with one color, either edge to edge or
 * as a centered circle. If text is given, it draws that text in white near the middle and returns
 * the new bitmap.
 */
package com.zenredor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zenredor.v2.uicomponents.UiUtils;

public class BitmapController {


    public static Bitmap createBitmapWithText(String text, int colorToUse, int width, int height, boolean drawAsCircle) {

        Bitmap baseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(baseBitmap);

        if(drawAsCircle) {
            Paint paint = new Paint();
            paint.setColor(colorToUse);
            // The radius is half the width, so a bitmap that isn't square gets a circle that
            // either leaves bands above and below it or is cut off at the top and bottom.
            c.drawCircle(baseBitmap.getWidth() / 2f, baseBitmap.getHeight() / 2f, baseBitmap.getWidth() / 2f, paint);
        } else {
            c.drawColor(colorToUse);
        }

        c.drawBitmap(baseBitmap, 0, 0, null);

        if (text == null || text.isEmpty()) return baseBitmap;

        // Initialize and Set Paint object for drawing text on the canvas
        Paint textPaint = new Paint();
        // Text size scales with the bitmap height, so a 100 px tall bitmap gets 35 px text.
        textPaint.setTextSize((float) (height * .35));
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();

        textPaint.getTextBounds(text, 0, text.length(), bounds);


        int dpAsPixels = UiUtils.convertDpToPx(2);

        // Centering uses the measured text bounds in integer math, and x also subtracts 2 dp. The
        // y value is the baseline: height 100 and bounds height 30 give a baseline of 65.
        c.drawText(text,
                (baseBitmap.getWidth() - bounds.width() - dpAsPixels)/2,
                (baseBitmap.getHeight() + bounds.height())/2,
                textPaint);

        return baseBitmap;
    }
}
