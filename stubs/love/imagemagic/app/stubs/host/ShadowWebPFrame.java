// Stands in for one frame of Fresco's native animated WebP decoder
// (com.facebook.animated.webp.WebPFrame, native code that does not load under Robolectric): the
// frame's place and timing come from ShadowWebPImage's container parsing, and its pixels from
// Android's own BitmapFactory, which decodes WebP in Robolectric's NATIVE graphics mode.
package love.imagemagic.app.stubs.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.facebook.animated.webp.WebPFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebPFrame.class, isInAndroidSdk = false)
public class ShadowWebPFrame {
    private ShadowWebPImage.Frame frame;

    void setFrame(ShadowWebPImage.Frame frame) {
        this.frame = frame;
    }

    /**
     * Like the native decoder, writes the frame scaled to width x height over the top-left of the
     * bitmap, replacing what was there (alpha included).
     */
    @Implementation
    protected void renderFrame(int width, int height, Bitmap bitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(frame.webp, 0, frame.webp.length, options);
        if (decoded == null) {
            throw new IllegalStateException("Frame could not be decoded");
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(bitmap).drawBitmap(decoded, null, new Rect(0, 0, width, height), paint);
        decoded.recycle();
    }

    @Implementation
    protected int getDurationMs() {
        return frame.duration;
    }

    @Implementation
    protected int getWidth() {
        return frame.width;
    }

    @Implementation
    protected int getHeight() {
        return frame.height;
    }

    @Implementation
    protected int getXOffset() {
        return frame.x;
    }

    @Implementation
    protected int getYOffset() {
        return frame.y;
    }

    @Implementation
    protected boolean shouldDisposeToBackgroundColor() {
        return frame.disposeToBackground;
    }

    @Implementation
    protected boolean isBlendWithPreviousFrame() {
        return frame.blend;
    }

    @Implementation
    protected void dispose() {
    }
}
