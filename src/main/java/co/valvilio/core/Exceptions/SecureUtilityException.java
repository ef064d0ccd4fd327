/*
 * Unchecked exception that carries either a detail message or a wrapped cause.
 */
package co.valvilio.core.Exceptions;

public class SecureUtilityException extends RuntimeException {

    public SecureUtilityException(String detailMessage) {
        super(detailMessage);
    }

    public SecureUtilityException(Throwable throwable) {
        super(throwable);
    }
}
