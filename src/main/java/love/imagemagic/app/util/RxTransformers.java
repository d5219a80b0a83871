package love.imagemagic.app.util;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.f_2;
import io.reactivex.n;
import io.reactivex.s;
import io.reactivex.t;

/**
 * The three transformers apply the same two calls in the same order. Change them together so
 * single, completable and observable chains stay alike.
 */
public final class RxTransformers {

    public static <T> t<T, T> singleSchedulers() {
        return single -> applySingle(single);
    }

    private static s applySingle(n single) {
        return single
                .b(io.reactivex.e.a_2.a())
                .a(io.reactivex.a.b.a_2.a());
    }

    public static CompletableTransformer completableSchedulers() {
        return completable -> applyCompletable(completable);
    }

    private static CompletableSource applyCompletable(Completable completable) {
        return completable
                .b(io.reactivex.e.a_2.a())
                .a(io.reactivex.a.b.a_2.a());
    }

    public static <T> io.reactivex.i<T, T> observableSchedulers() {
        return observable -> applyObservable(observable);
    }

    private static io.reactivex.h applyObservable(f_2 observable) {
        return observable
                .b(io.reactivex.e.a_2.a())
                .a(io.reactivex.a.b.a_2.a());
    }
}
