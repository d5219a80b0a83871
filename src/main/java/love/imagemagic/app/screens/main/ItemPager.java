/*
 * Keeps the loaded item list and a current position, and keeps a small window of
 * ScratchedItemLoader requests running around that position, caching each ScratchResult by item
 * id. loadItems fills the list, jumps to the last viewed item if it is present, loads it and
 * preloads its neighbours. moveNext and movePrevious shift the position, load the new current
 * item, drop loaders that left the window and start loaders for new neighbours. Loader callbacks
 * always cache a result but forward it to PagerCallback only while that item is current, so
 * neighbour results wait until the user reaches them. requests and responses share item ids as
 * keys, and pruneCache removes a response together with its request.
 */
package love.imagemagic.app.screens.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import love.imagemagic.app.repositories.CommonPreferences;
import love.imagemagic.app.repositories.ItemRepository;
import love.imagemagic.app.repositories.RepositoryProvider;
import love.imagemagic.app.repositories.ScratchResult;
import love.imagemagic.app.repositories.ScratchedItemLoader;
import love.imagemagic.app.repositories.ScratchedRecordStore;
import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.repositories.entities.ScratchedRecord;
import love.imagemagic.app.views.ScratchView;

import timber.log.Timber;

public class ItemPager implements ScratchedItemLoader.ScratchCallback {

    private List<Item> items;
    /**
     * One loader per item id in or near the window; entries leave through pruneCache or
     * clearUnanswered.
     */
    private LinkedHashMap<String, ScratchedItemLoader> requests = new LinkedHashMap<>();
    /**
     * Finished results by item id; an entry here is what makes loadPosition answer from cache
     * instead of creating a new loader.
     */
    private LinkedHashMap<String, ScratchResult> responses = new LinkedHashMap<>();

    /**
     * Position of the shown item in items; lastIndex is the position before the latest move, read
     * by getPreviousId. trimHistory shifts both.
     */
    private int currentIndex;
    private int lastIndex;

    /**
     * Read once in the constructor, so every later list load jumps back to the same id if it is
     * still in the list.
     */
    private final String lastViewedId;
    private ItemRepository repository;
    private ScratchedRecordStore scratchStore;
    private final PagerCallback callback;

    ItemPager(Context context, PagerCallback callback) {
        repository = RepositoryProvider.getItemRepository(context);
        scratchStore = RepositoryProvider.getScratchStore(context);
        this.callback = callback;
        lastViewedId = CommonPreferences.getInstance().getLastViewedItemId();
    }

    @Override
    public void onSuccess(Item item, ScratchResult result) {
        // Cached before the current check so a neighbour's result is ready when the user moves
        // onto it.
        responses.put(item.getId(), result);
        Timber.d("onSuccess. Item id: " + item.getId() + " visible: " + isCurrent(item.getId()));
        if (isCurrent(item.getId())) {
            callback.onItemLoaded(result);
        }
    }

    @Override
    public void onFailure(Item item) {
        // Nothing is cached on failure, so a later loadPosition for this item finds no response,
        // disposes this loader and starts a new one.
        if (isCurrent(item.getId())) {
            callback.onItemFailed();
        }
    }

    Single<List<Item>> loadItems() {
        return repository.getItems()
                .doOnSuccess(this::onItemsLoaded);
    }

    /**
     * Replaces the whole list; if the saved id is missing, currentIndex keeps its old value.
     * Example: saved id at position 7 gives currentIndex 7, loads 7, then preloads 8, 9, 10 and 6.
     */
    private void onItemsLoaded(List<Item> items) {
        this.items = items;
        Timber.d("loadItems -> doOnSuccess: new items: " + items.size() + " dump: " + Arrays.toString(getItemIds().toArray()));
        if (!TextUtils.isEmpty(lastViewedId)) {
            final int newPos = indexOf(lastViewedId);
            if (newPos >= 0) {
                currentIndex = newPos;
            }
        }
        // The current item is loaded first because preloadAround skips the current index.
        loadPosition(currentIndex);
        preloadAround();
    }

    boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    Single<List<Item>> loadNextItems() {
        // Sends every id already held, then appends whatever comes back and refreshes the window.
        return repository.getItemsByIds(getAllIds()).doOnSuccess(this::onNextItemsLoaded);
    }

    private void onNextItemsLoaded(List<Item> newItems) {
        appendItems(newItems);
        Timber.d("loadNextItems -> doOnSuccess: new items: " + items.size() + " items: " + items.size() + " dump: " + Arrays.toString(getItemIds().toArray()));
    }

    String getCurrentId() {
        final Item item = itemAt(currentIndex);
        if (item != null) {
            return item.getId();
        }
        return null;
    }

