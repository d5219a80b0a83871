/*
 * Follows the feed from a fresh launch against the backend stub, telling pictures and covers apart
 * by their solid centre colours. It clicks next twice and checks the orange cover drawn over the
 * first picture, a grey cover on the second, and the blurred full-width background. It also checks
 * that the paid view fades in on the third item. Finally it destroys the activity, waits for
 * items.json, stops the backend, and relaunches to check that the app resumes at item3.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.File;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.views.ScratchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    private static int px(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static void shows(MainActivity a, int picture) {
        // Readiness is checked first so the background bitmap is read only once the view is
        // loaded.
        AppHost.idleUntil(() -> a.getCurrentView().isReady() && px(a.getCurrentView().getScratchBackgroundBitmap()) == picture);
    }

    @Test
    public void feedShowsPicturesCoversAndComesBackFromItemsJson() throws Exception {
        ActivityController<MainActivity> c = AppHost.launch();
        MainActivity a = c.get();
        shows(a, 0xffe53935);
        ScratchView v = a.getCurrentView();
        assertEquals("item1", a.controller.currentItem().getId());
        assertEquals(0xfffb8c00, px(v.getScratchForegroundBitmap()));
        Bitmap drawn = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(drawn));
        // Drawing the view puts the cover over the picture, so the drawn centre shows the cover
        // colour.
        assertEquals(0xfffb8c00, px(drawn));
        assertEquals(0, a.paid.getAlpha(), 0);
        // The parent's background holds the blurred picture: it is as wide as the screen and
        // opaque at its centre.
        Bitmap blurred = ((BitmapDrawable) ((View) v.getParent()).getBackground()).getBitmap();
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, blurred.getWidth());
        assertEquals(0xff, Color.alpha(px(blurred)));

        a.buttonNext.performClick();
        shows(a, 0xff43a047);
        int grey = px(a.getCurrentView().getScratchForegroundBitmap());
        // Grey here means red, green and blue are equal and not zero, as in 0xff808080.
        assertTrue(Color.red(grey) > 0 && grey == Color.rgb(Color.red(grey), Color.red(grey), Color.red(grey)));

        a.buttonNext.performClick();
        shows(a, 0xff1e88e5);
        // The paid view may reach full alpha only over time, so the test waits rather than
        // asserting at once.
        AppHost.idleUntil(() -> a.paid.getAlpha() == 1);

        c.pause().stop().destroy();
        File json = new File(a.getFilesDir(), "items.json");
        // items.json is written after destroy, not during it, so the test polls until the file has
        // content.
        AppHost.idleUntil(() -> json.length() > 0);
        // With the backend stopped, the relaunch has to reach item3 without it.
        AppHost.backend.stop();
        MainActivity b = AppHost.launchUntilShown();
        shows(b, 0xff1e88e5);
        assertEquals("item3", b.controller.currentItem().getId());
    }
}
