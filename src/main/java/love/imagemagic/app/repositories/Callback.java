/*
 * Two-value callback; AccountRepository may pass a result, an error, or both at once.
 */
package love.imagemagic.app.repositories;

public interface Callback<R> {

    void call(R result, Throwable t);

}
