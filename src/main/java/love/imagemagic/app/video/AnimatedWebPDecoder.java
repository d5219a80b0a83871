package love.imagemagic.app.video;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;
import com.facebook.common.references.a_2;
import com.facebook.imagepipeline.animated.base.d;
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders every frame into its own full-size bitmap up front, then hands the frames out in order,
 * restarting until the loop count is used up.
 */
public class AnimatedWebPDecoder {
    private com.facebook.imagepipeline.animated.impl.b_2 frameProvider;
    private WebPImage image;
    private int index;
    /**
     * Integer.MAX_VALUE keeps looping in practice unless setLoopCount lowers it.
     */
    private int loopCount = Integer.MAX_VALUE;
    private int loopsDone = 0;
    private List<a_2<Bitmap>> cachedFrames;

    /**
     * Returns null if the bytes throw IllegalArgumentException or the count that getFrameCount()
     * reports is zero.
     */
    public static AnimatedWebPDecoder decode(byte[] bytes) {
        try {
            WebPImage image = WebPImage.a(bytes);
            if (image != null && image.c() > 0) {
                return new AnimatedWebPDecoder(image);
            }
        } catch (IllegalArgumentException e) {
        }
        return null;
    }

    private AnimatedWebPDecoder(WebPImage image) {
        this.image = image;
        // Must be assigned before renderAllFrames, which calls it.
        frameProvider = AnimatedWebPDecoder::createFrameProvider;
        cachedFrames = renderAllFrames(image, Bitmap.Config.ARGB_8888);
        index = 0;
    }

    private static com.facebook.imagepipeline.animated.base.a_2 createFrameProvider(d imageInfo,
                                                                                    Rect rect) {
        return new com.facebook.imagepipeline.animated.impl.a_2(
                new com.facebook.imagepipeline.animated.a.a_2(), imageInfo, rect);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public int getFrameCount() {
        return image.c();
    }

    /**
     * Returns null once loopCount passes are complete, and keeps returning null on later calls.
     * With loopCount 1, the frames play exactly once.
     */
    public BitmapFrame nextFrame() {
        if (index >= image.c()) {
            loopsDone++;
            if (loopsDone < loopCount) {
                index = 0;
            } else {
                return null;
            }
        }

        WebPFrame frame = image.a(index);
        BitmapFrame bitmapFrame = new BitmapFrame(cachedFrames.get(index).a(), frame.b());
        index++;

        return bitmapFrame;
    }

    private List<a_2<Bitmap>> renderAllFrames(com.facebook.imagepipeline.animated.base.b_2 animatedImage
            , Bitmap.Config bitmapConfig) {
        d info = d.a(animatedImage);
        com.facebook.imagepipeline.animated.base.a_2 result = frameProvider.get(info, null);
        // Must exist before compositing, because the compositor callback reads from it.
        List<a_2<Bitmap>> frames = new ArrayList<>(result.a());

        AnimatedImageCompositor compositor = new AnimatedImageCompositor(result,
                new AnimatedImageCompositor.a_2() {
                    @Override
                    public a_2<Bitmap> a(int frameNumber) {
                        return a_2.a(frames.get(frameNumber));
                    }

                    @Override
                    public void a(int frameNumber, Bitmap bitmap) {

                    }
                });

        // A frame that throws IllegalStateException while compositing is not added to the list.
        for (int i = 0; i < result.a(); i++) {
            a_2<Bitmap> bitmap = a_2.a(Bitmap.createBitmap(result.b(), result.c(), bitmapConfig),
                    com.facebook.imagepipeline.a.b_2.a());
            try {
                compositor.a(i, bitmap.a());
                frames.add(bitmap);
            } catch (IllegalStateException ignored) {

            }
        }

        return frames;
    }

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
