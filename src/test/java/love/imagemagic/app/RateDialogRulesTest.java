/*
 * Checks the rate-dialog rules by calling RateDialogHelper.showRateDialogIfNeeded on a plain
 * Robolectric activity and counting the dialogs shown. The tests move the clock by rewriting the
 * last-shown time in the "Rate_Preference" preferences. One test checks that the fifth event shows
 * the dialog at most once a day. The other presses the negative button three times and checks that
 * counting then stops.
 */
package love.imagemagic.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import love.imagemagic.app.util.RateDialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogRulesTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences("Rate_Preference", 0);

    /**
     * The result is the total number of dialogs shown since the test began, because ShadowDialog's
     * list keeps growing. That makes every assertion a running total, not the count from this
     * call.
     */
    private int events(int count) {
        for (int i = 0; i < count; i++)
            RateDialogHelper.showRateDialogIfNeeded(activity);
        return ShadowDialog.getShownDialogs().size();
    }

    private void dayPassed() {
        // Sets the last-shown time 25 hours back (90,000,000 ms, worked out in long), which is
        // more than a day, so the daily limit no longer holds.
        prefs.edit().putLong("LAST_DATE_DIALOG_SHOWN", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
    }

    @Test
    public void fifthEventShowsTheDialogAtMostOnceADay() {
        assertEquals(0, events(4));
        assertEquals(1, events(1));
        ShadowDialog.getLatestDialog().dismiss();
        // Five more events on the same day leave the total at 1, even though the first dialog was
        // dismissed.
        assertEquals(1, events(5));
        dayPassed();
        // the events counted meanwhile count toward the next dialog
        assertEquals(2, events(1));
    }

    @Test
    public void laterThreeTimesStopsCounting() {
        for (int i = 1; i <= 3; i++) {
            dayPassed();
            assertEquals(i, events(5));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        dayPassed();
        // After the third press, a new day and five events add no dialog, and EVENTS_COUNT reads 0
        // rather than the -1 that means no value is stored.
        assertEquals(3, events(5));
        assertEquals(0, prefs.getInt("EVENTS_COUNT", -1));
    }
}
