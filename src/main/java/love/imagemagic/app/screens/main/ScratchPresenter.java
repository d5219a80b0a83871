package love.imagemagic.app.screens.main;

import android.annotation.SuppressLint;
import android.os.Environment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

import io.reactivex.disposables.Disposable;

import love.imagemagic.app.core.AppInitializer;
import love.imagemagic.app.core.EventBusProvider;
import love.imagemagic.app.account.AccountHolder;
import love.imagemagic.app.video.VideoCreator;
import love.imagemagic.app.repositories.AccountRepository;
import love.imagemagic.app.repositories.CommonPreferences;
import love.imagemagic.app.repositories.ScratchResult;
import love.imagemagic.app.repositories.entities.Account;
import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.repositories.entities.ScratchedRecord;
import love.imagemagic.app.stats.SessionCounter;
import love.imagemagic.app.stats.StatsInitializer;
import love.imagemagic.app.util.IoUtils;
import love.imagemagic.app.util.NetworkUtils;
import love.imagemagic.app.util.RxTransformers;
import love.imagemagic.app.views.ScratchView;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Presenter for the main scratch screen. It registers on the event bus when built, and that
 * registration lasts until onDestroy is called.
 */
public class ScratchPresenter implements MainContract.MainScreenActions {
    private final MainContract.MainView view;
    private Account account;
    private ItemPager pager;
    private SessionCounter sessionCounter;
    private Disposable loadSubscription;
    private Disposable moreSubscription;
    private VideoCreator videoCreator;
    private boolean refreshOnResume;
    private boolean needsReload;

    ScratchPresenter(MainContract.MainView view) {
        this.view = view;
        // The account starts as the cached copy and is replaced by each later AccountHolder event.
        account = new AccountRepository(AppInitializer.getContext()).getCachedAccount();
        pager = new ItemPager(AppInitializer.getContext(), this);
        sessionCounter = AppInitializer.getInstance().getStats();
        EventBusProvider.getBus().register(this);
        loadItems();
    }

    @SuppressLint("CheckResult")
    @Override
    public void loadItems() {
        // A new load starts only when there is no earlier subscription or the earlier one reports
        // isDisposed(); otherwise the call does nothing.
        if (loadSubscription == null || loadSubscription.isDisposed()) {
            view.showLock();
            view.showLoadingProgress();
            loadSubscription = pager.loadItems()
                    .doFinally(view::hideLock)
                    .subscribe(this::onItemsLoaded, this::onLoadError);
        }
    }

    /**
     * Finishes a reset that onResume put off while the pager was empty: history is trimmed and
     * the session index goes back to 0 before the buttons are refreshed.
     */
    private void onItemsLoaded(List items) {
        if (needsReload) {
            needsReload = false;
            pager.trimHistory();
            sessionCounter.reset();
        }
        updateButtons();
    }

    private void onLoadError(Throwable e) {
        Timber.e(e);
        view.showRetryList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountEvent(AccountHolder account) {
        this.account = account.account;
        // All four conditions must hold; getCurrentItem is checked for null before isPaid is read.
        if (pager.getCurrentItem() != null && pager.getCurrentItem().isPaid() && this.account != null && this.account.isSubscriptionActive()) {
            view.hideInApp();
        }
    }

    private void updateButtons() {
        // A neighbour index of -1 means there is none, and that disables the matching button.
        view.setNextVisible(pager.nextIndex() != -1);
        view.setPreviousVisible(pager.previousIndex() != -1);
    }

    @Override
    public Single<File> saveVideoSource() {
        return shareVideoSource().flatMap(ScratchPresenter::exportToGallery);
    }

    /**
     * Copies the shared video into the public Movies folder under a timestamped name like
     * magic1700000000000.mp4; the temporary file stays where it was.
     */
    private static SingleSource exportToGallery(File temp) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/magic" + System.currentTimeMillis() + ".mp4");
        IoUtils.makeDirs(file);
        IoUtils.copyFile(temp, file);
        return Single.just(file);
    }

    @Override
    public void savePreviousScratch() {
        trySaveScratch(view.getScratchView(), pager.getPreviousId());
    }

    @Override
    public void onResume() {
        // more than 15 minutes since the stored time: reset history and session counter
        if (NetworkUtils.isNetworkAvailable(AppInitializer.getContext()) && CommonPreferences.getInstance().getBackgroundTime() > 0 && System.currentTimeMillis() - CommonPreferences.getInstance().getBackgroundTime() > 15 * 60 * 1000) {
            // Makes the next successful onMoreItemsLoaded step forward one item.
            refreshOnResume = true;
            if (pager.isEmpty()) {
                // With nothing loaded yet, trimming and the counter reset wait until
                // onItemsLoaded.
                needsReload = true;
            } else {
                pager.trimHistory();
                sessionCounter.reset();
            }
        } else {
            if (pager.isEmpty()) {
                loadItems();
            } else if (!pager.isCurrentLoaded()) {
                pager.reloadCurrent();
            }
        }
    }

