package love.imagemagic.app.repositories;

import io.reactivex.n;

import java.util.List;

import love.imagemagic.app.repositories.entities.Item;

/**
 * Reading and storing the list of items as reactive results.
 */
public interface ItemRepository {

    n<List<Item>> getItems();

    io.reactivex.a_2 saveItems(List<Item> items);

    n<List<Item>> getItemsByIds(List<String> ids);

}
