package co.valvilio.core.network;

/**
 * Listener of network errors, wrapping a listener of type T.
 *
 * @param <T> Type of the wrapped listener.
 */
public interface IErrorListener<T> {

    T getListener();

    void onErrorResponse(INetworkError networkError);
}
