package co.valvilio.core.Exceptions;

/**
 * Receives the exceptions handed to {@link CaughtExceptionManager}.
 */
public interface ICaughtExceptionHandler {

    void handleException(Throwable throwable);
}
