package mb.taxi.meiabandeirada.util;

/**
 * Generic async result callback.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
