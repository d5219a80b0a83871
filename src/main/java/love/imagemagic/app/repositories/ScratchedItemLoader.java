/*
 * Loads everything needed to show one item. It first looks up the item's stored scratched record,
 * then loads the image, mask and background through ItemImageLoader. It reports the combined
 * result or a failure through ScratchCallback. Loading starts from the constructor, and dispose()
 * stops the record lookup and releases the image loader.
 */
package love.imagemagic.app.repositories;

import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.repositories.entities.ScratchedRecord;

public class ScratchedItemLoader implements ItemImageLoader.ImageLoadListener {

    private final io.reactivex.disposables.Disposable subscription;
    private Item item;
    private final ScratchCallback callback;
    private ItemImageLoader loader;
    private ScratchedRecord record;

    public ScratchedItemLoader(final Item item, ScratchedRecordStore scratchedRecordStore, final ScratchCallback callback) {
        this.item = item;
        this.callback = callback;

        // Image loading is chained onto the record lookup; an error from it is logged and reported
        // as a failed load.
        subscription = scratchedRecordStore.load(item.getId())
                .doOnComplete(this::startLoading)
                .subscribe(this::setRecord, this::logError);
    }

    /**
     * Receives the stored record before the stream completes, so record is set before startLoading
     * runs. When no record is stored, it stays null.
     */
    private void setRecord(ScratchedRecord scratchedRecord) {
        this.record = scratchedRecord;
    }

    private void logError(Throwable error) {
        timber.log.Timber.e(error);
        onFailed();
    }

    /**
     * Releasing the loader recycles the bitmaps in any ScratchResult already delivered, so the
     * caller must be done with them first.
     */
    public void dispose() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        if (loader != null)
            loader.release();
        loader = null;
    }

    @Override
    public void onLoaded() {
        timber.log.Timber.d("onSuccess. Item id: %s", item.getId());
        // The bitmaps are passed as they are, not copied, and stay owned by the loader.
        callback.onSuccess(item, new ScratchResult(
                item,
                loader.getImage(),
                loader.getMask(),
                loader.getBlurred(),
                record
        ));
    }

    @Override
    public void onFailed() {
        callback.onFailure(item);
    }

    private void startLoading() {
        loader = new ItemImageLoader(item, new ItemImageLoader.ImageLoadListener() {
            @Override
            public void onLoaded() {
                ScratchedItemLoader.this.onLoaded();

            }

            @Override
            public void onFailed() {
                ScratchedItemLoader.this.onFailed();
            }
        });

        loader.load();
    }

    public interface ScratchCallback {
        void onFailure(Item item);
        void onSuccess(Item item, ScratchResult result);
    }

}