    @Override
    public void onStop() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
        }
        if (moreSubscription != null && !moreSubscription.isDisposed()) {
            moreSubscription.dispose();
        }
        pager.clearUnanswered();
        view.hideProgress();
    }

    @Override
    public Item currentItem() {
        return pager.getCurrentItem();
    }

    @Override
    public SessionCounter getStats() {
        return sessionCounter;
    }

    @Override
    public void onDestroy() {
        EventBusProvider.getBus().unregister(this);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onPause() {
        pager.saveItems().subscribe(ScratchPresenter::doNothing, Timber::e);
        // The current id is stored as the last viewed item before the scratch is saved; a null id
        // leaves the stored value as it was.
        final String lastId = pager.getCurrentId();
        if (lastId != null) {
            CommonPreferences.getInstance().setLastViewedItemId(lastId);
        }
        trySaveScratch(view.getScratchView(), pager.getCurrentId());
    }

    @Override
    public void showNext() {
        // The session index follows the pager: +1 for each forward move, -1 for each backward
        // move, taken before the move, whose item may be shown (and recorded) at once, and undone
        // when there is no move. At the end of the list, more items are requested instead.
        sessionCounter.increment(1);
        if (pager.moveNext()) {
            updateButtons();
        } else {
            sessionCounter.increment(-1);
            onNeedMore();
        }
    }

    @Override
    public void showPrevious() {
        sessionCounter.increment(-1);
        if (pager.movePrevious()) {
            updateButtons();
        } else {
            sessionCounter.increment(1);
        }
    }

    @Override
    public void retryItem() {
        pager.reloadCurrent();
    }

    @Override
    public void showLoading() {
        view.disableScratch();
        view.showLoadingProgress();
    }

    @Override
    public void onItemLoaded(ScratchResult result) {
        // Stats are recorded and any video still being built is cancelled before the new result is
        // shown.
        StatsInitializer.recordItem(pager.getCurrentItem(), sessionCounter);
        cancelVideoCreator();
        // The locked bitmap appears only for a paid item, a known account without an active
        // subscription, and no record or one under 10% complete. A null account hides the in-app
        // screen.
        if (result.getItem().isPaid() && account != null && !account.isSubscriptionActive() && (result.getRecord() == null || result.getRecord().getCompletionPercentage() < 10)) {
            view.showInApp(result.getImage(), pager.previousIndex() != -1, pager.nextIndex() != -1);
        } else {
            view.hideInApp();
        }
        view.onItemLoaded(result);
        view.enableScratch();
    }

    @Override
    public void onItemFailed() {
        view.disableScratch();
        view.hideInApp();
        view.showRetryItem();
    }

    @Override
    public void onNeedMore() {
        if (moreSubscription == null || moreSubscription.isDisposed()) {
            moreSubscription = pager.loadNextItems()
                    .subscribe(this::onMoreItemsLoaded, this::onMoreItemsError);
        }
    }

    private void onMoreItemsLoaded(List items) {
        // Finish only when the extra page is empty and there is still no next item.
        if (items.isEmpty() && pager.nextIndex() == -1) {
            view.showWellDone();
        } else {
            // The one forward step put off by onResume is taken once, when new items arrive.
            if (refreshOnResume) {
                refreshOnResume = false;
                pager.moveNext();
            }
            updateButtons();
        }
    }

    private void onMoreItemsError(Throwable error) {
        if (pager.isLast()) {
            view.showLoadError();
        }
    }

    @Override
    public Single<File> shareVideoSource() {
        final ScratchView scratchView = view.getScratchView();
        // A video already built from the same touch events is reused; otherwise the old build is
        // cancelled and a new one is made.
        if (videoCreator != null) {
            if (videoCreator.isCreatedFor(scratchView.getTouchEvents())) {
                return Single.just(videoCreator.getOutputFile());
            } else {
                videoCreator.cancel();
            }
        }
        videoCreator = new VideoCreator.VideoCreatorBuilder()
                .setFirstBitmap(scratchView.getScratchForegroundBitmap())
                .setSecondBitmap(scratchView.getScratchBackgroundBitmap())
                .setEvents(scratchView.getTouchEvents())
                .setWidth(scratchView.getWidth())
                .setHeight(scratchView.getHeight())
                .setStrokeWidth(scratchView.getStrokeWidth())
                .setUseSecondBitmap(scratchView.isRevealed())
                .setContext(AppInitializer.getContext())
                .build();
        // startVideoCreation runs on subscription, before bindEmitter sets the listener on the io
        // thread, so bindEmitter also hands on a file the creator has already reported.
        return Single.create(this::bindEmitter)
                .compose(RxTransformers.singleSchedulers())
                .doOnSubscribe(this::startVideoCreation)
                .doOnDispose(this::clearVideoCreator)
                .doFinally(view::hideProgress);
    }

    private void bindEmitter(SingleEmitter<File> emitter) {
        videoCreator.setListener(output -> emitFile(emitter, output));
        if (videoCreator.getOutputFile() != null)
            emitFile(emitter, videoCreator.getOutputFile());
    }

    private static File emitFile(SingleEmitter emitter, File output) {
        emitter.onSuccess(output);
        return output;
    }

    private void startVideoCreation(Disposable disposable) throws IOException {
        view.showProgress();
        try {
            videoCreator.createVideo();
        } catch (IOException e) {
            // The subscription is disposed and the IOException rethrown, so it reaches the
            // subscriber as its error.
            disposable.dispose();
            throw e;
        }
    }

    private void clearVideoCreator() {
        videoCreator = null;
    }

    private void trySaveScratch(ScratchView scratchView, String id) {
        // Nothing is saved without a ready view, an id, and at least one touch event.
        if (scratchView == null || !scratchView.isReady() || id == null) {
            return;
        }
        List<ScratchedRecord.Event> events = scratchView.getTouchEvents();
        if (events == null || events.isEmpty()) {
            return;
        }
        pager.saveScratch(id, scratchView);
    }

    private static void doNothing() {
        // do nothing
    }

    /**
     * Drops any video creator so the next share builds a fresh one.
     */
    private void cancelVideoCreator() {
        if (videoCreator != null) {
            videoCreator.cancel();
            videoCreator = null;
        }
    }
}
