/*
 * Renders a scratch-reveal replay into an H.264 MP4 in the cache directory. createVideo scales
 * both bitmaps to 480 px wide, builds a FrameSequence that chains frame sources, and starts a
 * VideoEncoder thread that pulls frames from it. Encoded samples reach a MediaMuxer through the
 * encoder callback; the muxer track is added and started when the output format arrives, and the
 * finish callback stops the muxer and reports the file. A 3-second timer and cancel can also stop
 * the muxer. width and height are replaced by the video size in createVideo, before FrameSequence
 * reads them.
 */
package love.imagemagic.app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;
import love.imagemagic.app.R;
import love.imagemagic.app.repositories.entities.ScratchedRecord;
import love.imagemagic.app.util.BitmapTransforms;
import love.imagemagic.app.util.IoUtils;
import love.imagemagic.app.frames.BitmapFrameSource;
import love.imagemagic.app.frames.FadeFrameSource;
import love.imagemagic.app.frames.FrameSource;
import love.imagemagic.app.frames.OverlayFrameSource;
import love.imagemagic.app.frames.ScratchFrameSource;

public class VideoCreator {
    /**
     * Set by the finish callback on the encoder thread and read from other threads, hence
     * volatile; it is null until a run finishes and again after a cancelled run deletes its file.
     */
    private volatile File outputFile = null;
    private VideoEncoder encoder = null;
    private volatile VideoCreatedListener listener;
    private MediaMuxer muxer;
    /**
     * Assigned in onFormatChanged, which MediaCodec reports before the first encoded buffer, so
     * writeSampleData receives a track that exists.
     */
    private int muxerTrack;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private List<ScratchedRecord.Event> events;
    private int width;
    private int height;
    private int origWidth;
    private int origHeight;
    private float strokeWidth;
    private float offsetY;
    private float scale;
    private Context context;
    /**
     * Chooses whether the hold and fade after the scratch replay start from the second bitmap or
     * from the scratch source's own bitmap.
     */
    private boolean useSecondBitmap;
    private TimerTask timeoutTask;

    private VideoCreator(VideoCreatorBuilder builder) {
        firstBitmap = builder.firstBitmap;
        secondBitmap = builder.secondBitmap;
        events = builder.events;
        width = builder.width;
        height = builder.height;
        // Kept apart from width/height, which createVideo overwrites with the video size.
        origWidth = builder.width;
        origHeight = builder.height;
        strokeWidth = builder.strokeWidth;
        offsetY = builder.offsetY;
        scale = builder.scale;
        useSecondBitmap = builder.useSecondBitmap;
        context = builder.context;
    }

