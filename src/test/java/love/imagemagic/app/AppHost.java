package love.imagemagic.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import love.imagemagic.app.screens.main.MainActivity;
import love.imagemagic.app.stubs.backend.BackendStub;
import love.imagemagic.app.stubs.billing.BillingStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start under Robolectric, as a phone does it: the backend and billing
 * stand-ins, the content provider the system would start, and the launch of MainActivity.
 */
public final class AppHost {

    public static BackendStub backend;

    private AppHost() {
    }

    /**
     * Before the app is created (a @BeforeClass): starts the backend stand-in on a free loopback
     * port and points the app's base-URL setting at it.
     */
    public static void startBackend() throws IOException {
        backend = BackendStub.start(0);
        System.setProperty("imagemagic.api_base_url", backend.getBaseUrl());
    }

    public static ActivityController<MainActivity> launch() {
        BillingStub.install(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(PicassoProvider.class, "love.imagemagic.app.com.squareup.picasso");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Launches MainActivity and runs its main looper until the first item shows.
     */
    public static MainActivity launchUntilShown() {
        MainActivity activity = launch().get();
        idleUntil(() -> activity.bottomButtonWrapper.getVisibility() == View.VISIBLE);
        // lets the crossfade to the item end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Runs the main looper and its clock along with real time, letting the app's other threads
     * work, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
