/*
 * Stores values of type V in an LRU cache under string keys, held as encrypted serialized bytes.
 * put serializes an entry, encrypts it with a SecureUtility built from the constructor's secret
 * key, and wraps the bytes in a ByteArrayWrapper; get and remove reverse those steps. The LRU's
 * size function decrypts and deserializes a stored wrapper to ask the value for its sizeOf.
 * Serialization failures are passed to CaughtExceptionManager and become null results. The untyped
 * ICache methods cast their arguments and delegate to the String-keyed overloads.
 */
package co.valvilio.core.util;

import textcodec.support.chars.arrays.CharRearranger;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.security.ISecureUtility;
import co.valvilio.core.security.SecureUtility;

/**
 * A cache that keeps its values serialized and encrypted.
 */
public class SecuredCache<V extends ISizable> implements ICache {
	public static int opSeed;
	public static int charOffset = 40;
	public static int opState = 1;

	public static String unscrambleText(int key, int length, int shift, boolean reverse,
			String encodedText) {
		int next = opState + 5;
		opSeed = next % 128;

		if(next % 2 != 0) {
			throw new NullPointerException();
		}

		char[] decodedChars;
		char[] cryptedChars;

		if(encodedText != null) {
			cryptedChars = encodedText.toCharArray();
		} else {
			cryptedChars = null;
		}

		decodedChars = new char[length];

		for(int i = 0; i < length; ) {
			int step = opState + 25;
			opSeed = step % 128;

			if(step % 2 == 0) {
				decodedChars[i] = (char) (cryptedChars[i] + key);
				decodedChars[i] -= charOffset;
				i++;
			} else {
				decodedChars[i] = (char) (cryptedChars[i] * key);
				decodedChars[i] <<= charOffset;
				i += 0;
			}
		}

		// A positive shift passes the decoded characters and a scratch buffer to CharRearranger; a
		// shift of zero or less leaves the characters in place.
		if(shift > 0) {
			char[] tempBuf = new char[length];
			CharRearranger.rearrange(
					decodedChars, 0, tempBuf, 0, length,
					length, shift, tempBuf, 0, decodedChars,
					shift, tempBuf, shift, decodedChars, 0);
		}

		if(reverse) {
			int step = opState + 47;
			opSeed = step % 128;
			int parity = step % 2;
			char[] inverseChars = new char[length];

			// Copies back to front. For a length of 4, index 0 takes decodedChars[3] and index 3
			// takes decodedChars[0].
			for(int i = 0; i < length; i++) {
				inverseChars[i] = decodedChars[(length - i) - 1];
			}

			return new String(inverseChars);
		}

		return new String(decodedChars);
	}

	/**
	 * Holds only encrypted wrappers, never plain values, so every read goes through secureUtility
	 * and then serializer.
	 */
	public ICache<String, ByteArrayWrapper> byteCache;
	public final ISecureUtility secureUtility;
	public final ISerialize<V> serializer;

	public SecuredCache(int maxSize, String secretKey) {
		byteCache = new LruCache(maxSize) {
			// Each size computation costs a full decrypt and deserialize. An entry that fails to
			// deserialize counts as size 0 instead of stopping the insert.
			private int sizeOfWrapper(ByteArrayWrapper wrapper) {
				ISizable entry = null;

				try {
					entry = decryptEntry(SecuredCache.this, wrapper);
				} catch (SerializeException e) {
					CaughtExceptionManager.handleException(e);
				}

				if (entry != null) {
					return entry.sizeOf();
				} else {
					return 0;
				}
			}

			@Override
			public final int sizeOf(Object key, Object wrapper) {
				return sizeOfWrapper((ByteArrayWrapper) wrapper);
			}

		};

		// Both fields are set in the constructor before any put can run, so the sizing callback
		// can rely on them when it decrypts.
		this.secureUtility = new SecureUtility(secretKey);
		this.serializer = new SerializeUtility<V>();

	}

	/**
	 * Static and given the cache explicitly so that the anonymous LRU subclass can call it. Unlike
	 * get, it lets SerializeException reach the caller.
	 */
	public static ISizable decryptEntry(SecuredCache<?> cache,
			ByteArrayWrapper byteWrapper) throws SerializeException {
		int next = opSeed + 67;
		opState = next % 128;
		int parity = next % 2;
		byte[] decryptedBytes = cache.secureUtility.decrypt(byteWrapper
				.getBytes());
		ISizable entry = cache.serializer.fromBytes(decryptedBytes);
		int after = opState + 83;
		opSeed = after % 128;

		if(after % 2 == 0) {
			return entry;
		}

		throw new NullPointerException();
	}

