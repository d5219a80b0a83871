/*
 * Composites each frame of an animated WebP decoder over a background in a single reused ARGB_8888
 * canvas. The background is drawn first if the holder has one. The decoded frame is then scaled to
 * fit within 70% of the output size, keeping its aspect, and centered on top. Frames are returned
 * with a 50 ms delay and all share the same bitmap, so the next call overwrites each one. The
 * result sink gets a mutable copy of the last frame.
 */
package love.imagemagic.app.frames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import love.imagemagic.app.video.AnimatedWebPDecoder;
import love.imagemagic.app.video.BitmapHolder;
import love.imagemagic.app.video.TimedFrame;
import love.imagemagic.app.util.BitmapTransforms;

public class OverlayFrameSource extends FrameSource {

    private AnimatedWebPDecoder source;
    private Paint paint;
    private Bitmap frameBitmap;
    private Canvas frameCanvas;

    private final BitmapHolder backgroundProvider;
    private final BitmapHolder resultSink;

    private float offsetX, offsetY;
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Constructs a frame source that overlays the frames of frontSource over a background
     * bitmap that is fetched from the background holder
     */
    public OverlayFrameSource(BitmapHolder background, int width, int height, AnimatedWebPDecoder frontSource, BitmapHolder resultSink) {
        super(width, height);
        source = frontSource;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
        backgroundProvider = background;
        this.resultSink = resultSink;

        // This is the box the decoded frames must fit in; a 1000x800 output gives 700x560.
        scaledWidth = (int) (width * 0.7f);
        scaledHeight = (int) (height * 0.7f);
    }

    @Override
    protected int frameCount() {
        if (source == null) {
            return 0;
        }
        return source.getFrameCount();
    }

    @Override
    public TimedFrame nextFrame() {
        if (source == null) {
            return null;
        }
        // Stays null, and index stays unchanged, when the decoder is missing or yields no frame.
        TimedFrame nextFrame = null;
        AnimatedWebPDecoder.BitmapFrame nextBitmap = source.nextFrame();
        if (nextBitmap != null) {
            // The canvas is never cleared, so when no background is available the previous frame's
            // pixels remain beneath the new one.
            if (backgroundProvider != null && backgroundProvider.getBitmap() != null) {
                frameCanvas.drawBitmap(backgroundProvider.getBitmap(), 0, 0, paint);
            }
            Bitmap curFrame = nextBitmap.getBitmap();
            Bitmap bmp = BitmapTransforms.scaleBitmap(curFrame, scaledWidth, scaledHeight, true, true);
            // Center the scaled frame in the canvas
            offsetX = (width - bmp.getWidth())/2 ;
            offsetY = (height - bmp.getHeight())/2;
            frameCanvas.drawBitmap(bmp, offsetX, offsetY, paint);

            // Hand a copy of the last frame to the result sink
            if (index == frameCount()-1) {
                // The copy is needed because frameBitmap keeps being drawn into after this frame.
                resultSink.setBitmap(frameBitmap.copy(frameBitmap.getConfig(), true));
            }

            nextFrame = new TimedFrame(frameBitmap, 50);
            index++;
        }
        return nextFrame;
    }

    @Override
    public void release() {

    }
}
