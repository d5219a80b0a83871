/*
 * Static bitmap helpers that each return a new bitmap. They scale by a matrix with optional aspect
 * keeping and filtering, draw a bitmap at reduced opacity over a solid color, and stack one bitmap
 * over another at the top-left.
 */
package love.imagemagic.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapTransforms {

    /**
     * The shorter overloads default to stretching without filtering.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        return scaleBitmap(bitmap, targetWidth, targetHeight, false);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight, boolean keepAspect) {
        return scaleBitmap(bitmap, targetWidth, targetHeight, keepAspect, false);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight, boolean keepAspect, boolean enhance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float xScale = (float) targetWidth / width;
        float yScale = (float) targetHeight / height;
        Matrix mat = new Matrix();
        if (keepAspect) {
            // The smaller factor makes the result fit inside the target: 400x200 into 100x100
            // gives s 0.25 and a 100x50 bitmap, where stretching would give 100x100.
            float s = Math.min(yScale, xScale);
            mat.postScale(s, s);
        } else {
            mat.postScale(xScale, yScale);
        }
        // enhance is passed as the filter flag, which turns on bilinear filtering while scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, mat, enhance);
    }

    /**
     * Creates a new bitmap with the target bitmap faded over the provided color
     */
    public static Bitmap fadeOverColor(Bitmap bitmap, float alpha, int fadeColor) {
        Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(modifiedBitmap);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        canvas.drawColor(fadeColor);
        // alpha is scaled to 0..255 and truncated, so 0.5 becomes 127.
        paint.setAlpha((int) (alpha * 255));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return modifiedBitmap;
    }

    public static Bitmap overlay(Bitmap background, Bitmap front) {
        if (background == null || front == null) {
            return null;
        }
        // The result takes the larger of the two sizes in each dimension. Both bitmaps are drawn
        // at the top-left, so a smaller front leaves the background visible to the right and
        // bottom.
        Bitmap bmOverlay = Bitmap.createBitmap(Math.max(background.getWidth(), front.getWidth()), Math.max(background.getHeight(), front.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        canvas.drawBitmap(background, 0, 0, paint);
        canvas.drawBitmap(front, 0, 0, paint);
        return bmOverlay;
    }
}
