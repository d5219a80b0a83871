/*
 * Checks ItemPager's window of loaded items against the backend stub. Its private requests and
 * responses maps are read by reflection as sorted key lists. The callback logs each loaded id and
 * a "more" for each onNeedMore, so the log shows what every move triggers. The first part pages
 * over the stub's items. The second writes 120 items to items.json with a last-viewed id to check
 * where loading starts and how history is trimmed.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.repositories.CommonPreferences;
import love.imagemagic.app.repositories.ScratchResult;
import love.imagemagic.app.repositories.entities.Item;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemPagerTest {

    private final List<String> log = new ArrayList<>();

    private final ItemPager.PagerCallback callback = new ItemPager.PagerCallback() {
        public void showLoading() {
        }

        public void onItemLoaded(ScratchResult result) {
            log.add(result.getItem().getId());
        }

        public void onItemFailed() {
        }

        public void onNeedMore() {
            log.add("more");
        }
    };

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    private static String keys(ItemPager pager, String field) {
        // The maps are keyed by item id. A TreeSet sorts the keys so the string comparisons don't
        // depend on map order.
        Map<String, ?> map = ReflectionHelpers.getField(pager, field);
        return new TreeSet<>(map.keySet()).toString();
    }

    @Test
    public void windowPagingAndTrim() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The pager is built without MainActivity, so Picasso's provider is set up here the way
        // AppHost.launch does it.
        Robolectric.setupContentProvider(PicassoProvider.class, "love.imagemagic.app.com.squareup.picasso");
        ItemPager pager = new ItemPager(app, callback);
        pager.loadItems().subscribe();
        AppHost.idleUntil(() -> log.contains("item1"));
        // After the first load, requests cover the current item and the two after it.
        assertEquals("[item1, item2, item3]", keys(pager, "requests"));
        pager.loadNextItems().subscribe();
        AppHost.idleUntil(() -> keys(pager, "responses").equals("[item1, item2, item3, item4]"));
        assertEquals(-1, pager.previousIndex());
        assertFalse(pager.movePrevious());
        log.clear();
        assertTrue(pager.moveNext());
        assertTrue(pager.moveNext());
        // Each move logs the newly loaded item and then a "more".
        assertEquals("[item2, more, item3, more]", log.toString());
        assertEquals("[item2, item3, item4, item5, item6]", keys(pager, "requests"));
        // With item3 current, requests span item2 to item6 and responses item2 to item4, so item1
        // has left both maps.
        assertEquals("[item2, item3, item4]", keys(pager, "responses"));
        assertTrue(pager.movePrevious());
        assertEquals("item2", log.get(log.size() - 1));
        // Moving back to item2 brings item1 back into requests and drops item6.
        assertEquals("[item1, item2, item3, item4, item5]", keys(pager, "requests"));
        for (int i = 0; i < 4; i++)
            assertTrue(pager.moveNext());
        // Four moves from item2 reach item6, where nextIndex is -1 and moveNext fails.
        assertEquals(-1, pager.nextIndex());
        assertFalse(pager.moveNext());
        pager.movePrevious();
        pager.movePrevious();
        pager.trimHistory();
        assertEquals("item4", pager.getCurrentId());
        assertEquals(2, pager.previousIndex());
        // Trimming at item4 drops the items after it: previousIndex 2 puts item4 at index 3.
        assertEquals(-1, pager.nextIndex());

        List<Item> many = new ArrayList<>();
        for (int i = 0; i < 120; i++)
            many.add(new Item("i" + i, "", "", null, "a"));
        Files.write(new File(app.getFilesDir(), "items.json").toPath(), new Gson().toJson(many).getBytes());
        // With a saved list and this last-viewed id, loading starts at i98 instead of the first
        // item.
        CommonPreferences.getInstance().setLastViewedItemId("i98");
        ItemPager big = new ItemPager(app, callback);
        big.loadItems().subscribe();
        AppHost.idleUntil(() -> !big.isEmpty());
        assertEquals("i98", big.getCurrentId());
        log.clear();
        big.moveNext();
        // The first move from i98 calls back nothing synchronously.
        assertEquals("[]", log.toString());
        big.moveNext();
        big.moveNext();
        big.trimHistory();
        assertEquals("[more, more, more]", log.toString());
        assertEquals("i101", big.getCurrentId());
        // After trimming at i101, previousIndex 49 leaves 50 entries before the current item.
        assertEquals(49, big.previousIndex());
        assertEquals(-1, big.nextIndex());
    }
}
