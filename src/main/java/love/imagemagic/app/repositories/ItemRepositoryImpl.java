/*
 * Serves items from a JSON file cache and falls back to the network when reading the cache fails.
 * getItems reads items.json on a background scheduler; if that errors, it asks the server for
 * items with an empty id list. Network results come through the restricted API and are mapped to
 * Item entities. Fetching never writes the cache; only saveItems does.
 */
package love.imagemagic.app.repositories;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import love.imagemagic.app.api.ApiClient;
import love.imagemagic.app.api.RestrictedAPI;
import love.imagemagic.app.api.models.QuicklyItems;
import love.imagemagic.app.repositories.cache.ItemCache;
import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.repositories.mappers.ItemMapper;
import love.imagemagic.app.util.RxTransformers;

public class ItemRepositoryImpl implements ItemRepository {

    private final ApiClient api;
    /**
     * The type token makes Gson read the JSON array back as Item objects rather than generic maps.
     */
    private final ItemCache<List<Item>> cache;
    private io.reactivex.disposables.Disposable disposable;

    ItemRepositoryImpl(Context context) {
        this.api = ApiClient.getInstance(context);

        Gson gson = new Gson();
        Type type = new TypeToken<List<Item>>(){}.getType();

        this.cache = new ItemCache<>(context, gson, type, "items.json");
    }

    // On a cache failure, falls back to a request with no item ids
    private Single<List<Item>> fallbackItems(Throwable error) {
        return getItemsByIds(Collections.emptyList());
    }

    @Override
    public Single<List<Item>> getItems() {
        return loadCachedItems()
                .onErrorResumeNext(this::fallbackItems);
    }

    public Single<List<Item>> loadCachedItems() {
        return Single.fromCallable(cache::load)
                .compose(RxTransformers.singleSchedulers());
    }

    @Override
    public Single<List<Item>> getItemsByIds(final List<String> itemIds) {
        // While an earlier request still waits for its account, this one fails instead of
        // starting a second account load.
        if (disposable != null && !disposable.isDisposed())
            return Single.error(new IllegalStateException("Items are already being requested"));

        // The subscription handle is stored as soon as the chain is subscribed, which arms the
        // guard above for this request.
        return api.observeRestrictedApi()
                .doOnSubscribe(disposable -> {
                    this.setDisposable(disposable);
                })
                .flatMap(api -> requestItems(itemIds, api))
                .flatMap(ItemRepositoryImpl::toItems)
                .compose(RxTransformers.singleSchedulers());
    }

    private void setDisposable(io.reactivex.disposables.Disposable disposable) {
        this.disposable = disposable;
    }

    /**
     * Example: ids ["a", "b"] are sent as "a,b" together with the value 20.
     */
    private static Single<QuicklyItems> requestItems(List<String> itemIds, RestrictedAPI api) {
        return api.getItems(20, TextUtils.join(",", itemIds));
    }

    private static Single<List<Item>> toItems(QuicklyItems result) {
        return Single.just(ItemMapper.map(result.items));
    }

    @Override
    public io.reactivex.Completable saveItems(final List<Item> items) {
        // Completable.fromCallable needs a Callable, so the write is wrapped in a method returning
        // null. That value is ignored, and an IOException becomes the Completable's error.
        return io.reactivex.Completable.fromCallable(() -> writeItemsToCache(items))
                .compose(RxTransformers.completableSchedulers());
    }

    @SuppressWarnings({"unchecked", "SameReturnValue"})
    private Object writeItemsToCache(List items) throws IOException {
        cache.save(items);
        return null;
    }
}
