/*
 * Drives one scratch session on the current ScratchView through the root layout and checks how
 * drawing, reveal percent and the bottom buttons respond. A first 200-pixel stroke changes only
 * pixels inside its stroke band, and the next button appears only after the finger lifts.
 * Full-width strokes every 20 rows then enable saving partway through and finish the reveal at 100
 * percent, which switches the drawables. A final tap on the revealed view only scales it up and
 * back, records no touch events and raises the rate event counter to 1.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.R;
import love.imagemagic.app.views.ScratchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    static void touch(MainActivity a, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are given relative to the view and shifted by its top, because the events
        // are dispatched to the root.
        a.root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y + a.getCurrentView().getTop(), 0));
    }

    /** A horizontal stroke at y of the current view, from x0 to x1, without lifting. */
    static void drag(MainActivity a, float y, float x0, float x1) {
        touch(a, MotionEvent.ACTION_DOWN, x0, y);
        // Moves in 20-pixel steps; from 60 to 260 that gives ten MOVE events (80 to 260) after the
        // DOWN.
        for (float x = x0 + 20; x <= x1; x += 20)
            touch(a, MotionEvent.ACTION_MOVE, x, y);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A fresh ARGB_8888 bitmap is used so that pixels can be compared; the view must already have
     * a non-zero size.
     */
    static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void strokesRevealAndSetButtons() {
        MainActivity a = AppHost.launchUntilShown();
        ScratchView v = a.getCurrentView();
        int w = v.getWidth(), h = v.getHeight(), y0 = h / 2;
        Bitmap before = draw(v);
        assertFalse(a.buttonSave.isEnabled());

        drag(a, y0, 60, 260);
        idle(400);
        // While the finger is still down, the next button stays hidden.
        assertEquals(View.GONE, a.buttonNext.getVisibility());
        touch(a, MotionEvent.ACTION_UP, 260, y0);
        idle(400);
        assertEquals(View.VISIBLE, a.buttonNext.getVisibility());
        assertEquals(1f, a.buttonNext.getAlpha(), 0);

        Bitmap after = draw(v);
        // r is half the stroke width plus a 2-pixel margin. For example, a 40-pixel stroke gives r
        // = 22, so changes are allowed for x 38 to 282 and within 22 rows of y0.
        int r = v.getStrokeWidth() / 2 + 2;
        assertNotEquals(before.getPixel(160, y0), after.getPixel(160, y0));
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                if (before.getPixel(x, y) != after.getPixel(x, y))
                    assertTrue(x + "," + y, x >= 60 - r && x <= 260 + r && Math.abs(y - y0) <= r);
        float p1 = v.getRevealPercent();
        // One stroke reveals more than 0 and less than 10 percent, which leaves saving off and the
        // overlay at alpha 0.1.
        assertTrue(p1 > 0 && p1 < 10);
        assertFalse(a.buttonSave.isEnabled());
        assertEquals(0.1f, a.bottomButtonOverlay.getAlpha(), 0.001);

        for (int y = 0; y <= h; y += 20) {
            // Each stroke runs from 20 pixels left of the view to 20 pixels past its width so that
            // the whole row is covered.
            drag(a, y, -20, w + 20);
            touch(a, MotionEvent.ACTION_UP, w + 20, y);
            // After the four rows 0 to 60, saving and both share buttons are on, the overlay sits
            // at 0.5, and save still uses button_save.
            if (y == 60) {
                idle(100);
                assertTrue(v.getRevealPercent() > p1 && v.getRevealPercent() < 98);
                assertTrue(a.buttonSave.isEnabled() && a.buttonInsta.isEnabled() && a.buttonShare.isEnabled());
                assertEquals(0.5f, a.bottomButtonOverlay.getAlpha(), 0.001);
                assertEquals(R.drawable.button_save, shadowOf(a.buttonSave.getDrawable()).getCreatedFromResId());
            }
        }
        idle(400);
        // Once all rows are done, the view counts as revealed at exactly 100 and both buttons
        // switch to their _95 drawables.
        assertTrue(v.isRevealed());
        assertEquals(100, v.getRevealPercent(), 0);
        assertTrue(a.buttonShare.isEnabled());
        assertEquals(1f, a.bottomButtonOverlay.getAlpha(), 0.001);
        assertEquals(R.drawable.button_save_95, shadowOf(a.buttonSave.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.button_share_95, shadowOf(a.buttonShare.getDrawable()).getCreatedFromResId());

        int events = v.getTouchEvents().size();
        ShadowChoreographer.setPaused(true);
        touch(a, MotionEvent.ACTION_DOWN, 160, y0);
        // With the choreographer paused, the tap is followed by polling the scale until it rises
        // above 1 and then returns to 1.
        AppHost.idleUntil(() -> v.getScaleX() > 1);
        touch(a, MotionEvent.ACTION_UP, 160, y0);
        AppHost.idleUntil(() -> v.getScaleX() == 1);
        idle(600);
        // The tap adds no touch events, and it is stored as a single event in the rate
        // preferences.
        assertEquals(events, v.getTouchEvents().size());
        assertEquals(1, a.getSharedPreferences("Rate_Preference", 0).getInt("EVENTS_COUNT", 0));
    }
}
