/*
 * Ties together the main screen's two sides: MainView, the display operations driven for the
 * screen, and MainScreenActions, the operations the screen forwards, which also receives
 * ItemPager's PagerCallback events.
 */
package love.imagemagic.app.screens.main;

import android.graphics.Bitmap;

import io.reactivex.Single;

import java.io.File;

import love.imagemagic.app.repositories.ScratchResult;
import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.stats.SessionCounter;
import love.imagemagic.app.views.ScratchView;

public interface MainContract {

    /**
     * As a LifecycleOwner the view can host lifecycle observers, as MainControls does with its
     * dialog.
     */
    interface MainView extends android.arch.lifecycle.LifecycleOwner {
        void showRetryList();

        void showInApp(Bitmap bitmap, boolean prevVisible, boolean nextVisible);

        void onItemLoaded(ScratchResult result);

        void setNextVisible(boolean visible);

        void setPreviousVisible(boolean visible);

        void showProgress();

        void hideProgress();

        void showLock();

        void hideLock();

        void showLoadingProgress();

        ScratchView getScratchView();

        void enableScratch();

        void disableScratch();

        void showWellDone();

        void hideInApp();

        void showLoadError();

        void showRetryItem();
    }

    /**
     * Extending PagerCallback lets an implementation be passed straight to ItemPager as its
     * callback.
     */
    interface MainScreenActions extends ItemPager.PagerCallback {

        void loadItems();

        void onPause();

        void showNext();

        void showPrevious();

        void retryItem();

        void savePreviousScratch();

        void onResume();

        void onStop();

        /**
         * Both give the video file as a Single that MainControls subscribes to before saving or
         * sharing.
         */
        Single<File> saveVideoSource();

        Single<File> shareVideoSource();

        Item currentItem();

        SessionCounter getStats();

        void onDestroy();
    }
}
