/*
 * Checks InAppFragment's purchase rules inside a bare host activity, with Play's billing service
 * bound to a dynamic proxy over a BillingStub. The proxy forwards calls to the stub, except that
 * price lookups can lose one SKU. Buy-intent calls never reach the stub: they record the SKU,
 * block on a semaphore and answer with a response code the test chooses. A test can therefore hold
 * a purchase open, click again, and then release it and read the resulting toast.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.R;
import love.imagemagic.app.stubs.billing.BillingStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules InAppFragment rests on, with Play answering through the stand-in but for what a test sets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InAppRulesTest {

    /**
     * Gives the fragment an activity that implements its listener. The callbacks do nothing, so
     * the tests check only the fragment's views and toasts.
     */
    public static class Host extends FragmentActivity implements InAppFragment.InAppListener {
        public void onSubscribed(String name) {}
        public void onPreviousClicked() {}
        public void onNextClicked() {}
    }

    /**
     * Buy calls block in answered.acquire while the test keeps running the looper, so they run on
     * a thread other than the test's. That is why the SKU log is a concurrent list.
     */
    private final List<String> bought = new CopyOnWriteArrayList<>();
    /**
     * Starts with no permits, so every buy call waits until the test releases one.
     */
    private final Semaphore answered = new Semaphore(0);
    private int answer;
    /**
     * Stays null unless a test sets it, and removing null from the SKU list leaves every price in
     * place.
     */
    private String unpriced;

    private InAppFragment open() {
        BillingStub stub = new BillingStub();
        IInAppBillingService play = (IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInAppBillingService.class}, (p, m, args) -> {
                    // Removes the SKU from the caller's request bundle before the stub answers, so
                    // no price comes back for it.
                    if (m.getName().equals("getSkuDetails"))
                        ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST").remove(unpriced);
                    if (!m.getName().startsWith("getBuyIntent"))
                        return m.invoke(stub, args);
                    // The third argument of a buy-intent call is the SKU being bought.
                    bought.add((String) args[2]);
                    answered.acquire();
                    Bundle b = new Bundle();
                    b.putInt("RESPONSE_CODE", answer);
                    return b;
                });
        // Binding with Play's billing intent gets this binder. The generated AIDL asInterface then
        // takes the proxy straight from queryLocalInterface.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingStub.BIND_ACTION).setPackage(BillingStub.PLAY_PACKAGE),
                new ComponentName(BillingStub.PLAY_PACKAGE, "Billing"), new Binder() {
                    public IInterface queryLocalInterface(String descriptor) {
                        return play;
                    }
                });
        Host host = Robolectric.setupActivity(Host.class);
        InAppFragment f = new InAppFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // The buttons show only after the prices have loaded, which needs the looper and the
        // billing thread.
        AppHost.idleUntil(() -> f.buttonWeek.getVisibility() == View.VISIBLE);
        return f;
    }

    @Test
    public void secondClickIgnoredWhilePurchasingAndErrorCodesTold() {
        InAppFragment f = open();
        // The test expects code 2 to give the no-internet message and code 7 to give the
        // already-own message.
        answer = 2;
        f.buttonWeek.performClick();
        // Play holds its answer: a second click while purchasing starts nothing
        AppHost.idleUntil(() -> bought.size() == 1);
        // The first purchase is still blocked here, so this click must start nothing.
        f.buttonWeek.performClick();
        // Nine permits are more than the waiting calls need, so the later month purchase passes
        // without blocking.
        answered.release(9);
        AppHost.idleUntil(() -> ShadowToast.shownToastCount() >= 1);
        assertEquals(f.getString(R.string.default_error_no_internet), ShadowToast.getTextOfLatestToast());
        answer = 7;
        f.monthPrice.performClick();
        AppHost.idleUntil(() -> ShadowToast.shownToastCount() >= 2);
        assertEquals(f.getString(R.string.in_app_error_already_own), ShadowToast.getTextOfLatestToast());
        // Only two SKUs were bought, which proves the second week click started no purchase.
        assertEquals(Arrays.asList("love.imagemagic.app.week.v2", "love.imagemagic.app.month.v2"), bought);
    }

    @Test
    public void monthAndYearNeedBothPrices() {
        // Set before open so the price lookup already lacks the year price, which keeps the
        // long-subscription wrapper hidden.
        unpriced = "love.imagemagic.app.year.v2";
        InAppFragment f = open();
        assertEquals(View.GONE, f.longSubWrapper.getVisibility());
    }
}
