package love.imagemagic.app.stats;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import love.imagemagic.app.repositories.entities.Item;

import timber.log.Timber;

/**
 * Keeps one UserEvent per viewed item, by item id, and logs it as JSON at each step. No analytics
 * service is named in the app, so the app's log (Timber) stands in for it.
 */
public class StatsInitializer {
    private static final Gson gson = new Gson();
    private static final Map<String, UserEvent> events = new HashMap<>();

    /**
     * The event is created on the item's first showing, with the session index of that moment, and
     * kept for later showings.
     */
    public static void recordItem(Item item, SessionCounter counter) {
        log("item", eventFor(item, counter));
    }

    public static void logStart(Item item, SessionCounter counter) {
        log("start", eventFor(item, counter));
    }

    public static void logReveal(Item item, SessionCounter counter) {
        log("reveal", eventFor(item, counter));
    }

    public static void logVideoSaved(Item item, SessionCounter counter) {
        log("video_saved", eventFor(item, counter));
    }

    public static void logVideoShared(Item item, SessionCounter counter, String target) {
        UserEvent event = eventFor(item, counter);
        event.recordShare(target);
        log("video_shared", event);
    }

    public static void logSubscription(Item item, SessionCounter counter, String tier) {
        UserEvent event = eventFor(item, counter);
        event.recordPurchase(tier);
        log("subscription", event);
    }

    private static UserEvent eventFor(Item item, SessionCounter counter) {
        UserEvent event = events.get(item.getId());
        if (event == null) {
            event = new UserEvent(item, counter);
            events.put(item.getId(), event);
        }
        return event;
    }

    private static void log(String name, UserEvent event) {
        Timber.i("%s %s", name, gson.toJson(event));
    }
}
