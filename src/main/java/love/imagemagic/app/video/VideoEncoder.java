/*
 * An encoder thread that turns a FrameSequence into H.264 output. run configures a MediaCodec with
 * an input Surface, then drainEncoder loops. Whenever the codec has no output ready, the next
 * frame is drawn onto the surface's canvas. Encoded buffers are stamped with a running
 * presentation time and passed to the EncoderCallback, which also receives the output format and
 * at most one finish call. destroyed is true when cancel cleared running before the end of stream;
 * an exception in the loop skips the finish call and sets success to false.
 */
package love.imagemagic.app.video;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import timber.log.Timber;

class VideoEncoder extends Thread {
    /**
     * 1000 µs, so each dequeueOutputBuffer call waits at most 1 ms for output.
     */
    private final long timeoutUs;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * The running timestamp in microseconds. It is stamped on each written sample and then
     * advanced by the duration of the most recently drawn frame.
     */
    private long presentationTimeUs = 0;
    /**
     * Starts true and turns false only when the drain loop throws, so it reads true while encoding
     * is still in progress; the VideoCreator timeout reads it from its timer thread.
     */
    private boolean success = true;
    private EncoderCallback listener;
    private VideoCreator.FrameSequence frameSource;
    /**
     * cancel clears this from another thread, so volatile is needed for the loops here to see the
     * change.
     */
    private volatile boolean running = true;
    /**
     * Once end of input is signalled this stays true, so no more frames are drawn while the codec
     * drains what it still holds.
     */
    private boolean inputEnded;
    private Paint paint;
    private Surface surface;
    /**
     * The frame last taken from the sequence; it becomes null once the sequence ends.
     */
    private TimedFrame currentFrame;

    VideoEncoder(VideoCreator.FrameSequence frameSource) {
        this.frameSource = frameSource;
        bufferInfo = new MediaCodec.BufferInfo();
        timeoutUs = 1000;
        paint = new Paint();
    }

    void setCallback(EncoderCallback listener) {
        this.listener = listener;
    }

    /**
     * Sets up AVC with surface input at 3 Mbit/s, 30 fps and a key frame every 10 s. MediaCodec
     * requires createInputSurface after configure and before start, which is the order used here.
     */
    private void configureEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                frameSource.getWidth(),
                frameSource.getHeight());

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 3000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        surface = codec.createInputSurface();
        codec.start();
    }

    @Override
    public void run() {
        try {
            // A failure here is only printed; codec stays null, so the first drain call throws,
            // success becomes false, and releaseCodec runs.
            configureEncoder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            while (running) {
                drainEncoder();
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            Timber.d("release codec");
            releaseCodec();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    private void drainEncoder() {
        // If cancel cleared running between the check in run and this call, end of input is
        // signalled, the inner loop is skipped, and control goes straight to the destroyed finish.
        if (!running) {
            codec.signalEndOfInputStream();
        }

        // The buffer array is read only below Lollipop, and it is refreshed on
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

        while (running) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            // A new frame is drawn only when no output is pending, so drawing keeps pace with
            // encoding. When the sequence runs out, end of input is signalled, the frames still in
            // the codec are drained, and its end of stream gives the callback a normal finish.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (inputEnded)
                    continue;
                boolean frameRendered = renderFrame();
                if (!frameRendered) {
                    codec.signalEndOfInputStream();
                    inputEnded = true;
                    Timber.d("Decode finished");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                listener.onFormatChanged(newFormat);
            } else if (encoderStatus >= 0) {
                ByteBuffer encodedData;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    encodedData = codec.getOutputBuffer(encoderStatus);
                else
                    encodedData = encoderOutputBuffers[encoderStatus];

                // Codec-config buffers are dropped by zeroing their size; the muxer gets that data
                // through the format passed in onFormatChanged.
                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size > 0) {
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                    // The timestamp is applied before it is advanced, so with 40 ms frames the
                    // samples get 0, 40000 and 80000 µs. After the sequence ends currentFrame is
                    // null, and the timestamp stops growing.
                    bufferInfo.presentationTimeUs = presentationTimeUs;

                    if (currentFrame != null)
                        presentationTimeUs += currentFrame.getDuration();

                    if (listener != null)
                        listener.onSampleData(encodedData, bufferInfo);
                }

                codec.releaseOutputBuffer(encoderStatus, false);

                // The flag is checked after the buffer is released. Clearing running ends the loop
                // in run as well, so onFinished(false) is the only finish reported.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    listener.onFinished(false);
                    running = false;
                    return;
                }
            }
        }

        // This is reached only when cancel cleared running, so the finish is reported as
        // destroyed.
        if (listener != null)
            listener.onFinished(true);
    }

    /**
     * Stops encoding and waits for the thread to end, which reports the finish as destroyed.
     */
    void cancel() {
        running = false;
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The codec is stopped and released before its input surface; failures are printed, not
     * thrown.
     */
    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (surface != null) surface.release();
    }


    /**
     * A null canvas counts as drawn, so it never ends the input, and drawing is tried again on the
     * next idle poll. False comes back only when the frame sequence is exhausted.
     */
    private boolean renderFrame() {
        Canvas canvas = surface.lockCanvas(null);
        if (canvas != null) {
            try {
                return drawFrame(canvas);
            } finally {
                // The canvas is posted only when a frame was drawn on it, while the surface is
                // valid and encoding is still running.
                if (currentFrame != null && surface.isValid() && running)
                    surface.unlockCanvasAndPost(canvas);
            }
        } else {
            return true;
        }
    }

    /**
     * The bitmap is drawn at 0,0 without scaling, so a bitmap that is not the video size is
     * cropped or leaves part of the frame undrawn.
     */
    private boolean drawFrame(Canvas canvas) {
        currentFrame = frameSource.nextFrame();
        if (currentFrame == null) return false;
        canvas.drawBitmap(currentFrame.getBitmap(), 0, 0, paint);
        return true;
    }

    interface EncoderCallback {
        void onSampleData(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo);

        void onFinished(boolean destroyed);

        void onFormatChanged(MediaFormat format);
    }
}
