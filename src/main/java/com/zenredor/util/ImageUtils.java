/*
 * Computes a power-of-two sample size for decoding, and writes a bitmap as a PNG into the app
 * cache directory, recycling the bitmap afterwards.
 */
package com.zenredor.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class for image handling
 */
public class ImageUtils {
    public static int calculateInSampleSize(int imageWidth, int imageHeigth, int reqWidth, int reqHeight) {
        int calculateInSampleSize = 1;
        if(imageWidth > reqHeight || imageHeigth > reqWidth) {

            int halfHeight = imageWidth / 2;
            int halfWidth = imageHeigth / 2;

            // Doubles while both halved sides still exceed their limits. With 4000 and 3000
            // against 500 and 500, the value goes 1, 2, 4 and stops at 4, because 2000/4 is not
            // above 500.
            while ((halfHeight / calculateInSampleSize) > reqHeight
                    && (halfWidth / calculateInSampleSize) > reqWidth) {
                calculateInSampleSize *= 2;
            }
        }
        return calculateInSampleSize;
    }

    public static File writeBitmapToPngFile(Context pContext, Bitmap pBitmap, String pFilename) throws IOException {
        File file = new File(pContext.getCacheDir(), pFilename);
        // If a file of that name already exists, createNewFile keeps it and the stream below then
        // overwrites it.
        file.createNewFile();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        pBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();

        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();

        pBitmap.recycle();

        return file;
    }
}
