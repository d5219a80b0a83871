/*
 * Pixel helpers that measure how much of a bitmap's raw pixel data is zero and make a bitmap
 * filled with one color.
 */
package love.imagemagic.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;

public class BitmapUtils {

    public static float transparentRatio(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] array = buffer.array();
        int alphaCount = 0;
        // Counts every zero byte, in every channel and in any row padding, so a fully transparent
        // ARGB_8888 bitmap gives 1.0 and an opaque black one gives 0.75.
        for (byte b:array) {
            if (b == 0) {
                alphaCount++;
            }
        }
        return (float)alphaCount / (float)array.length;
    }

    public static Bitmap createSolidBitmap(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, w, h, paint);
        return bitmap;
    }
}
