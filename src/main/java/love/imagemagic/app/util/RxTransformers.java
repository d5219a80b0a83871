/*
 * RxJava 2 transformers, applied with compose, that subscribe the upstream on the io scheduler and
 * deliver results on the Android main thread, for Single, Completable and Observable alike.
 */
package love.imagemagic.app.util;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;

public final class RxTransformers {

    public static <T> SingleTransformer<T, T> singleSchedulers() {
        return single -> applySingle(single);
    }

    /**
     * Raw types let one helper accept any Single. observeOn comes last, so only the downstream
     * callbacks move to the main thread while the subscription work stays on io.
     */
    private static SingleSource applySingle(Single single) {
        return single
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static CompletableTransformer completableSchedulers() {
        return completable -> applyCompletable(completable);
    }

    private static CompletableSource applyCompletable(Completable completable) {
        return completable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static <T> io.reactivex.ObservableTransformer<T, T> observableSchedulers() {
        return observable -> applyObservable(observable);
    }

    private static io.reactivex.ObservableSource applyObservable(Observable observable) {
        return observable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
}
