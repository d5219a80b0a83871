package love.imagemagic.app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.solovyev.android.checkout.Billing;

import love.imagemagic.app.R;
import love.imagemagic.app.repositories.AccountRepository;
import love.imagemagic.app.repositories.CommonPreferences;
import love.imagemagic.app.stats.SessionCounter;

import timber.log.Timber;

/**
 * The app's Application: holds the context, the session counter and the billing, and at launch
 * plants the log tree and loads the account.
 */
public class AppInitializer extends Application {

    private static AppInitializer instance;

    private final SessionCounter stats = new SessionCounter();

    private Billing billing;

    private int startedActivities;

    public static Context getContext() {
        return instance;
    }

    public static AppInitializer getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Timber.plant(new Timber.DebugTree());
        registerActivityLifecycleCallbacks(new BackgroundTracker());
        new AccountRepository(this).loadAccount((account, t) -> {
            if (t != null)
                Timber.e(t, "Account load failed");
            else
                Timber.d("Account loaded");
        });
    }

    public SessionCounter getStats() {
        return stats;
    }

    /**
     * One Billing for the app, made on first use. Purchase verification stays in force: the
     * default configuration checks purchases against the public key.
     */
    public Billing getBilling() {
        if (billing == null)
            billing = new Billing(this, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    return getString(R.string.billing_public_key);
                }
            });
        return billing;
    }

    /**
     * Marks the time the app goes to the background: when its last started activity stops.
     */
    private class BackgroundTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            if (startedActivities == 0 && !activity.isChangingConfigurations())
                CommonPreferences.getInstance().markBackgroundTime();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
