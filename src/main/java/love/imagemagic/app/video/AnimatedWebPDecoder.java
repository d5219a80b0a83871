/*
 * Decodes animated WebP bytes with Fresco's WebPImage and composites every frame up front into
 * full-size ARGB_8888 bitmaps, then hands them out one at a time with each frame's duration.
 * decode builds the instance, and the constructor fills cachedFrames through renderAllFrames,
 * which depends on frameProvider being set just before. nextFrame walks index through the cached
 * list and wraps it back to 0 until loopCount passes are done. The bitmaps stay held by the cached
 * CloseableReferences; BitmapFrame only points at them, so the same Bitmap object comes back on
 * every loop.
 */
package love.imagemagic.app.video;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor;

import java.util.ArrayList;
import java.util.List;

public class AnimatedWebPDecoder {
    private com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendProvider frameProvider;
    private WebPImage image;
    private int index;
    /**
     * Integer.MAX_VALUE means the animation keeps looping unless setLoopCount lowers it; loopsDone
     * is compared against it on each wrap.
     */
    private int loopCount = Integer.MAX_VALUE;
    private int loopsDone = 0;
    private List<CloseableReference<Bitmap>> cachedFrames;

    /**
     * Returns null when WebPImage.create throws IllegalArgumentException, returns null, or yields
     * zero frames, so callers get either a decoder with at least one frame or null.
     */
    public static AnimatedWebPDecoder decode(byte[] bytes) {
        try {
            WebPImage image = WebPImage.create(bytes);
            if (image != null && image.getFrameCount() > 0) {
                return new AnimatedWebPDecoder(image);
            }
        } catch (IllegalArgumentException e) {
        }
        return null;
    }

    private AnimatedWebPDecoder(WebPImage image) {
        this.image = image;
        // Must be assigned before renderAllFrames runs, because that method calls
        // frameProvider.get; swapping these lines would hit a null provider.
        frameProvider = AnimatedWebPDecoder::createFrameProvider;
        cachedFrames = renderAllFrames(image, Bitmap.Config.ARGB_8888);
        index = 0;
    }

    private static com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend createFrameProvider(AnimatedImageResult imageInfo,
                                                                                    Rect rect) {
        return new com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendImpl(
                new com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil(), imageInfo, rect);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public int getFrameCount() {
        return image.getFrameCount();
    }

    /**
     * Each time index passes the last frame one loop is counted. With 3 frames and loopCount 2 the
     * calls return frames 0,1,2,0,1,2 and then null; with loopCount 1 the first wrap gives
     * loopsDone 1, which is not below 1, so null follows a single pass. Calls after that keep
     * returning null.
     */
    public BitmapFrame nextFrame() {
        if (index >= image.getFrameCount()) {
            loopsDone++;
            if (loopsDone < loopCount) {
                index = 0;
            } else {
                return null;
            }
        }

        WebPFrame frame = image.getFrame(index);
        BitmapFrame bitmapFrame = new BitmapFrame(cachedFrames.get(index).get(), frame.getDurationMs());
        index++;

        return bitmapFrame;
    }

    private List<CloseableReference<Bitmap>> renderAllFrames(com.facebook.imagepipeline.animated.base.AnimatedImage animatedImage
            , Bitmap.Config bitmapConfig) {
        // The backend is built with a null bounds rect, and its width and height set the size of
        // every rendered bitmap.
        AnimatedImageResult info = AnimatedImageResult.forAnimatedImage(animatedImage);
        com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend result = frameProvider.get(info, null);
        List<CloseableReference<Bitmap>> frames = new ArrayList<>(result.getFrameCount());

        AnimatedImageCompositor compositor = new AnimatedImageCompositor(result,
                new AnimatedImageCompositor.Callback() {
                    @Override
                    public CloseableReference<Bitmap> getCachedBitmap(int frameNumber) {
                        // Gives the compositor a clone of an already rendered frame, so frames
                        // drawn on top of earlier ones can start from that bitmap without taking
                        // over the list's own reference.
                        return CloseableReference.cloneOrNull(frames.get(frameNumber));
                    }

                    @Override
                    public void onIntermediateResult(int frameNumber, Bitmap bitmap) {

                    }
                });

        // A frame that throws IllegalStateException while compositing keeps what was drawn of it, so
        // the list stays indexed by frame number.
        for (int i = 0; i < result.getFrameCount(); i++) {
            // Each bitmap's reference uses SimpleBitmapReleaser, which frees the bitmap when the
            // last reference is closed.
            CloseableReference<Bitmap> bitmap = CloseableReference.of(Bitmap.createBitmap(result.getWidth(), result.getHeight(), bitmapConfig),
                    com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser.getInstance());
            frames.add(bitmap);
            try {
                compositor.renderFrame(i, bitmap.get());
            } catch (IllegalStateException ignored) {

            }
        }

        return frames;
    }

    /**
     * Pairs a cached frame bitmap with that frame's duration in milliseconds, as reported by
     * WebPFrame.
     */
    public static class BitmapFrame {
        private Bitmap bitmap;
        private int duration;

        private BitmapFrame(Bitmap bitmap, int duration) {
            this.bitmap = bitmap;
            this.duration = duration;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
