// Stands in for a video encoder's input surface (android.view.Surface from
// MediaCodec.createInputSurface, a device buffer queue). Built on Robolectric's own native-graphics
// ShadowNativeSurface, which every other surface keeps using: an encoder's surface gives a canvas
// on a bitmap of the video size, and each posted frame goes to ShadowEncoderMediaCodec as a PNG
// file, which comes out of the codec as one sample.
package love.imagemagic.app.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;

@Implements(Surface.class)
public class ShadowEncoderSurface extends ShadowNativeSurface {
    @RealObject
    private Surface realSurface;
    private ShadowEncoderMediaCodec codec;
    private Bitmap frame;

    void attach(ShadowEncoderMediaCodec codec, int width, int height) {
        this.codec = codec;
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected Canvas lockCanvas(Rect inOutDirty) {
        if (codec != null) {
            return new Canvas(frame);
        }
        return reflector(SurfaceReflector.class, realSurface).lockCanvas(inOutDirty);
    }

    @Implementation
    protected boolean isValid() {
        return codec != null || reflector(SurfaceReflector.class, realSurface).isValid();
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        if (codec != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
            codec.queueSample(png.toByteArray(), 0);
        } else {
            super.unlockCanvasAndPost(canvas);
        }
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockCanvas(Rect inOutDirty);

        @Direct
        boolean isValid();
    }
}
