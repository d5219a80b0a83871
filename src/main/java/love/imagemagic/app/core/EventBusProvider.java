package love.imagemagic.app.core;

import org.greenrobot.eventbus.EventBus;

/**
 * The one event bus of the app.
 */
public class EventBusProvider {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
