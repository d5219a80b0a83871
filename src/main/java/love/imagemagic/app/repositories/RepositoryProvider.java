/*
 * Lazily creates one shared ItemRepositoryImpl and one shared ScratchedRecordStore. The methods
 * are synchronized, so concurrent first calls create only one of each. The context from the first
 * call is the one kept, and contexts passed later are ignored.
 */
package love.imagemagic.app.repositories;

import android.annotation.SuppressLint;
import android.content.Context;

public class RepositoryProvider {

    @SuppressLint("StaticFieldLeak")
    private static ScratchedRecordStore scratchStore;

    @SuppressLint("StaticFieldLeak")
    private static ItemRepository itemRepository;

    public synchronized static ItemRepository getItemRepository(Context context) {
        if (itemRepository == null)
            itemRepository = new ItemRepositoryImpl(context);
        return itemRepository;
    }

    public synchronized static ScratchedRecordStore getScratchStore(Context context) {
        if (scratchStore == null)
            scratchStore = new ScratchedRecordStore(context);
        return scratchStore;
    }

}
