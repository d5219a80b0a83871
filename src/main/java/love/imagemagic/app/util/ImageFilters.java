/*
 * Bitmap filters: a RenderScript Gaussian blur into a new bitmap, an in-place lighting color
 * filter, and grayscale conversion into a new bitmap by setting saturation to zero.
 */
package love.imagemagic.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageFilters {

    public static Bitmap blur(Context context, Bitmap image, float blurAmount) {
        if (image == null || image.isRecycled()) {
            return null;
        }
        Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // A RenderScript context is created on each call and destroyed after the copy back, so
        // every blur pays its setup cost. ScriptIntrinsicBlur accepts radii above 0 and up to 25.
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation input = Allocation.createFromBitmap(renderScript, image);
        Allocation output = Allocation.createFromBitmap(renderScript, outputBitmap);
        scriptIntrinsicBlur.setRadius(blurAmount);
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(outputBitmap);
        renderScript.destroy();
        return outputBitmap;
    }

    public static void applyLighting(Bitmap bitmap, int mul, int add) {
        // Draws the bitmap onto itself through the filter, so it changes the pixels in place and
        // needs a mutable bitmap. Each channel becomes channel * mul / 255 + add, clamped to 255.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        LightingColorFilter filter = new LightingColorFilter(mul, add);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    public static Bitmap toGrayscale(Bitmap bmpOriginal)
    {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        ColorMatrix cm = new ColorMatrix();

        // Grayscale
        cm.setSaturation(0);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bmpOriginal, 0, 0, paint);

        return bmpGrayscale;
    }
}
