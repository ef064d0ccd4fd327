package co.valvilio.core.async;

/**
 * Base of the work items that give a result of type R.
 *
 * @param <R> Type of the result.
 */
public abstract class ICallback<R>
{
}