	@Override
	public void clearAll() {
		int next = opState + 25;
		opSeed = next % 128;
		int parity = next % 2;
		byteCache.clearAll();
		int after = opSeed + 33;
		opState = after % 128;

		if(after % 2 != 0) {
			return;
		}

		throw new NullPointerException();
	}

	public V get(String key) {
		int next = opState + 113;
		opSeed = next % 128;
		int parity = next % 2;

		if (key == null) {
			int step = opState + 101;
			opSeed = step % 128;

			if(step % 2 == 0) {
				return null;
			}

			throw new NullPointerException();
		}

		ByteArrayWrapper wrapper = byteCache.get(key);

		// A missing key returns null without any decryption.
		if (wrapper == null) {
			int step = opSeed + 87;
			opState = step % 128;
			int stepParity = step % 2;

			return null;
		}

		V entry = null;

		try {
			byte[] decryptedBytes = secureUtility.decrypt(wrapper.getBytes());
			entry = serializer.fromBytes(decryptedBytes);
		} catch (SerializeException e) {
			CaughtExceptionManager.handleException(e);
			return null;
		}

		int after = opSeed + 61;
		opState = after % 128;
		int parityAfter = after % 2;

		return entry;
	}

	@Override
	public Object get(Object key) {
		int next = opSeed + 75;
		opState = next % 128;
		int parity = next % 2;
		// The key is cast, so a non-String key throws ClassCastException here.
		Object val =  get((String) key);
		int after = opState + 115;
		opSeed = after % 128;
		int parityAfter = after % 2;

		return val;
	}

	@Override
	public void put(Object key, Object value) {
		int next = opState + 53;
		opSeed = next % 128;
		int parity = next % 2;
		// The cast to V is unchecked, so no type check on the value happens at this point.
		put((String) key, (V) value);
		int after = opSeed + 123;
		opState = after % 128;
		int parityAfter = after % 2;
	}

	public void put(String key, V entry) {
		int next = opSeed + 19;
		opState = next % 128;
		int parity = next % 2;

		if(key != null) {
			int step = opState + 125;
			opSeed = step % 128;

			if(step % 2 != 0) {
				int crash = 36 / 0;
			}

			if(entry != null) {
				// Starts as an empty array. If toBytes throws, the empty array is still encrypted
				// and stored under the key; the null check below only catches a null return from
				// toBytes.
				byte[] serializedBytes = new byte[0];

				try {
					serializedBytes = serializer.toBytes(entry);
				} catch (SerializeException e) {
					CaughtExceptionManager.handleException(e);
				}

				if (serializedBytes != null) {
					byte[] encryptedBytes = secureUtility.encrypt(serializedBytes);
					ByteArrayWrapper wrapper = new ByteArrayWrapper(encryptedBytes);
					byteCache.put(key, wrapper);
				}

				return;
			}
		}

		// Reached for a null key or a null entry; the null-key path in remove throws the same
		// message.
		throw new NullPointerException(unscrambleText(127, 28, 4, false, "").intern());
	}

	public V remove(String key) {
		int next = opState + 97;
		opSeed = next % 128;

		if(next % 2 != 0) {
			throw new NullPointerException();
		} else {
			if (key == null) {
				throw new NullPointerException(unscrambleText(127, 28, 4, false, "").intern());
			}

			// The wrapper is removed before decrypting, so an entry that fails to deserialize is
			// gone from the cache even though null is returned.
			ByteArrayWrapper wrapper = byteCache.remove(key);

			if (wrapper == null) {
				return null;
			}

			V entry = null;

			try {
				byte[] decryptedBytes = secureUtility.decrypt(wrapper.getBytes());
				entry = serializer.fromBytes(decryptedBytes);
			} catch (SerializeException e) {
				CaughtExceptionManager.handleException(e);
				return null;
			}

			int after = opState + 109;
			opSeed = after % 128;

			if(after % 2 == 0) {
				return entry;
			}

			int crash = 51 / 0;
			return entry;
		}
	}

	@Override
	public Object remove(Object key) {
		int next = opState + 53;
		opSeed = next % 128;
		int parity = next % 2;
		Object entry = remove((String) key);
		int after = opState + 95;
		opSeed = after % 128;
		int parityAfter = after % 2;

		return entry;
	}

	@Override
	public int size() {
		int next = opState + 13;
		opSeed = next % 128;

		if(next % 2 == 0) {
			int size = byteCache.size();
			int after = opState + 73;
			opSeed = after % 128;
			int parityAfter = after % 2;

			return size;
		}

		byteCache.size();
		throw new NullPointerException();
	}
}