    /**
     * Needs a context and non-null bitmaps from the builder. It returns as soon as the encoder
     * thread starts; the result arrives later through the listener. An old temp.mp4 that cannot be
     * deleted ends the call with an IOException before anything is encoded.
     */
    public void createVideo() throws IOException {
        File file = new File(resolveCacheDir(context), "temp.mp4");

        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                throw new IOException();
            }
        }

        float w = 480f;
        // The height keeps the second bitmap's aspect ratio at a width of 480; for a 1080x1920
        // bitmap the ratio is 0.5625, so h = 853.33, which truncates to 853 and is then bumped to
        // 854 because H.264 encoders commonly require even dimensions.
        float h = w / ((float) secondBitmap.getWidth() / secondBitmap.getHeight());

        height = (int) h;
        // Makes the height even
        if (height % 2 != 0) {
            height++;
        }
        width = 480;

        // Both images are scaled to the video size so the frame sources and the encoder, which
        // draws each frame at 0,0, all work at one size.
        firstBitmap = BitmapTransforms.scaleBitmap(firstBitmap, width, height);
        secondBitmap = BitmapTransforms.scaleBitmap(secondBitmap, width, height);

        // FrameSequence reads the outer bitmaps and sizes in its constructor, so it has to be
        // created after the scaling above.
        final FrameSequence frameSource = new FrameSequence();
        // The thread is created here but started only at the end of this method, so the callback
        // and the muxer are already in place before any callback can fire.
        encoder = new VideoEncoder(frameSource);

        muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        encoder.setCallback(new VideoEncoder.EncoderCallback() {
            @Override
            public void onSampleData(ByteBuffer buffer,
                                     MediaCodec.BufferInfo bufferInfo) {
                if (bufferInfo.presentationTimeUs >= 0)
                    muxer.writeSampleData(muxerTrack, buffer, bufferInfo);
            }

            @Override
            public void onFinished(boolean destroyed) {
                Timber.d("create video did finish");
                // Runs on the encoder thread. The muxer is stopped in both outcomes; the file goes
                // to the listener only on a normal finish, and a cancelled run deletes it and
                // clears outputFile. The listener's return value is not used.
                muxer.stop();
                muxer.release();
                outputFile = file;
                if (listener != null && !destroyed) {
                    listener.createVideoFinish(file);
                } else if (destroyed) {
                    outputFile.delete();
                    outputFile = null;
                }
            }

            @Override
            public void onFormatChanged(MediaFormat format) {
                // The track is added and the muxer started in one step, because writeSampleData
                // needs a started muxer with that track.
                muxerTrack = muxer.addTrack(format);
                muxer.start();
            }
        });

        encoder.start();
        // The timer starts only after the encoder thread, so its 3 seconds are counted from the
        // start of encoding.
        scheduleTimeout();
    }

    /**
     * Before createVideo, encoder and muxer are null and only the null checks run. If onFinished
     * already stopped and released the muxer, the repeat stop throws inside stopMuxer and is
     * swallowed there.
     */
    public void cancel() {
        if (timeoutTask != null)
            timeoutTask.cancel();
        // The encoder stops first, so nothing writes to the muxer once it is stopped here.
        if (encoder != null)
            encoder.cancel();
        stopMuxer();
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Objects.equals compares the lists element by element, and two null lists also match; the
     * answer is true only once a finished file exists.
     */
    public boolean isCreatedFor(List<ScratchedRecord.Event> events) {
        return Objects.equals(events, this.events) && outputFile != null;
    }

    public void setListener(VideoCreatedListener listener) {
        this.listener = listener;
    }

    /**
     * After 3000 ms the task acts only if the encoder reports failure, which happens only when its
     * drain loop threw; a run that is still encoding without error is left alone. The Timer is a
     * daemon, so its thread does not keep the process alive, and each call creates a new Timer.
     */
    private void scheduleTimeout() {
        if (timeoutTask != null)
            timeoutTask.cancel();

        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (encoder != null &&
                        !encoder.isSuccess()) {
                    stopMuxer();
                    listener.createVideoFinish(null);
                }
            }
        };

        Timer timer = new Timer(true);
        timer.schedule(timeoutTask, 3000);
    }

    /**
     * Any exception from stop or release is swallowed, for example when the muxer was never
     * started or was already released.
     */
    public void stopMuxer() {
        try {
            if (muxer != null) {
                muxer.stop();
                muxer.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The external cache directory is preferred; getExternalCacheDir returns null when external
     * storage is unavailable, and then the internal cache is used.
     */
    private File resolveCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir == null ? context.getCacheDir() : dir;
    }

    /**
     * Does no validation; any field left unset keeps its Java default of null, 0 or false.
     */
    public static final class VideoCreatorBuilder {
        private Bitmap firstBitmap;
        private Bitmap secondBitmap;
        private List<ScratchedRecord.Event> events;
        private int width;
        private int height;
        private float strokeWidth;
        private float offsetY;
        private float scale;
        private boolean useSecondBitmap;
        private Context context;

        public VideoCreatorBuilder setFirstBitmap(Bitmap firstBitmap) {
            this.firstBitmap = firstBitmap;
            return this;
        }

        public VideoCreatorBuilder setSecondBitmap(Bitmap secondBitmap) {
            this.secondBitmap = secondBitmap;
            return this;
        }

        public VideoCreatorBuilder setEvents(List<ScratchedRecord.Event> events) {
            this.events = events;
            return this;
        }

        public VideoCreatorBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public VideoCreatorBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public VideoCreatorBuilder setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public VideoCreatorBuilder setOffsetY(float offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public VideoCreatorBuilder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public VideoCreatorBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public VideoCreatorBuilder setUseSecondBitmap(boolean useSecondBitmap) {
            this.useSecondBitmap = useSecondBitmap;
            return this;
        }

        public VideoCreator build() {
            return new VideoCreator(this);
        }
    }


    public interface VideoCreatedListener {
        File createVideoFinish(File file);
    }

    /**
     * Plays the frame sources in list order: each one supplies frames until it returns null, then
     * it is released and the next one takes over.
     */
    class FrameSequence {
        private ArrayList<FrameSource> effects = new ArrayList<>();
        private int frameIndex = 0;

        FrameSequence() {
            // Gets both the video size and the builder's original size, along with the bitmaps
            // already scaled to the video size.
            ScratchFrameSource scratchFrameSource = new ScratchFrameSource(firstBitmap, secondBitmap,
                    events, strokeWidth, width, height, origWidth, origHeight, 6000);

            effects.add(scratchFrameSource);

            // In the false case lastFrame is the scratch source's own bitmap object, so the hold
            // and fade use that bitmap as it stands when they draw.
            Bitmap lastFrame = useSecondBitmap ? secondBitmap : scratchFrameSource.getScratchBitmap();
            effects.add(new BitmapFrameSource(lastFrame, width, height,1250));

            BitmapHolder fadeResult = new BitmapHolder();

            // A solid black frame at video size, used as the target of the fade.
            Bitmap black = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(black);
            canvas.drawColor(Color.BLACK);

            // fadeResult is also handed to the BitmapFrameSource added after the fade, so that
            // hold shows whatever bitmap the fade source leaves in the shared holder.
            FrameSource fadeBlackFrameSource = new FadeFrameSource(lastFrame,
                    black, width, height, 500,
                    0.8f, fadeResult);
            effects.add(fadeBlackFrameSource);

            effects.add(new BitmapFrameSource(fadeResult, width, height, 500));

            BitmapHolder finalResult = new BitmapHolder();
            // If the raw animation cannot be read, or decode returns null and setLoopCount throws,
            // the exception is logged and the overlay step is left out; the final hold is still
            // added, with finalResult untouched by any overlay.
            try {
                final InputStream inputStream = context
                        .getResources()
                        .openRawResource(R.raw.video);
                AnimatedWebPDecoder animatedImageDecoder = AnimatedWebPDecoder.decode(IoUtils.readBytes(inputStream));
                // With a loop count of 1 the decoder returns null after one pass, which lets the
                // overlay step come to an end.
                animatedImageDecoder.setLoopCount(1);

                OverlayFrameSource overlayFrameSource = new OverlayFrameSource(fadeResult, width,
                        height, animatedImageDecoder, finalResult);
                effects.add(overlayFrameSource);
            } catch (Exception e) {
                Timber.e(e);
            }

            effects.add(new BitmapFrameSource(finalResult, width, height,1500));
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * An exhausted source is released and the call recurses to the next, so the recursion is
         * never deeper than the number of sources. Null is returned only once every source is
         * spent, and the encoder takes that as end of input; later calls return null without
         * releasing anything again.
         */
        public TimedFrame nextFrame() {
            TimedFrame timer = null;

            if (frameIndex < effects.size()) {
                FrameSource effect = effects.get(frameIndex);
                timer = effect.nextFrame();

                if (timer == null) {
                    effect.release();
                    frameIndex++;
                    return nextFrame();
                }
            }

            return timer;
        }
    }
}
