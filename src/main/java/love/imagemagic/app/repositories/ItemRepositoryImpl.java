package love.imagemagic.app.repositories;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.n;
import io.reactivex.s;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import love.imagemagic.app.api.ApiClient;
import love.imagemagic.app.api.RestrictedAPI;
import love.imagemagic.app.api.models.QuicklyItems;
import love.imagemagic.app.repositories.cache.ItemCache;
import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.repositories.mappers.ItemMapper;
import love.imagemagic.app.util.RxTransformers;

/**
 * Reads items from the local items.json cache and falls back to the network when that fails.
 */
public class ItemRepositoryImpl implements ItemRepository {

    private final ApiClient api;
    private final ItemCache<List<Item>> cache;
    private io.reactivex.disposables.b_2 disposable;

    ItemRepositoryImpl(Context context) {
        this.api = ApiClient.getInstance(context);

        Gson gson = new Gson();
        // The type token keeps the List<Item> element type, which Gson would otherwise lose to
        // erasure.
        Type type = new TypeToken<List<Item>>(){}.getType();

        this.cache = new ItemCache<>(context, gson, type, "items.json");
    }

    // On a cache failure, falls back to a request with no item ids
    private s fallbackItems(Throwable error) {
        return getItemsByIds(Collections.emptyList());
    }

    /**
     * Any cache error, including a missing file, leads to a network request with no item ids.
     */
    @Override
    public n<List<Item>> getItems() {
        return loadCachedItems()
                .b((io.reactivex.b.e<Throwable, s<? extends List<Item>>>) this::fallbackItems);
    }

    @SuppressWarnings("unchecked")
    public n<List<Item>> loadCachedItems() {
        return n.a((Callable<List<Item>>) cache::load)
                .a(RxTransformers.singleSchedulers());
    }

    @Override
    public n<List<Item>> getItemsByIds(final List<String> itemIds) {
        if (disposable != null && !disposable.b())
            return null;

        return api.observeRestrictedApi()
                .a((io.reactivex.b.d<io.reactivex.disposables.b_2>) disposable -> {
                    this.setDisposable(disposable);
                })
                .a((io.reactivex.b.e) ((io.reactivex.b.e<RestrictedAPI, s>) api -> requestItems(itemIds, api)))
                .a((io.reactivex.b.e) ((io.reactivex.b.e<QuicklyItems, s>) ItemRepositoryImpl::toItems))
                .a(RxTransformers.singleSchedulers());
    }

    /**
     * Holds the subscription of the latest network request, set when that request is subscribed.
     */
    private void setDisposable(io.reactivex.disposables.b_2 disposable) {
        this.disposable = disposable;
    }

    private static s requestItems(List itemIds, RestrictedAPI api) {
        // Ids are sent as one comma-joined value, for example ["a","b"] becomes "a,b".
        return api.getItems(20, TextUtils.join(",", itemIds));
    }

    private static s toItems(QuicklyItems result) {
        return n.a(ItemMapper.map(result.items));
    }

    @Override
    public io.reactivex.a_2 saveItems(final List<Item> items) {
        return io.reactivex.a_2.a(() -> writeItemsToCache(items))
                .a(RxTransformers.completableSchedulers());
    }

    /**
     * The return value carries nothing; only completion or the IOException matters.
     */
    @SuppressWarnings({"unchecked", "SameReturnValue"})
    private Object writeItemsToCache(List items) throws IOException {
        cache.save(items);
        return null;
    }
}