    Item getCurrentItem() {
        return itemAt(currentIndex);
    }

    String getPreviousId() {
        final Item item = itemAt(lastIndex);
        if (item != null) {
            return item.getId();
        }
        return null;
    }

    /**
     * Only reports the next position, without moving; -1 means there is none or no list yet.
     */
    int nextIndex() {
        final int newIndex = currentIndex + 1;
        if (items != null && newIndex < items.size()) {
            return newIndex;
        }
        return -1;
    }

    int previousIndex() {
        final int newIndex = currentIndex - 1;
        if (items != null && newIndex >= 0) {
            return newIndex;
        }
        return -1;
    }

    /**
     * Example: with 30 items, moving from 9 to 10 gives 10 + 20 = 30 >= 30, so maybeLoadMore calls
     * onNeedMore.
     */
    boolean moveNext() {
        final int newPos = currentIndex + 1;
        if (newPos >= items.size()) {
            return false;
        }
        lastIndex = currentIndex;
        currentIndex = newPos;
        loadPosition(currentIndex);
        refreshCache();
        maybeLoadMore();
        return true;
    }

    /**
     * Unlike moveNext, moving back never asks for more items.
     */
    boolean movePrevious() {
        final int newPos = currentIndex - 1;
        if (newPos < 0) {
            return false;
        }
        lastIndex = currentIndex;
        currentIndex = newPos;
        loadPosition(currentIndex);
        refreshCache();
        return true;
    }

    void reloadCurrent() {
        loadPosition(currentIndex);
    }

    /**
     * A failed load leaves this false, because onFailure caches nothing.
     */
    boolean isCurrentLoaded() {
        final Item currentItem = getCurrentItem();
        return currentItem != null && responses.containsKey(currentItem.getId());
    }

    boolean isLast() {
        return items != null && items.size() - 1 == currentIndex;
    }

    // Drops old history and everything after the current item, then asks for more.
    void trimHistory() {
        if (items != null) {
            // Example: currentIndex 120 gives end 70; items 0 to 69 are removed and the current
            // item moves to 50, leaving 50 items of history. A lastIndex below end becomes
            // negative, and getPreviousId then returns null.
            if (currentIndex > 100) {
                int start = 50;
                final int end = currentIndex - start;
                items.subList(0, end).clear();
                currentIndex -= end;
                lastIndex -= end;
            }
            if (items.size() > currentIndex + 1) {
                items.subList(currentIndex + 1, items.size()).clear();
            }
        }
        // Called even when items is null.
        callback.onNeedMore();
    }

    Completable saveItems() {
        return repository.saveItems(items);
    }

    @SuppressLint("CheckResult")
    void saveScratch(String itemId, ScratchView scratchView) {
        final ScratchedRecord record = new ScratchedRecord(itemId,
                scratchView.getTouchEvents(), scratchView.getStrokeWidth(),
                scratchView.getScratchState(),
                scratchView.getRevealPercent(),
                scratchView.getWidth(), scratchView.getHeight());
        // The subscription is not kept, hence the lint suppression; a failed save is only logged.
        scratchStore.save(record).subscribe(ItemPager::doNothing, Timber::e);
        // Attaching the record to the cached result means a later cache hit in loadPosition hands
        // this scratch back with the result.
        final ScratchResult result = responses.get(itemId);
        if (result != null) {
            result.setRecord(record);
        }
    }

