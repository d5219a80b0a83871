/*
 * Checks that scratch progress survives leaving an item. It scratches part of item1 with
 * ScratchTest's drag and touch helpers, moves on, and reads the record serialized to
 * records/item1.ar1. It then reveals item2 fully, goes on to item3 and back, and checks item2's
 * revealed state and controls. Back on item1 it compares events, percent and pixels with what they
 * were before. Pausing at the end must save items.json and the last viewed id.
 */
package love.imagemagic.app.screens.main;

import static love.imagemagic.app.screens.main.ScratchTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.List;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.R;
import love.imagemagic.app.repositories.entities.ScratchedRecord;
import love.imagemagic.app.views.ScratchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    /**
     * Waits for a new current view object rather than an item id, then idles 300 ms so the
     * transition ends before the view is used.
     */
    static ScratchView go(MainActivity a, View button) {
        ScratchView old = a.getCurrentView();
        button.performClick();
        AppHost.idleUntil(() -> a.getCurrentView() != old);
        idle(300);
        return a.getCurrentView();
    }

    /**
     * Returns an empty string on any failure, such as the file not existing yet, so an idleUntil
     * poll simply tries again.
     */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void progressIsKept() throws Exception {
        ActivityController<MainActivity> c = AppHost.launch();
        MainActivity a = c.get();
        AppHost.idleUntil(() -> a.bottomButtonWrapper.getVisibility() == View.VISIBLE);
        idle(1000);
        ScratchView v = a.getCurrentView();
        int w = v.getWidth(), h = v.getHeight();
        // Strokes at h/3 and 2h/3, since the loop stops below h, each dragged from x 20 to 300.
        // For h 900 these are y 300 and 600.
        for (int y = h / 3; y < h; y += h / 3) {
            drag(a, y, 20, 300);
            touch(a, MotionEvent.ACTION_UP, 300, y);
        }
        idle(100);
        List<ScratchedRecord.Event> events = v.getTouchEvents();
        float percent = v.getRevealPercent();
        // More than 10 percent matters because at 10 or more MainControls enables save and sets
        // the overlay to 0.5, as checked at the end.
        assertTrue(percent > 10);
        Bitmap image = draw(v);

        v = go(a, a.buttonNext);
        File file = new File(a.getDir("records", 0), "item1.ar1");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            ScratchedRecord record = (ScratchedRecord) in.readObject();
            assertEquals(events, record.getEvents());
            assertEquals(percent, record.getCompletionPercentage(), 0);
            assertEquals(v.getStrokeWidth(), record.getStrokeWidth());
            // A partial scratch is saved as not finished.
            assertFalse(record.isFinished());
        }

        // Strokes every 20 px from y 0 to h, running from 20 px left of the view to 20 px past its
        // right edge, so the whole area is covered.
        for (int y = 0; y <= h; y += 20) {
            drag(a, y, -20, w + 20);
            touch(a, MotionEvent.ACTION_UP, w + 20, y);
        }
        idle(100);
        assertTrue(v.isRevealed());
        go(a, a.buttonNext);
        assertEquals("item3", a.controller.currentItem().getId());

        v = go(a, a.buttonPrev);
        assertTrue(v.isRevealed());
        assertEquals(1f, a.bottomButtonOverlay.getAlpha(), 0.001);
        // A revealed item shows the full overlay and the _95 save icon, like a slider value of
        // 98.5 or more.
        assertEquals(R.drawable.button_save_95, shadowOf(a.buttonSave.getDrawable()).getCreatedFromResId());

        v = go(a, a.buttonPrev);
        assertEquals("item1", a.controller.currentItem().getId());
        assertEquals(events, v.getTouchEvents());
        assertEquals(percent, v.getRevealPercent(), 0.01);
        // The restored view redraws from the saved events to the same pixels as before.
        assertTrue(draw(v).sameAs(image));
        assertTrue(a.buttonSave.isEnabled());
        // Alpha 0.5 matches a reveal between 10 and 98 percent.
        assertEquals(0.5f, a.bottomButtonOverlay.getAlpha(), 0.001);

        c.pause();
        File items = new File(a.getFilesDir(), "items.json");
        // Pausing writes items.json asynchronously, so the test polls until the saved list
        // mentions item6.
        AppHost.idleUntil(() -> read(items).contains("\"item6\""));
        // The last viewed id is the current item at pause, item1.
        assertEquals("item1", a.getSharedPreferences("Common_Preference", 0).getString("LAST_VIEWED_ITEM_ID", null));
    }
}
