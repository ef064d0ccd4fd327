/*
 * Declares a two-way conversion between values of type T and byte arrays.
 */
package co.valvilio.core.util;

public interface ISerialize<T>
{
    public byte[] toBytes(T arg);

    public T fromBytes(byte[] arg);
}
