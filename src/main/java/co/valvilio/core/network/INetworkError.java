package co.valvilio.core.network;

/**
 * An error of a network request.
 */
public interface INetworkError {

    Exception getException();
}
