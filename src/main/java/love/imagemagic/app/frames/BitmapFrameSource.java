/*
 * Produces a still clip. The source bitmap is given directly or fetched once from a BitmapHolder,
 * and it is drawn into an ARGB_8888 buffer on the first nextFrame call. Every later call hands
 * back that same buffer with a 33 ms delay until frameCount frames are out. The holder constructor
 * chains to the bitmap one with null, so the fetch waits until rendering.
 */
package love.imagemagic.app.frames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import love.imagemagic.app.video.BitmapHolder;
import love.imagemagic.app.video.TimedFrame;

public class BitmapFrameSource extends FrameSource {

    private int frameDelay;
    private Bitmap sourceBitmap;
    private int frameTotal;
    private Bitmap renderedBitmap;
    private BitmapHolder bitmapProvider;

    public BitmapFrameSource(Bitmap source, int width, int height, float duration) {
        super(width, height);
        frameDelay = 33;
        // The cast applies to duration before the division, so this is integer division: 1000.9
        // becomes 1000, and 1000 / 33 gives 30 frames.
        frameTotal = (int) duration / frameDelay;
        renderedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        sourceBitmap = source;
    }

    public BitmapFrameSource(BitmapHolder provider, int width, int height, float duration) {
        this((Bitmap) null, width, height, duration);
        bitmapProvider = provider;
    }

    @Override
    public int frameCount() {
        return frameTotal;
    }

    @Override
    public TimedFrame nextFrame() {
        // Rendering happens only once, at index 0, so every frame carries the same pixels.
        if (index == 0) {
            renderSource();
        }
        if (index >= frameCount()) {
            return null;
        }
        index++;
        return new TimedFrame(renderedBitmap, frameDelay);
    }

    private void renderSource() {
        if (sourceBitmap == null && bitmapProvider != null ) {
            sourceBitmap = bitmapProvider.getBitmap();
        }
        Canvas canvas = new Canvas(renderedBitmap);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
    }

    @Override
    public void release() {

    }
}
