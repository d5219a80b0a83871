// Stands in for Fresco's native animated WebP decoder (com.facebook.animated.webp.WebPImage, whose
// native library does not load under Robolectric). It reads the RIFF/WebP container itself
// (VP8X, ANIM and ANMF chunks) and hands each frame, wrapped as a standalone WebP file, to
// Android's own BitmapFactory, which decodes WebP in Robolectric's NATIVE graphics mode.
package love.imagemagic.app.stubs.host;

import android.graphics.BitmapFactory;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(value = WebPImage.class, isInAndroidSdk = false)
public class ShadowWebPImage {
    private int width;
    private int height;
    private int loopCount;
    private int sizeInBytes;
    private final List<Frame> frames = new ArrayList<>();

    /** One frame of the container: its place on the canvas and its bitstream as a WebP file. */
    static class Frame {
        int x, y, width, height, duration;
        boolean blend = true;
        boolean disposeToBackground;
        byte[] webp;
    }

    @Implementation
    protected static WebPImage create(byte[] bytes) {
        WebPImage image = new WebPImage();
        ShadowWebPImage shadow = Shadow.extract(image);
        shadow.parse(bytes);
        return image;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected int getFrameCount() {
        return frames.size();
    }

    @Implementation
    protected int getDuration() {
        int total = 0;
        for (Frame frame : frames) {
            total += frame.duration;
        }
        return total;
    }

    @Implementation
    protected int[] getFrameDurations() {
        int[] durations = new int[frames.size()];
        for (int i = 0; i < durations.length; i++) {
            durations[i] = frames.get(i).duration;
        }
        return durations;
    }

    @Implementation
    protected int getLoopCount() {
        return loopCount;
    }

    @Implementation
    protected int getSizeInBytes() {
        return sizeInBytes;
    }

    @Implementation
    protected WebPFrame getFrame(int index) {
        WebPFrame frame = ReflectionHelpers.callConstructor(WebPFrame.class,
                ClassParameter.from(long.class, 0L));
        ShadowWebPFrame shadow = Shadow.extract(frame);
        shadow.setFrame(frames.get(index));
        return frame;
    }

    /**
     * Empty in this stub, which holds only Java arrays and so has nothing to free, unlike Fresco's
     * WebPImage, whose dispose releases the native decoder state behind the image.
     */
    @Implementation
    protected void dispose() {
    }

    private void parse(byte[] bytes) {
        if (bytes.length < 12 || !fourCc(bytes, 0).equals("RIFF") || !fourCc(bytes, 8).equals("WEBP")) {
            throw new IllegalArgumentException("Not a WebP file");
        }
        sizeInBytes = bytes.length;
        boolean canvasKnown = false;
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            String id = fourCc(bytes, pos);
            int size = le32(bytes, pos + 4);
            int data = pos + 8;
            if (size < 0 || data + size > bytes.length) {
                throw new IllegalArgumentException("Truncated WebP chunk " + id);
            }
            switch (id) {
                case "VP8X":
                    width = le24(bytes, data + 4) + 1;
                    height = le24(bytes, data + 7) + 1;
                    canvasKnown = true;
                    break;
                case "ANIM":
                    loopCount = (bytes[data + 4] & 0xff) | (bytes[data + 5] & 0xff) << 8;
                    break;
                case "ANMF":
                    frames.add(parseFrame(bytes, data, size));
                    break;
                case "VP8 ":
                case "VP8L":
                    // A still image: one frame covering the canvas, decoded from the whole file.
                    Frame still = new Frame();
                    still.webp = bytes;
                    if (!canvasKnown) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(still.webp, 0, still.webp.length, bounds);
                        width = bounds.outWidth;
                        height = bounds.outHeight;
                    }
                    still.width = width;
                    still.height = height;
                    frames.add(still);
                    break;
                default:
                    break;
            }
            pos = data + size + (size & 1);
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("WebP without a canvas size");
        }
    }

    /** ANMF payload: X/2, Y/2, width-1, height-1, duration (24 bits each), flags, frame chunks. */
    private static Frame parseFrame(byte[] bytes, int data, int size) {
        Frame frame = new Frame();
        frame.x = le24(bytes, data) * 2;
        frame.y = le24(bytes, data + 3) * 2;
        frame.width = le24(bytes, data + 6) + 1;
        frame.height = le24(bytes, data + 9) + 1;
        frame.duration = le24(bytes, data + 12);
        int flags = bytes[data + 15];
        frame.blend = (flags & 0x02) == 0;
        frame.disposeToBackground = (flags & 0x01) != 0;
        byte[] chunks = Arrays.copyOfRange(bytes, data + 16, data + size);
        boolean hasAlpha = chunks.length >= 4 && fourCc(chunks, 0).equals("ALPH");
        frame.webp = hasAlpha ? wrap(frame.width, frame.height, chunks) : wrap(0, 0, chunks);
        return frame;
    }

    /**
     * Builds a standalone WebP file from chunks. With a size, a VP8X header marking alpha comes
     * first, as an ALPH chunk needs one.
     */
    private static byte[] wrap(int width, int height, byte[]... chunks) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write('W');
        body.write('E');
        body.write('B');
        body.write('P');
        if (width > 0) {
            writeAscii(body, "VP8X");
            writeLe(body, 10, 4);
            body.write(0x10);
            writeLe(body, 0, 3);
            writeLe(body, width - 1, 3);
            writeLe(body, height - 1, 3);
        }
        for (byte[] chunk : chunks) {
            body.write(chunk, 0, chunk.length);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        writeAscii(file, "RIFF");
        writeLe(file, body.size(), 4);
        byte[] bodyBytes = body.toByteArray();
        file.write(bodyBytes, 0, bodyBytes.length);
        return file.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int count) {
        for (int i = 0; i < count; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    private static String fourCc(byte[] bytes, int pos) {
        return new String(bytes, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static int le24(byte[] bytes, int pos) {
        return (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos + 2] & 0xff) << 16;
    }

    private static int le32(byte[] bytes, int pos) {
        return le24(bytes, pos) | (bytes[pos + 3] & 0xff) << 24;
    }
}
