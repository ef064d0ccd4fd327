package co.valvilio.core.util;

/**
 * Thrown when an object can't be turned into bytes or back.
 */
public class SerializeException extends RuntimeException {

    public SerializeException(Throwable throwable) {
        super(throwable);
    }
}
