/*
 * Reads the StatsInitializer log tag through ShadowLog to check the event lines for shown items
 * and shares. Each line is an event name, a space and a JSON object. The first two shown items
 * differ in session index, properties and variant. After two subscriptions and two share calls,
 * the last line is video_shared, carrying the second item, tier week from the first subscription,
 * and the first call's target.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.stats.StatsInitializer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatsTest {

    @BeforeClass
    public static void backend() throws IOException {
        AppHost.startBackend();
    }

    private static List<String> stats() {
        // Only the message text is kept, in log order.
        return ShadowLog.getLogsForTag("StatsInitializer").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static String last() {
        List<String> logs = stats();
        // Throws if nothing has been logged under the tag yet.
        return logs.get(logs.size() - 1);
    }

    @Test
    public void shownItemsLogTheirEventWithShareAndTierOnce() {
        MainActivity activity = AppHost.launchUntilShown();
        assertEquals("item {\"item\":{\"session_index\":0,\"properties\":[],\"variant\":\"a\"}}", last());
        activity.buttonNext.performClick();
        String item2 = "\"session_index\":1,\"properties\":[\"GRAYSCALE\"],\"variant\":\"b\"}";
        // The second item's line arrives later, so the test waits for a line that is both an item
        // event and ends with item2's fields.
        AppHost.idleUntil(() -> last().startsWith("item ") && last().endsWith(item2 + "}"));
        activity.onSubscribed("week");
        activity.onSubscribed("year");
        StatsInitializer.logVideoShared(activity.controller.currentItem(), activity.controller.getStats(), "instagram");
        StatsInitializer.logVideoShared(activity.controller.currentItem(), activity.controller.getStats(), "");
        assertTrue(last().startsWith("video_shared {\"item\":"));
        assertTrue(last().endsWith(item2 + ",\"purchase\":{\"tier\":\"week\"},\"share\":{\"target\":\"instagram\"}}"));
        AppHost.backend.stop();
    }
}
