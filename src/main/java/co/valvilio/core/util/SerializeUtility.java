/*
 * Converts objects of type T to and from byte arrays with Java's built-in object serialization,
 * and wraps stream and class-lookup failures in SerializeException. The static fields stateCounter
 * and stateSlot are shared by every call and updated modulo 128, so their values depend on the
 * order of calls. decodeString uses xorKey, which the static initializer sets before any method
 * can run.
 */
package co.valvilio.core.util;

import co.valvilio.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class SerializeUtility<T> implements ISerialize<T> {

	// Bookkeeping counters updated alongside the string decoder and the serialization paths.
	public static int stateCounter, stateSlot;
	public static long xorKey;
	
	// Decodes an obfuscated string literal: the first char is the per-string key.
	public static String decodeString(String text){
		char[] data = null;
		if(text!=null){
			int counter = stateCounter + 71;
			stateSlot = counter % 128;
			data = text.toCharArray();
			counter = stateCounter + 77;
			stateSlot = counter % 128;
		}
		char xor = data[0];
		// The result is one char shorter because char 0 is the key and is not output.
		char[] result = new char[data.length-1];
		for(int i = 1; i<data.length; ++i){
			stateCounter = (stateSlot + 23) % 128;
			// The expression is a long, and the cast to char keeps only its low 16 bits.
			result[i-1] = (char) ((int)data[i] ^ (i*(int)xor) ^ xorKey);
		}
		return new String(result);
	}

	public static void initXorKey() {
		xorKey = -1638544763001843033l;
	}

	static {
		// At class load stateCounter is still 0, so counter is 73, which is odd, and the throw
		// below is not reached.
		stateSlot = 1;
		initXorKey();
		new Logger();
		int counter = stateCounter + 73;
		stateSlot = counter % 128;
		if(counter % 2 == 0){
			throw null;
		}
	}
	public SerializeUtility() {

	}

	@SuppressWarnings("unchecked")
	@Override
	public T fromBytes(final byte[] bytes) {
		int counter = stateCounter + 99;
		stateSlot = counter % 128;
		// The stream is read only when stateCounter + 99 is odd, that is, when stateCounter is
		// even; otherwise control reaches the throw at the end.
		if(counter % 2 != 0){
			if(bytes==null) {
				throw new NullPointerException(decodeString("").intern());
			}
			ByteArrayInputStream bais = null;	
			ObjectInputStream ois = null;	
			boolean succeeded = false;
			try {
				bais = new ByteArrayInputStream(bytes);
				ois = new ObjectInputStream(bais);
				// The cast is unchecked because of erasure, so an object of the wrong type fails
				// only where the caller uses it.
				T object = (T) ois.readObject();
				succeeded = true;
				return object;
			} catch (final OptionalDataException e) {
				decodeString("").intern();
				throw new SerializeException(e);
			} catch (final StreamCorruptedException e) {
				decodeString("").intern();
				throw new SerializeException(e);
			} catch (final IOException e) {
				decodeString("").intern();
				throw new SerializeException(e);
			} catch (final ClassNotFoundException e) {
				decodeString("").intern();
				throw new SerializeException(e);
			} finally {
				// Errors from close are swallowed so they cannot replace the returned object or
				// the exception already thrown.
				if(ois!=null) {
					try {
						ois.close();
						if(!succeeded) {
							stateCounter = (stateSlot + 9) % 128;
						}
					} catch (final Throwable e) {
						decodeString("").intern();
					}
				}
			}	
		}
		throw null;
	}

	@Override
	public byte[] toBytes(final T object) {
		int counter = stateCounter + 15;
		stateSlot = counter % 128;
		if(object==null) {
			throw new NullPointerException(decodeString("").intern());
		}
		ByteArrayOutputStream baos = null;		
		ObjectOutputStream oos = null;
		boolean succeeded = false;
		final byte[] result;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			// ObjectOutputStream buffers data, so it must be flushed before toByteArray, or the
			// bytes may be incomplete.
			oos.flush();
			baos.flush();
			result = baos.toByteArray();
			succeeded = true;
		} catch (final IOException e) {
			decodeString("").intern();
			throw new SerializeException(e);
		}
		finally {
			if(oos!=null) {
				try {
					oos.close();
					if(!succeeded) {
						stateSlot = (stateCounter + 59) % 128;
					}
				} catch (final Throwable e) {
					decodeString("").intern();
				}			
			}
		}	
		// This update happens only on the success path.
		counter = stateCounter + 115;
		stateSlot = counter % 128;
		return result;
	}
}
