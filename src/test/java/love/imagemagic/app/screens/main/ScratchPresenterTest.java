/*
 * Checks which items show the lock overlay as the main screen's controller moves through its list,
 * and when its index resets. Before launch, saved scratch records are written for item3 at 10
 * percent and item5 at 9.9 percent. Without a subscription, item5 is the only one of items 2 to 5
 * that shows the lock. After a subscribed account is saved, item5 opens too. A stop and resume
 * keeps index 4, while a background time 16 minutes old makes the next resume restart at index 0
 * and load item6.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.repositories.AccountRepository;
import love.imagemagic.app.repositories.entities.Account;
import love.imagemagic.app.repositories.entities.ScratchedRecord;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchPresenterTest {

    /**
     * Set inside the test and read by the idle condition in go().
     */
    private MainActivity a;

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    /**
     * Clicks, waits until loading ends on the expected item, then runs 500 ms more of main-looper
     * time before checking the overlay's visibility and the stats index.
     */
    private void go(View button, String id, int lock, int index) {
        button.performClick();
        AppHost.idleUntil(() -> a.progress.getVisibility() == View.GONE && id.equals(a.controller.currentItem().getId()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(lock, a.inAppOverlay.getVisibility());
        assertEquals(index, a.controller.getStats().getIndex());
    }

    private static void record(Application app, String id, float percent) throws Exception {
        // Each record is a serialized object in <id>.ar1 inside the app's private records
        // directory.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getDir("records", 0), id + ".ar1")))) {
            // Only the id and the reveal percent differ between the two records; the other
            // arguments are the same fixed values.
            out.writeObject(new ScratchedRecord(id, new ArrayList<>(), 10, ScratchedRecord.STATE_SCRATCHING, percent, 100, 100));
        }
    }

    @Test
    public void lockRuleAndResumeReset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        record(app, "item3", 10f);
        record(app, "item5", 9.9f);
        ActivityController<MainActivity> c = AppHost.launch();
        a = c.get();
        // The controller's private account field is read by reflection, and the test waits until
        // it is non-null.
        AppHost.idleUntil(() -> a.progress.getVisibility() == View.GONE && ReflectionHelpers.getField(a.controller, "account") != null);
        go(a.buttonNext, "item2", View.GONE, 1);
        go(a.buttonNext, "item3", View.GONE, 2);
        go(a.buttonNext, "item4", View.GONE, 3);
        go(a.buttonNext, "item5", View.VISIBLE, 4);
        // A separate repository on the same application marks the cached account as subscribed and
        // saves it; moving back and forth then makes item5 load again without the lock.
        AccountRepository accounts = new AccountRepository(app);
        Account account = accounts.getCachedAccount();
        account.setSubsribtionActive();
        accounts.saveAccount(account);
        go(a.buttonPrev, "item4", View.GONE, 3);
        go(a.buttonNext, "item5", View.GONE, 4);

        // A plain stop and restart keeps the current index.
        c.pause().stop().start().resume();
        assertEquals(4, a.controller.getStats().getIndex());
        c.pause().stop();
        // Backdates the background-entry time by 16 minutes (960000 ms) before the next start.
        app.getSharedPreferences("Common_Preference", 0).edit()
                .putLong("APP_BACKGROUND_MODE_TIME", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        c.start().resume();
        assertEquals(0, a.controller.getStats().getIndex());
        AppHost.idleUntil(() -> "item6".equals(a.controller.currentItem().getId()));
    }
}
