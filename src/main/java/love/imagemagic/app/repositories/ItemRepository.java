/*
 * Source of items as RxJava streams: the full list, the list for given ids, and a way to store a
 * list.
 */
package love.imagemagic.app.repositories;

import io.reactivex.Single;

import java.util.List;

import love.imagemagic.app.repositories.entities.Item;

public interface ItemRepository {

    Single<List<Item>> getItems();

    io.reactivex.Completable saveItems(List<Item> items);

    Single<List<Item>> getItemsByIds(List<String> ids);

}
