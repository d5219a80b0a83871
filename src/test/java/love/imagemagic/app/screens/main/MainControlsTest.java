/*
 * Checks MainControls against the real views of a launched MainActivity, building a second
 * MainControls over the same buttons so the test can drive it directly. applySliderValue is
 * checked for the share buttons' enabled state, the overlay alpha and the next icon. showControls
 * and the visibility setters are checked for when the controls wrapper appears. Stroke start and
 * end are checked for hiding the arrows and bringing them back.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainControlsTest {

    private MainActivity a;
    private MainControls c;

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    private void assertState(float value, boolean enabled, float alpha, int nextIcon) {
        c.applySliderValue(value);
        assertEquals(enabled, a.buttonSave.isEnabled());
        assertEquals(enabled, a.buttonInsta.isEnabled());
        assertEquals(enabled, a.buttonShare.isEnabled());
        assertEquals(alpha, a.bottomButtonOverlay.getAlpha(), 0.001f);
        // The shadow records which drawable resource the next button's icon was created from.
        assertEquals(nextIcon, shadowOf(a.buttonNext.getDrawable()).getCreatedFromResId());
    }

    private static void idle() {
        // Advances the main looper's clock by 400 ms so posted fades and visibility changes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void statesAndArrows() {
        a = AppHost.launchUntilShown();
        c = new MainControls.Builder().setSaveButton(a.buttonSave).setInstaButton(a.buttonInsta)
                .setShareButton(a.buttonShare).setPreviousButton(a.buttonPrev).setNextButton(a.buttonNext)
                .setControlsLayout(a.bottomButtonWrapper).setOverlay(a.bottomButtonOverlay).setActivity(a).build();
        // Below 10 the share buttons are off and the overlay is at 0.1. At 10 they turn on with
        // 0.5. At 98.5 the overlay reaches 1 and the next icon switches to button_next_95.
        assertState(9.9f, false, 0.1f, R.drawable.button_next);
        assertState(10, true, 0.5f, R.drawable.button_next);
        assertState(98.5f, true, 1f, R.drawable.button_next_95);
        a.bottomButtonOverlay.setAlpha(0.3f);
        // At 100 the overlay alpha is left as it was, so the 0.3 set just before survives.
        c.applySliderValue(100);
        assertEquals(0.3f, a.bottomButtonOverlay.getAlpha(), 0.001f);
        // Dropping to 98 goes back to 0.5 and the plain icon.
        assertState(98, true, 0.5f, R.drawable.button_next);

        a.bottomButtonWrapper.setVisibility(View.GONE);
        c.showControls();
        c.setPreviousVisibility(View.GONE);
        c.showControls();
        // With previous hidden and next not yet set visible, showControls leaves the wrapper
        // hidden.
        assertEquals(View.GONE, a.bottomButtonWrapper.getVisibility());
        c.setNextVisibility(View.VISIBLE);
        c.showControls();
        assertEquals(View.VISIBLE, a.bottomButtonWrapper.getVisibility());
        a.bottomButtonWrapper.setVisibility(View.GONE);
        c.showControls();
        // Once shown and hidden again, a further showControls leaves the wrapper hidden.
        assertEquals(View.GONE, a.bottomButtonWrapper.getVisibility());

        c.setPreviousVisibility(View.VISIBLE);
        idle();
        // A stroke hides both arrows.
        c.onStrokeStarted();
        idle();
        assertEquals(View.GONE, a.buttonNext.getVisibility());
        assertEquals(View.GONE, a.buttonPrev.getVisibility());
        c.onStrokeEnded();
        idle();
        assertEquals(View.VISIBLE, a.buttonNext.getVisibility());
        assertEquals(View.VISIBLE, a.buttonPrev.getVisibility());
        // Ending the stroke brings both arrows back, with previous at full alpha.
        assertEquals(1f, a.buttonPrev.getAlpha(), 0.001f);
        c.setNextVisibility(View.GONE);
        c.onStrokeEnded();
        idle();
        // Ending a stroke restores next only if its set visibility allows it, so next stays hidden
        // here.
        assertEquals(View.GONE, a.buttonNext.getVisibility());
    }
}
