package love.imagemagic.app.screens.main;

import android.graphics.Bitmap;

import io.reactivex.Single;

import java.io.File;

import love.imagemagic.app.repositories.ScratchResult;
import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.stats.SessionCounter;
import love.imagemagic.app.views.ScratchView;

/**
 * Interfaces between the main screen view and the object that handles its actions.
 */
public interface MainContract {

    interface MainView extends android.arch.lifecycle.LifecycleOwner {
        void resetView();

        void showBitmap(Bitmap bitmap, boolean animate, boolean force);

        void onItemLoaded(ScratchResult result);

        void setEnabled(boolean buttonsEnabled);

        void setSaveEnabled(boolean enabled);

        void initTracker();

        void hideProgress();

        void showError();

        void showEmpty();

        void showContent();

        ScratchView getScratchView();

        void showScratch();

        void clearScratch();

        void onFinish();

        void showTutorial();

        void hideTutorial();

        void animateReveal();
    }

    /**
     * Extends PagerCallback, so one implementation receives both the button actions and
     * ItemPager's loading events.
     */
    interface MainScreenActions extends ItemPager.PagerCallback {

        void onSaveClicked();

        void onInstagramClicked();

        void onShowButtons();

        void onHideButtons();

        void onHighlight();

        void onNext();

        void onPrevious();

        void onReload();

        /**
         * Each source yields the video File that is then saved or shared.
         */
        Single<File> saveVideoSource();

        Single<File> shareVideoSource();

        Item currentItem();

        SessionCounter getStats();

        void clearRequests();
    }
}
