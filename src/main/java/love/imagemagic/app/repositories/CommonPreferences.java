/*
 * Holds app-wide values in the "Common_Preference" shared preferences: the time the app was last
 * sent to the background and the id of the last viewed item. Writes use apply(), so they return at
 * once and reach disk asynchronously.
 */
package love.imagemagic.app.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import love.imagemagic.app.core.AppInitializer;

public class CommonPreferences {

    private final SharedPreferences preferences;

    private CommonPreferences() {
        preferences = AppInitializer.getContext().getSharedPreferences("Common_Preference", Context.MODE_PRIVATE);
    }

    public static CommonPreferences getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void markBackgroundTime() {
        preferences.edit().putLong("APP_BACKGROUND_MODE_TIME", System.currentTimeMillis()).apply();
    }

    public long getBackgroundTime() {
        // Returns 0 if markBackgroundTime has never been called.
        return preferences.getLong("APP_BACKGROUND_MODE_TIME", 0);
    }

    public String getLastViewedItemId() {
        // Null until an id has been set.
        return preferences.getString("LAST_VIEWED_ITEM_ID", null);
    }

    public void setLastViewedItemId(String lastViewedItemId) {
        preferences.edit().putString("LAST_VIEWED_ITEM_ID", lastViewedItemId).apply();
    }

    /**
     * The instance is built on the first getInstance call, and class initialization makes that
     * happen once without explicit locking. AppInitializer.getContext() must already return a
     * context by then.
     */
    private static class SingletonHolder {
        private static final CommonPreferences INSTANCE = new CommonPreferences();
    }
}