    /**
     * Linear scan returning the first match, or -1 for a null list or id.
     */
    private int indexOf(String id) {
        if (items != null && id != null) {
            for (int i = 0; i < items.size(); i++) {
                if (TextUtils.equals(items.get(i).getId(), id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && items != null && items.size() > index;
    }

    private Item itemAt(int index) {
        if (items != null && index >= 0 && items.size() - 1 >= index) {
            return items.get(index);
        }
        return null;
    }

    private List<String> getItemIds() {
        final List<String> strings = new ArrayList<>();
        for (Item item : items) {
            strings.add(item.getId());
        }
        return strings;
    }

    private List<String> getWindowIds() {
        final List<String> strings = new ArrayList<>();
        for (Integer integer : getWindowIndexes()) {
            final Item item = itemAt(integer);
            if (item != null) {
                strings.add(item.getId());
            }
        }
        return strings;
    }

    /**
     * Disposes each loader whose id is outside the window and drops its cached result; removal
     * goes through the iterator so the map can change during the loop.
     */
    private void pruneCache() {
        final List<String> windowIds = getWindowIds();
        final Iterator<Map.Entry<String, ScratchedItemLoader>> entryIterator = requests.entrySet().iterator();
        while (entryIterator.hasNext()) {
            final Map.Entry<String, ScratchedItemLoader> entry = entryIterator.next();
            if (windowIds.contains(entry.getKey())) {
                continue;
            }
            entry.getValue().dispose();
            responses.remove(entry.getKey());
            entryIterator.remove();
        }
        Timber.d("Cached ids: " + Arrays.toString(windowIds.toArray()) + " Requests size: " + requests.size() + " Responses size: " + responses.size());
    }

    /**
     * With a cached loader: if the item is current and has a result, the result is sent again at
     * once; if it is not current, or already has a result, nothing happens; only a current item
     * still without a result gets its old loader disposed and replaced. Items with no loader get a
     * new one whose results come back through onSuccess and onFailure.
     */
    private void loadPosition(int position) {
        final Item item = itemAt(position);
        if (item == null) {
            return;
        }
        Timber.d("Load position: %s. Item id: %s", position, item.getId());
        // showLoading comes before the cache check, so a cache hit shows loading and then
        // onItemLoaded right away.
        if (isCurrent(item.getId())) {
            callback.showLoading();
        }
        final String itemId = item.getId();
        ScratchedItemLoader loader = requests.get(itemId);
        if (loader != null) {
            Timber.d("Request found in cache. Item id: " + item.getId() + " visible: " + isCurrent(item.getId()));
            if (isCurrent(itemId) && responses.containsKey(itemId)) {
                callback.onItemLoaded(responses.get(itemId));
                return;
            } else if (!isCurrent(itemId) || responses.containsKey(itemId)) {
                return;
            }
            loader.dispose();
        }
        requests.put(itemId, new ScratchedItemLoader(item, scratchStore, this));
    }

    private void maybeLoadMore() {
        // Asks for more when 20 or fewer positions remain after the current one.
        if (items != null && currentIndex + 20 >= items.size()) {
            callback.onNeedMore();
        }
    }

    private void refreshCache() {
        pruneCache();
        preloadAround();
    }

    private void preloadAround() {
        // The current index is skipped because every caller has already loaded it.
        for (Integer integer : getWindowIndexes()) {
            if (currentIndex == integer) {
                continue;
            }
            loadPosition(integer);
        }
    }

    // The current index, up to three following ones and one preceding one.
    private List<Integer> getWindowIndexes() {
        final List<Integer> indexes = new ArrayList<>();
        indexes.add(currentIndex);
        // Example: at 5 of 10 items the window is 5, 6, 7, 8, 4; at 0 of 2 items it is 0, 1.
        for (int i = 1; i <= 3; i++) {
            final int index = currentIndex + i;
            if (isValidIndex(index)) {
                if (!indexes.contains(index)) {
                    indexes.add(index);
                }
            } else {
                break;
            }
        }
        for (int i = 1; i <= 1; i++) {
            final int index = currentIndex - i;
            if (isValidIndex(index)) {
                indexes.add(index);
            } else {
                break;
            }
        }
        return indexes;
    }

    /**
     * Compares positions, so an id appearing twice counts only at its first position, and an id no
     * longer in the list is never current.
     */
    private boolean isCurrent(String itemId) {
        return currentIndex == indexOf(itemId);
    }

    private List<String> getAllIds() {
        final List<String> strings = new ArrayList<>();
        for (Item item : items) {
            strings.add(item.getId());
        }
        return strings;
    }

    private void appendItems(List<Item> newItems) {
        // Appending can widen the window at the end of the list. Example: at 9 of 10 items the
        // window grows from 9, 8 to 9, 10, 11, 12, 8, and refreshCache starts those loaders.
        items.addAll(newItems);
        refreshCache();
    }

    private static void doNothing() {
    }

    /**
     * Disposes and forgets only loaders with no cached result, so the next loadPosition for those
     * ids starts over while finished results stay.
     */
    void clearUnanswered() {
        final Iterator<Map.Entry<String, ScratchedItemLoader>> entryIterator = requests.entrySet().iterator();
        while (entryIterator.hasNext()) {
            final Map.Entry<String, ScratchedItemLoader> entry = entryIterator.next();
            final ScratchedItemLoader loader = entry.getValue();
            if (!responses.containsKey(entry.getKey())) {
                loader.dispose();
                entryIterator.remove();
            }
        }
    }

    /**
     * showLoading precedes a current-item load; onItemLoaded and onItemFailed fire only for the
     * current item; onNeedMore fires near the end of the list and after trimHistory.
     */
    public interface PagerCallback {
        void showLoading();

        void onItemLoaded(ScratchResult result);

        void onItemFailed();

        void onNeedMore();
    }
}
