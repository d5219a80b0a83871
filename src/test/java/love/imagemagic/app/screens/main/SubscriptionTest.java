/*
 * Walks to a paid item without a subscription and checks the lock fragment in the overlay
 * container: the three price labels, the masked picture and its redraw on scroll, and purchase and
 * restore buttons that each end in one toast with no dialog left showing. It also checks that the
 * info button opens WebViewActivity on the help page. The test then steps with both the fragment's
 * arrows and the main screen's arrows. It posts a subscribed account on the event bus to clear the
 * lock and checks that showInApp with false, false hides the fragment's arrows. go() waits for
 * each step to settle.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.lang.reflect.Method;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.R;
import love.imagemagic.app.account.AccountHolder;
import love.imagemagic.app.core.EventBusProvider;
import love.imagemagic.app.repositories.entities.Account;
import love.imagemagic.app.screens.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A paid item without a subscription, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    @Test
    public void paidItemShowsSubscription() throws Exception {
        MainActivity a = AppHost.launchUntilShown();
        go(a, a.buttonNext, "item2", false);
        go(a, a.buttonNext, "item3", true);
        InAppFragment f = (InAppFragment) a.getSupportFragmentManager().findFragmentById(R.id.overlay);
        AppHost.idleUntil(() -> f.longSubWrapper.getVisibility() == View.VISIBLE);
        String week = f.buttonWeek.getText().toString();
        // The week button's text contains a line break, and the price is the part after it.
        assertEquals("$1.99", week.substring(week.indexOf('\n') + 1));
        assertEquals("$4.99", f.monthPrice.getText().toString());
        assertEquals("$29.99", f.yearPrice.getText().toString());

        // item3's picture (image_blue_triangle.png), not its cover, through the heart, the corners left out
        AppHost.idleUntil(() -> drawn(f.maskedImage).getPixel(f.maskedImage.getWidth() / 2, f.maskedImage.getHeight() / 2) == 0xFF1E88E5);
        // A corner pixel is fully transparent, because it lies outside the mask.
        assertEquals(0, drawn(f.maskedImage).getPixel(1, 1));
        // The flag is cleared so that the later wait sees only an invalidation caused by the
        // scroll.
        shadowOf(f.maskedImage).clearWasInvalidated();
        f.scroll.scrollTo(0, 100);
        // a frame after a scroll tells the tree's scroll listeners (no frames are drawn here)
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(f.scroll.getViewTreeObserver());
        AppHost.idleUntil(() -> shadowOf(f.maskedImage).wasInvalidated());

        // Toasts are counted so that each click waits for exactly one more.
        int toasts = ShadowToast.shownToastCount();
        String refused = a.getString(R.string.default_error_text);
        for (View buy : new View[]{f.buttonWeek, f.monthPrice, f.yearPrice, f.recovery}) {
            // n is a separate effectively final copy so that the lambda can read it.
            int n = ++toasts;
            buy.performClick();
            AppHost.idleUntil(() -> ShadowToast.shownToastCount() == n);
            // Restore reports that there is no active subscription; each purchase button shows the
            // default error.
            assertEquals(buy == f.recovery ? a.getString(R.string.in_app_restore_no_active_sub) : refused,
                    ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        f.getView().findViewById(R.id.info).performClick();
        // The info button starts WebViewActivity, and building it from that intent shows which URL
        // it loads.
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        // The web view is the first child of the content frame.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://help.example/help.html", shadowOf(view).getLastLoadedUrl());

        go(a, f.buttonPrev, "item2", false);
        go(a, a.buttonNext, "item3", true);
        go(a, f.buttonNext, "item4", false);
        go(a, a.buttonNext, "item5", true);
        Account subscribed = new Account();
        subscribed.setSubsribtionActive();
        // Posting an AccountHolder with an active subscription on the bus unlocks item5 without
        // another click.
        EventBusProvider.getBus().post(new AccountHolder(subscribed));
        AppHost.idleUntil(() -> a.inAppOverlay.getVisibility() == View.GONE);
        // at a list's ends the lock screen's arrows go
        a.showInApp(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false, false);
        assertEquals(View.GONE, f.buttonPrev.getVisibility());
        assertEquals(View.GONE, f.buttonNext.getVisibility());
    }

    /**
     * Renders the view into a fresh ARGB_8888 bitmap so pixels can be read; the view needs a
     * non-zero size.
     */
    private static Bitmap drawn(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Clicks, then waits for the expected item, for the progress view to be hidden, and for the
     * overlay state: visible at alpha 1 when locked, gone otherwise.
     */
    private static void go(MainActivity a, View button, String id, boolean locked) {
        button.performClick();
        AppHost.idleUntil(() -> a.controller.currentItem().getId().equals(id) && a.progress.getVisibility() != View.VISIBLE
                && (locked ? a.inAppOverlay.getAlpha() == 1 && a.inAppOverlay.getVisibility() == View.VISIBLE : a.inAppOverlay.getVisibility() == View.GONE));
    }
}
