/*
 * Builds a fade clip. Each call to nextFrame makes a fresh bitmap: it draws the source at falling
 * opacity over transparency, lays that over the background at the top-left, and blurs the result
 * with radius 15. The blurred last frame also goes to the listener, so the listener must be set
 * whenever there is at least one frame.
 */
package love.imagemagic.app.frames;

import android.graphics.Bitmap;
import android.graphics.Color;

import love.imagemagic.app.video.BitmapHolder;
import love.imagemagic.app.video.TimedFrame;
import love.imagemagic.app.core.AppInitializer;
import love.imagemagic.app.util.BitmapTransforms;
import love.imagemagic.app.util.ImageFilters;

/**
 * Fades the source, draws it over the background and blurs the result. Each frame lasts 33.
 */
public class FadeFrameSource extends FrameSource {

    private Bitmap sourceBitmap;
    private Bitmap backgroundBitmap;
    private int frameDelay;
    private int frameTotal;
    private BitmapHolder listener;
    private final float fadeAmount;

    public FadeFrameSource(Bitmap source, Bitmap background, int width, int height, float duration, float fadeAmount, BitmapHolder listener) {
        super(width, height);
        sourceBitmap = source;
        backgroundBitmap = background;
        frameDelay = 33;
        frameTotal = (int) duration / frameDelay;
        this.listener = listener;
        this.fadeAmount = fadeAmount;
    }

    @Override
    public int frameCount() {
        return frameTotal;
    }

    @Override
    public TimedFrame nextFrame() {
        Bitmap b;
        if (index >= frameCount()) {
            return null;
        }
        // ratio runs from 0 on the first frame to (n-1)/n on the last. With 30 frames and
        // fadeAmount 1 the alpha goes 1.0, then 0.5 at index 15, then about 0.03 at index 29, so
        // the faded amount never quite reaches fadeAmount.
        float ratio = (float) index / frameCount();

        b = BitmapTransforms.fadeOverColor(sourceBitmap, 1.0f-(fadeAmount * ratio), Color.TRANSPARENT);
        b = BitmapTransforms.overlay(backgroundBitmap, b);
        b = ImageFilters.blur(AppInitializer.getContext(), b, 15f);

        // Hand the last frame to the listener
        if (index == frameCount() - 1) {
            listener.setBitmap(b);
        }
        TimedFrame timedFrame = new TimedFrame(b, frameDelay);
        index++;
        return timedFrame;
    }

    @Override
    public void release() {

    }
}
