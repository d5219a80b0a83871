/*
 * Keeps one Java-serialized ScratchedRecord per item in a private "records" directory. save and
 * load wrap the blocking file work in RxJava types on shared schedulers. A read/write lock lets
 * reads run together while a write runs alone. load emits the item's record, or completes empty
 * when the item has no file.
 */
package love.imagemagic.app.repositories;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Maybe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import love.imagemagic.app.repositories.entities.ScratchedRecord;
import love.imagemagic.app.util.RxTransformers;

public class ScratchedRecordStore {

    /**
     * The lock coordinates only calls made through this instance.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final File directory;

    public ScratchedRecordStore(Context context) {
        directory = context.getDir("records", Context.MODE_PRIVATE);
    }

    public io.reactivex.Completable save(final ScratchedRecord record) {
        return io.reactivex.Completable.fromCallable(() -> writeRecord(record))
                .compose(RxTransformers.completableSchedulers());
    }

    @SuppressWarnings({"unchecked", "SameReturnValue"})
    private Object writeRecord(ScratchedRecord record) throws IOException {
        lock.writeLock().lock();
        try {
            final File file = recordFile(record.getItemId());
            // A new FileOutputStream truncates any existing file, so saving replaces the item's
            // earlier record.
            try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(file))) {
                stream.writeObject(record);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return null;
    }

    /**
     * When readRecord returns null, the Maybe completes empty, so the Observable emits nothing and
     * just completes. Read and class-lookup errors arrive as onError.
     */
    public Observable<ScratchedRecord> load(final String itemId) {
        return Maybe.fromCallable(() -> readRecord(itemId)).toObservable()
                .compose(RxTransformers.observableSchedulers());
    }

    private ScratchedRecord readRecord(String itemId) throws IOException, ClassNotFoundException {
        lock.readLock().lock();
        try {
            final File file = recordFile(itemId);
            if (file.exists()) {
                try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(file))) {
                    return (ScratchedRecord) stream.readObject();
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return null;
    }

    private File recordFile(String itemId) {
        // Example: item id "42" becomes "/42.ar1", which File resolves against the directory as
        // records/42.ar1.
        return new File(directory, String.format("/%s", itemId) + ".ar1");
    }

}
