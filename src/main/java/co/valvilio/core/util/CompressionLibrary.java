/*
 * Compresses strings and byte arrays into in-memory byte arrays and expands them back, using
 * either the zlib format (DeflaterOutputStream / InflaterInputStream) or the gzip format
 * (GZIPOutputStream / GZIPInputStream). The core compress(byte[], Class) and decompress(byte[],
 * Class) build the chosen stream class by reflection; the other overloads pass them a fixed stream
 * class, and the String versions convert text using a charset name produced by decodeText. The
 * core methods rethrow failures unchecked through sneakyThrow, while the wrappers catch Exception
 * and return null. Every public method except initKey is static synchronized, so they are
 * serialized on the class and share the static counters and key.
 */
package co.valvilio.core.util;

import co.valvilio.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class CompressionLibrary {
	/**
	 * XOR mask that decodeText applies to every character; only its low 16 bits matter after the
	 * char cast there.
	 */
	public static long key;
	/**
	 * flowState and flowMarker are shared counters: methods add a constant to one and store the
	 * sum modulo 128 in the other, so both stay in 0..127.
	 */
	public static int flowState;
	public static int flowMarker;

	static {
		flowMarker = 1;
		// The static initializer runs before any static method, so key is set before decodeText
		// can first use it.
		initKey();
		new Logger();
		final int n = flowState + 105;
		flowMarker = n % 128;
		final int n2 = n % 2;
	}

	/**
	 * Encodes the string with the charset named by decodeText and hands the bytes to the byte[]
	 * overload; a null string returns null without compressing.
	 */
	public static synchronized byte[] compress(final String original,
			final Class<? extends OutputStream> streamZip) {
		try {
			final int a2 = CompressionLibrary.flowMarker + 121;
			CompressionLibrary.flowState = a2 % 128;
			final int n = a2 % 2;
			byte[] compress = null;
			if (original != null) {
				// getBytes(String) throws UnsupportedEncodingException for an unknown charset
				// name, which reaches the catch below.
				compress = compress(original.getBytes(decodeText("")
						.intern()), streamZip);
				final int e2 = CompressionLibrary.flowState + 47;
				CompressionLibrary.flowMarker = e2 % 128;
				final int n2 = (e2 % 2 != 0) ? 1 : 0;
				if (n2 == 1) {
					return compress;
				}
				throw null;
			} else {
				return null;
			}
		} catch (Throwable thrown) {
			// Rethrows the original throwable unchanged, checked ones included, instead of
			// wrapping it.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Produces zlib-format output that decompress(byte[]) can read back.
	 */
	public static synchronized byte[] compress(final String original) {
		final int a2 = CompressionLibrary.flowMarker + 65;
		CompressionLibrary.flowState = a2 % 128;
		final int n = (a2 % 2 == 0) ? 46 : 24;
		try {
			byte[] compress;
			if (n != 24) {
				compress = compress(original, DeflaterOutputStream.class);
			} else {
				compress = compress(original, DeflaterOutputStream.class);
				int n2 = 35 / 0;
			}
			return compress;
		} catch (Exception ignore) {
			// Compression failures are swallowed here, so callers cannot tell a failure apart from
			// a null input.
			decodeText("").intern();
			return null;
		}
	}

	/**
	 * streamZip must declare a constructor taking a single OutputStream that newInstance can
	 * reach; otherwise the reflective lookup throws and the exception is rethrown.
	 */
	public static synchronized byte[] compress(
			final byte[] original,
			final Class<? extends OutputStream> streamZip) {
		try {
			final int e2 = CompressionLibrary.flowState + 85;
			CompressionLibrary.flowMarker = e2 % 128;
			final int n = e2 % 2;
			if (original != null) {
				final java.io.ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final OutputStream dos = streamZip.getDeclaredConstructor(
						OutputStream.class).newInstance(baos);
				try {
					// The whole input goes through in one write call.
					dos.write(original);
					dos.flush();
				} finally {
					// close finishes the deflater, writing the last compressed block and, for
					// gzip, the trailer, so toByteArray is only read after this.
					dos.close();
				}
				final int n2 = CompressionLibrary.flowState + 23;
				CompressionLibrary.flowMarker = n2 % 128;
				final int n3 = n2 % 2;
				final int a2 = CompressionLibrary.flowMarker + 77;
				CompressionLibrary.flowState = a2 % 128;
				final int n4 = a2 % 2;
				// Returns a fresh copy of the buffered bytes.
				return baos.toByteArray();
			}
			final int e3 = CompressionLibrary.flowState + 41;
			CompressionLibrary.flowMarker = e3 % 128;
			if (e3 % 2 == 0) {
				throw null;
			}
			return null;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Wraps the core method with DeflaterOutputStream and returns null on any Exception.
	 */
	public static synchronized byte[] compress(final byte[] original) {
		final int e2 = CompressionLibrary.flowMarker + 21;
		CompressionLibrary.flowState = e2 % 128;
		final boolean b = e2 % 2 != 0;
		try {
			byte[] compress;
			if (!b) {
				compress = compress(original, DeflaterOutputStream.class);
			} else {
				compress = compress(original, DeflaterOutputStream.class);
				final int n = 37 / 0;
			}
			return compress;
		} catch (Exception ignore) {
			decodeText("").intern();
			return null;
		}
	}

	/**
	 * Gzip output carries a header and CRC trailer and is read back by decompressGzip.
	 */
	public static synchronized byte[] compressGzip(final String original) {
		final int a2 = CompressionLibrary.flowMarker + 55;
		CompressionLibrary.flowState = a2 % 128;
		final int n = (a2 % 2 != 0) ? 65 : 40;
		byte[] compress;
		try {
			if (n == 40) {
				compress = compress(original, GZIPOutputStream.class);
			} else {
				compress(original, GZIPOutputStream.class);
				throw null;
			}
		} catch (Exception ignore) {
			decodeText("").intern();
			return null;
		}
		final int e2 = CompressionLibrary.flowMarker + 59;
		CompressionLibrary.flowState = e2 % 128;
		final int n2 = (e2 % 2 != 0) ? 89 : 88;
		if (n2 == 89) {
			throw null;
		}
		return compress;
	}

	/**
	 * Gzip counterpart of compress(byte[]); failures yield null.
	 */
	public static synchronized byte[] compressGzip(final byte[] original) {
		final int e2 = CompressionLibrary.flowMarker + 33;
		CompressionLibrary.flowState = e2 % 128;
		final boolean b = e2 % 2 != 0;
		try {
			byte[] compress;
			if (!b) {
				compress = compress(original, GZIPOutputStream.class);
				final int a2 = CompressionLibrary.flowState + 85;
				CompressionLibrary.flowMarker = a2 % 128;
				final int n = a2 % 2;
			} else {
				compress = compress(original, GZIPOutputStream.class);
				final int n2 = 45 / 0;
			}
			return compress;
		} catch (Exception ignore) {
			decodeText("").intern();
			return null;
		}
	}

	/**
	 * Decompress a byte[] with the given inflating stream class.
	 * 
	 * @param gzipToDecompress
	 *            compressed byte[] to decompress.
	 * @param streamUnzip
	 *            input stream class that wraps the compressed data.
	 * @return decompressed byte[], or null if the input is null.
	 */
	public static synchronized byte[] decompress(
			final byte[] gzipToDecompress,
			final Class<? extends InputStream> streamUnzip) {
		try {
			final int e1 = CompressionLibrary.flowMarker + 55;
			CompressionLibrary.flowState = e1 % 128;
			if (e1 % 2 != 0) {
				throw null;
			}
			if (gzipToDecompress != null) {
				final ByteArrayInputStream binStream = new ByteArrayInputStream(
						gzipToDecompress);
				final InputStream in = streamUnzip.getDeclaredConstructor(
						InputStream.class).newInstance(binStream);
				// The buffer starts at the compressed length and grows as the expanded data is
				// written.
				final ByteArrayOutputStream baos = new ByteArrayOutputStream(
						gzipToDecompress.length);
				try {
					// Data is copied in chunks of up to 4096 bytes until read reports end of
					// stream with -1.
					final byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1) {
						final int e3 = CompressionLibrary.flowMarker + 71;
						CompressionLibrary.flowState = e3 % 128;
						final int n = e3 % 2;
						baos.write(buf, 0, len);
					}
					baos.flush();
				} finally {
					// Closing the wrapping stream also closes the byte input; a ZipException from
					// corrupt data still passes through this finally and is rethrown below.
					in.close();
				}
				final int e2 = CompressionLibrary.flowState + 83;
				CompressionLibrary.flowMarker = e2 % 128;
				return baos.toByteArray();
			}
			return null;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Inflates zlib data and decodes it with the decodeText charset; a null input makes the String
	 * constructor throw, which the catch turns into null.
	 */
	public static synchronized String decompress(final byte[] gzipToDecompress) {
		try {
			final byte[] decompressToByteArray = decompress(gzipToDecompress,
					InflaterInputStream.class);
			final String s = new String(decompressToByteArray,
					decodeText("").intern());
			final int a2 = CompressionLibrary.flowState + 13;
			CompressionLibrary.flowMarker = a2 % 128;
			final boolean b = a2 % 2 == 0;
			return s;
		} catch (final Exception ignore) {
			decodeText("").intern();
			return null;
		}
	}

	/**
	 * Same as decompress(byte[]) but for gzip data.
	 */
	public static synchronized String decompressGzip(final byte[] gzipToDecompress) {
		try {
			final byte[] decompressGzipToByteArray = decompress(
					gzipToDecompress, GZIPInputStream.class);
			final String s = new String(decompressGzipToByteArray,
					decodeText("").intern());
			final int e2 = CompressionLibrary.flowMarker + 63;
			CompressionLibrary.flowState = e2 % 128;
			final boolean b = e2 % 2 != 0;
			return s;
		} catch (final Exception ignore) {
			decodeText("").intern();
			return null;
		}
	}

	/**
	 * Returns the raw gzip-expanded bytes, or null if expansion throws.
	 */
	public static synchronized byte[] decompressGzipToByteArray(final byte[] gzipToDecompress) {
		final int e2 = CompressionLibrary.flowState + 5;
		CompressionLibrary.flowMarker = e2 % 128;
		final boolean b = e2 % 2 == 0;
		byte[] decompress;
		try {
			if (!b) {
				decompress = decompress(gzipToDecompress,
						GZIPInputStream.class);
			} else {
				decompress = decompress(gzipToDecompress,
						GZIPInputStream.class);
				int n2 = 89 / 0;
			}
		} catch (Exception ignore) {
			decodeText("").intern();
			return null;
		}
		final int a2 = CompressionLibrary.flowMarker + 75;
		CompressionLibrary.flowState = a2 % 128;
		if (a2 % 2 != 0) {
			final int n = 88 / 0;
		}
		return decompress;
	}

	/**
	 * Returns the raw zlib-expanded bytes, or null if expansion throws.
	 */
	public static synchronized byte[] decompressToByteArray(final byte[] gzipToDecompress) {
		final int e2 = CompressionLibrary.flowMarker + 81;
		CompressionLibrary.flowState = e2 % 128;
		final boolean b = e2 % 2 != 0;
		try {
			byte[] decompress;
			if (!b) {
				decompress = decompress(gzipToDecompress,
						InflaterInputStream.class);
			} else {
				decompress = decompress(gzipToDecompress,
						InflaterInputStream.class);
				final int n = 53 / 0;
			}
			final int a2 = CompressionLibrary.flowMarker + 45;
			CompressionLibrary.flowState = a2 % 128;
			final int n2 = a2 % 2;
			return decompress;
		} catch (Exception ignore) {
			decodeText("").intern();
			return null;
		}
	}

	/**
	 * Sets the fixed mask; calling it again only restores the same value.
	 */
	public static void initKey() {
		key = 9015574758252782746L;
	}

	/**
	 * The first character is a per-string key; each later character at index i is XORed with i
	 * times that key and with the static key, and the result has one character fewer than the
	 * input.
	 */
	public static synchronized String decodeText(final String original) {
		final int e1 = CompressionLibrary.flowState + 37;
		CompressionLibrary.flowMarker = e1 % 128;
		if (e1 % 2 == 0) {
			throw null;
		}
		final char[] charArray = original != null ? original.toCharArray() : null;
		final char key = charArray[0];
		final char[] array = new char[charArray.length - 1];
		final int e2 = CompressionLibrary.flowState + 29;
		CompressionLibrary.flowMarker = e2 % 128;
		final int n = e2 % 2;
		for (int i = 1; i < charArray.length; ++i) {
			// Multiplication binds tighter than XOR, and the long result is narrowed by the char
			// cast to its low 16 bits.
			array[i - 1] = (char) (charArray[i] ^ i * key ^ CompressionLibrary.key);
		}
		return new String(array);
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at runtime; the RuntimeException return
		// type only lets callers write throw sneakyThrow(...), as the method never returns.
		throw (T) thrown;
	}

}
