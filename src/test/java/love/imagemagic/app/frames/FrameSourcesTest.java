/*
 * Checks the frame sources that feed video encoding: each one hands out TimedFrames from nextFrame
 * until it returns null. The tests cover a single bitmap, a fade between two bitmaps, a scratch
 * replayed from recorded touch events, and an overlay with no decoder. Every input is a solid 8x8
 * bitmap, so one pixel stands for the whole frame.
 */
package love.imagemagic.app.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;

import love.imagemagic.app.repositories.entities.ScratchedRecord.Event;
import love.imagemagic.app.video.BitmapHolder;
import love.imagemagic.app.video.TimedFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameSourcesTest {

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void bitmapSourceGivesDurationOver33FramesOfTheHolderBitmap() {
        BitmapHolder holder = new BitmapHolder();
        // With 100f the test expects exactly three frames of 33000 each, then null.
        BitmapFrameSource source = new BitmapFrameSource(holder, 8, 8, 100f);
        // The bitmap is set after the source is built and frames still show it, so the source
        // reads the holder after construction.
        holder.setBitmap(solid(Color.RED));
        for (int i = 0; i < 3; i++) {
            TimedFrame frame = source.nextFrame();
            assertEquals(33000, frame.getDuration());
            assertEquals(Color.RED, frame.getBitmap().getPixel(4, 4));
        }
        assertNull(source.nextFrame());
    }

    @Test
    public void fadeSourceFadesAndHandsItsLastFrameToTheHolder() {
        BitmapHolder holder = new BitmapHolder();
        // The fade runs from white to black in two frames: the first stays white (red 255) and the
        // last is about half way (red 127, within 2).
        FadeFrameSource source = new FadeFrameSource(solid(Color.WHITE), solid(Color.BLACK), 8, 8, 70f, 1f, holder);
        assertEquals(255, Color.red(source.nextFrame().getBitmap().getPixel(4, 4)), 2);
        // The holder stays empty until the last frame has been taken.
        assertNull(holder.getBitmap());
        TimedFrame last = source.nextFrame();
        assertEquals(127, Color.red(last.getBitmap().getPixel(4, 4)), 2);
        // The holder gets the very bitmap object of the last frame, not an equal copy.
        assertSame(last.getBitmap(), holder.getBitmap());
        assertNull(source.nextFrame());
    }

    @Test
    public void scratchSourceGivesOneFramePerEventWithClampedStep() {
        // A stroke at y 4: down at x 1, move to x 7, up at x 7. The source gives one frame per
        // event, three in all.
        List<Event> events = Arrays.asList(new Event(1, 4, MotionEvent.ACTION_DOWN),
                new Event(7, 4, MotionEvent.ACTION_MOVE), new Event(7, 4, MotionEvent.ACTION_UP));
        ScratchFrameSource source = new ScratchFrameSource(solid(Color.RED), solid(Color.BLUE), events, 2, 8, 8, 8, 8, 1000);
        assertEquals(8000, source.nextFrame().getDuration());
        // After the move, the centre shows the blue picture underneath, while the scratch layer at
        // (4,1), three pixels off the stroke's line, is still red.
        assertEquals(Color.BLUE, source.nextFrame().getBitmap().getPixel(4, 4));
        assertEquals(Color.RED, source.getScratchBitmap().getPixel(4, 1));
        source.nextFrame();
        assertNull(source.nextFrame());
        // Changing only the last argument from 1000 to 12 cuts the first frame's duration from
        // 8000 to 4000, which is the clamp the test name refers to.
        ScratchFrameSource clamped = new ScratchFrameSource(solid(Color.RED), solid(Color.BLUE), events, 2, 8, 8, 8, 8, 12);
        assertEquals(4000, clamped.nextFrame().getDuration());
    }

    @Test
    public void overlaySourceWithoutDecoderYieldsNone() {
        // A null decoder makes the first nextFrame return null.
        assertNull(new OverlayFrameSource(new BitmapHolder(), 8, 8, null, new BitmapHolder()).nextFrame());
    }
}
