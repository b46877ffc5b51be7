/*
 * Produces blurred or greyscale copies of bitmaps with RenderScript intrinsics; the Bitmap-only
 * overload blurs with FastBlur instead. The Context overloads create a RenderScript from the
 * application context, delegate to the RenderScript overload, then destroy it. Each RenderScript
 * path recycles the input bitmap, so callers must keep only the returned bitmap.
 */
package com.zenredor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;

import com.zenredor.App;
import com.zenredor.util.controllers.FastBlur;

public class ImageController {

    //helper to use RenderScript with blur
    static public Bitmap blurBitmap (Context context, Bitmap image){
        RenderScript renderScript = RenderScript.create(context.getApplicationContext());

        Bitmap output = blurBitmap(renderScript,image);
        renderScript.destroy();

        return output;
    }

    static public Bitmap blurBitmap (Bitmap image){
        return FastBlur.doBlur(image, (int) App.PROFILE_CARD_BACKGROUND_BLUR_RADIUS, false);
    }

    //helper to use RenderScript with blur
    static public Bitmap blurBitmap (RenderScript renderScript, Bitmap image){

            /*
            Bitmaps width and height must be a multiple of 8.
            */
        boolean scaled = false; // false indicate we didn't create a new mScaledImage

        Bitmap mScaledImage = image;
        // Sizes are trimmed down to multiples of 8, not padded. A 1001 x 750 image becomes 1000 x
        // 744, losing up to 7 pixels on each axis.
        if ((mScaledImage.getWidth() % 8 != 0) || (mScaledImage.getHeight() % 8 != 0)){
            int mWidth = mScaledImage.getWidth() - (mScaledImage.getWidth()%8);
            int height = mScaledImage.getHeight() - (mScaledImage.getHeight()%8);
            mScaledImage = Bitmap.createScaledBitmap(image, mWidth, height, false);

            scaled = true; // createScaledBitmap will create a new mScaledImage
        }
        if (scaled){
            // The input is freed as soon as the scaled copy exists, so from here only mScaledImage
            // holds usable pixels.
            image.recycle();
        }
        Bitmap output = Bitmap.createBitmap(mScaledImage.getWidth(), mScaledImage.getHeight(),
                Bitmap.Config.ARGB_8888);

        final ScriptIntrinsicBlur input = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));

        Allocation tmpIn = Allocation.createFromBitmap(renderScript, mScaledImage,
                Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());

        // Both blur paths use App.PROFILE_CARD_BACKGROUND_BLUR_RADIUS, and ScriptIntrinsicBlur
        // accepts only radii above 0 and up to 25.
        input.setRadius(App.PROFILE_CARD_BACKGROUND_BLUR_RADIUS);
        input.setInput(tmpIn);
        input.forEach(tmpOut);

        tmpOut.copyTo(output);

        // When no scaling happened, mScaledImage is the input itself, so this also frees the
        // caller's bitmap.
        mScaledImage.recycle();
        if (!scaled){
            image.recycle();
        }

        return output;
    }

    static public Bitmap greyScaleBitmap (Context context, Bitmap image){
        RenderScript renderScript = RenderScript.create(context.getApplicationContext());
        Bitmap output = greyScaleBitmap(renderScript, image);

        renderScript.destroy();

        return output;
    }

    static public Bitmap greyScaleBitmap (RenderScript renderScript, Bitmap image){
        Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        ScriptIntrinsicColorMatrix scriptIntrinsicColorMatrix = ScriptIntrinsicColorMatrix.create(renderScript, Element.U8_4 (renderScript));

        // The output keeps the input's size and is ARGB_8888, and no multiple-of-8 trimming is
        // done on this path.
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, output);

        scriptIntrinsicColorMatrix.setGreyscale();
        scriptIntrinsicColorMatrix.forEach(tmpIn, tmpOut);

        tmpOut.copyTo(output);
        image.recycle();
        return output;
    }
}
