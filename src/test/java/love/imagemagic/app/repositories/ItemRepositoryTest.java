/*
 * Checks that ItemRepository.getItemsByIds lets only one request wait for the account at a time.
 * Against the backend stub, a second request made while the first is still waiting fails with
 * IllegalStateException. The first request then delivers the stub's items.
 */
package love.imagemagic.app.repositories;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.repositories.entities.Item;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemRepositoryTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    @Test
    public void aRequestWhileAnotherWaitsForTheAccountFailsAndTheOtherDelivers() {
        // requests start on the calling thread, so the first one is waiting for its account here
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ItemRepository items = RepositoryProvider.getItemRepository(RuntimeEnvironment.getApplication());
        // Even with an empty id list, the test expects the delivered list to start with item1.
        TestObserver<List<Item>> first = items.getItemsByIds(Collections.emptyList()).test();
        TestObserver<List<Item>> second = items.getItemsByIds(Collections.emptyList()).test();
        // The first value comes only while the main looper runs and real time passes, so asserting
        // right after subscribe would find no value.
        AppHost.idleUntil(() -> first.valueCount() == 1);
        assertEquals("item1", first.values().get(0).get(0).getId());
        // The second request has already failed by now, so no waiting is needed for it.
        second.assertError(IllegalStateException.class);
    }
}
