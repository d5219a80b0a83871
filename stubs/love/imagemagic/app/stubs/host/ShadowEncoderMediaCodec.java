// Stands in for the device's hardware video encoder (android.media.MediaCodec with an input
// surface), which under Robolectric gives no input surface and no end of stream. Built on
// Robolectric's own ShadowMediaCodec: createInputSurface gives a Surface (ShadowEncoderSurface)
// whose posted frames are queued, as PNG files, through the codec's own input buffers, so each
// frame comes out as one encoded sample after the output format change; signalEndOfInputStream
// queues the end of stream.
package love.imagemagic.app.stubs.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {
    /** Room for one PNG frame per buffer (a 480 x 854 frame is at most about 1.6 MB). */
    private static final int SAMPLE_BUFFER_SIZE = 4 * 1024 * 1024;

    @RealObject
    private MediaCodec realCodec;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && nameIsType && name.startsWith("video/")) {
            addEncoder(name, new CodecConfig(SAMPLE_BUFFER_SIZE, SAMPLE_BUFFER_SIZE,
                    (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        Surface surface = new Surface(new SurfaceTexture(false));
        ShadowEncoderSurface shadow = Shadow.extract(surface);
        shadow.attach(this, format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT));
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueSample(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Feeds one sample through a free input buffer, which the codec passes to its output. */
    void queueSample(byte[] sample, int flags) {
        int index = realCodec.dequeueInputBuffer(-1);
        ByteBuffer buffer = realCodec.getInputBuffer(index);
        buffer.put(sample);
        realCodec.queueInputBuffer(index, 0, sample.length, System.nanoTime() / 1000, flags);
    }
}
