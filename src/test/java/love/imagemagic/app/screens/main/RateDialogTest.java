/*
 * Checks the rating prompt on the main screen. Once the current picture's reveal is finished, taps
 * on the root layout are counted: after four taps no dialog exists, and the fifth opens one whose
 * positive button starts a view intent for the app's store page. The stored last-shown time is
 * then reset and five more taps follow, and the latest dialog must still be the same object.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import java.io.IOException;
import java.time.Duration;

import love.imagemagic.app.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateDialogTest {

    @BeforeClass
    public static void backend() throws IOException {
        AppHost.startBackend();
    }

    @Test
    public void fiveTouchesOnARevealedPictureAskForARatingUntilRated() {
        MainActivity activity = AppHost.launchUntilShown();
        activity.getCurrentView().finishReveal();
        touch(activity, 4);
        assertNull(ShadowDialog.getLatestDialog());
        touch(activity, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects may be posted to the main looper, so the looper is drained before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=love.imagemagic.app", store.getDataString());
        // a day later, five more touches: no dialog once rated
        activity.getSharedPreferences("Rate_Preference", 0).edit().putLong("LAST_DATE_DIALOG_SHOWN", 0).commit();
        touch(activity, 5);
        // assertSame rather than a null check, because the rated dialog stays the latest dialog;
        // any new prompt would replace it.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        AppHost.backend.stop();
    }

    /**
     * Each tap is a DOWN and an UP at the root's centre, both with time 0, followed by 700 ms of
     * main-looper time so that delayed handling of one tap runs before the next. For example, a
     * 1080 by 1920 root is tapped at (540, 960).
     */
    private static void touch(MainActivity activity, int times) {
        float x = activity.root.getWidth() / 2f;
        float y = activity.root.getHeight() / 2f;
        for (int i = 0; i < times; i++) {
            activity.root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            activity.root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        }
    }
}
