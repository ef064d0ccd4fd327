package co.valvilio.core.io;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.log.Logger;
import co.valvilio.core.security.ISecureUtility;
import co.valvilio.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Arrays;

public class SecuredFile implements IFile {
	public static char[] xorKeyChars;
	public static long xorKey;
	public static int sequenceIndex = 1;
	public static int rotationCounter;

	public final String path;
	public ISecureUtility secureUtility;

	static {
		initXorKey();
		new Logger();
		int i = (sequenceIndex + 87);
		rotationCounter = i % 128;
		i = (i % 2);
	}

	public static void initXorKey() {
		xorKey = 8906685319552141957L;
		xorKeyChars = new char[] {};
	}

	public static String decodeString(int cryptKey, char xor, int length) {
		sequenceIndex = ((rotationCounter + 103) % 128);
		char[] chars = new char[length];
		rotationCounter = ((sequenceIndex + 1) % 128);

		int i = 0;
		while (i < length) {
			int counter = sequenceIndex + 59;
			rotationCounter = counter % 128;

			if (counter % 2 != 0) {

				chars[i] = ((char) ((int) (xorKeyChars[(cryptKey % i)] / (i + xorKey) * xor)));
				i += 80;

			} else {

				chars[i] = ((char) ((int) (xorKeyChars[(cryptKey + i)] ^ (i * xorKey) ^ xor)));
				++i;

			}

		}

		return new String(chars);
	}

	public SecuredFile(final String path, final String secureKey) {
		if (path == null) {
			throw new NullPointerException(decodeString(0, '\u9c8e', 43).intern());
		} else {
			this.path = path;
			this.secureUtility = new SecureUtility(secureKey);
		}
	}

	@Override
	public void deleteFile() {
		decodeString(319, '\0', 23).intern();

		Object[] logArgs = new Object[] { this.path };

		File file = new File(this.path);
		if (file.exists()) {
			int counter = sequenceIndex + 31;
			rotationCounter = counter % 128;

			if (counter % 2 == 0) {
				decodeString(342, '\ud4ba', 35).intern();
			} else {
				decodeString(10555, '\ud4ba', 105).intern();
			}
			file.delete();
		} else {
			decodeString(377, '\0', 52).intern();
			logArgs = new Object[] { this.path };
			String message = decodeString(429, '\u13d2', 14).intern();

			int counter = rotationCounter + 25;
			sequenceIndex = counter % 128;

			if (counter % 2 == 0) {
				// Index 1 is out of range, so this throws ArrayIndexOutOfBoundsException
				Object[] constructorArgs = new Object[1];
				constructorArgs[1] = message;
			}
			throw rethrow(new IOException(message));
		}
	}

	@Override
	public boolean exists() {
		decodeString(443, '\0', 19).intern();

		Object[] logArgs = new Object[] { this.path };

		boolean exists = (new File(this.path)).exists();
		rotationCounter = ((sequenceIndex + 89) % 128);
		return exists;
	}

	@Override
	public String filePath() {
		rotationCounter = ((sequenceIndex + 115) % 128);
		String path = this.path;
		int counter = sequenceIndex + 55;
		rotationCounter = counter % 128;

		if (counter % 2 != 0) {
			// Throws ArithmeticException
			int quotient = 26 / 0;
		}

		return path;
	}

	@Override
	public long lastModified() {
		long lastModified;

		try {
			lastModified = (new File(this.path)).lastModified();

		} catch (Exception e) {
			CaughtExceptionManager.handleException(e);
			return 0L;

		}

		sequenceIndex = ((rotationCounter + 103) % 128);
		return lastModified;
	}

	@Override
	public String read() {
		decodeString(43, '\uf9c1', 17).intern();

		Object[] logArgs = new Object[] { this.path };

		// Load The File
		File file = new File(this.path);

		// Create Array Of Chars To Read The File
		char[] chars = new char[Math.max(1, (int) file.length())];

		InputStream in = null;

		Reader reader = null;

		try {
			try {

				// Set The Input
				in = new FileInputStream(file);

				// Create A Reader For The File
				reader = new BufferedReader(new InputStreamReader(in));

				// Create A String Writer For The Text To Be Loaded
				StringWriter str = new StringWriter();

				while (true) {

					// Read The File To The End
					final int read = reader.read(chars);

					// If Read Equals End Of File Stop Reading Else Continue
					if (read == (-1)) {
						break;
					}

					sequenceIndex = ((rotationCounter + 67) % 128);

					// Write The Chars
					str.write(chars, 0, read);

				}

				// Close The Read Stream
				reader.close();

				// Close The Input Stream
				in.close();

				// Both Streams Are Closed Now
				reader = null;
				in = null;

				// Load The Decrypted Text
				final String decrypt = this.secureUtility.decrypt(str.toString());

				decodeString(60, '\0', 29).intern();

				logArgs = new Object[] { this.path, decrypt };

				return decrypt;

			} catch (IOException ex) {

				// Handle Exceptions
				CaughtExceptionManager.handleException(ex);

				decodeString(89, '\uc6e4', 37).intern();

				logArgs = new Object[] { ex.getMessage() };

			}
		} catch (Throwable t) {

			// Close The Read Stream
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}

			// Close The Input Stream
			if (in != null) {
				int counter = rotationCounter + 91;
				sequenceIndex = counter % 128;

				try {
					in.close();

					if (counter % 2 == 0) {
						// Throws ArithmeticException
						int quotient = 47 / 0;
					}
				} catch (IOException e) {
				}
			}

			throw rethrow(t);
		}

		// Close The Read Stream
		if (reader != null) {
			try {
				reader.close();
				rotationCounter = ((sequenceIndex + 109) % 128);
			} catch (IOException e) {
			}
		}

		// Close The Input Stream
		if (in != null) {
			int counter = sequenceIndex + 15;
			rotationCounter = counter % 128;

			try {
				in.close();

				if (counter % 2 != 0) {
					throw new NullPointerException();
				}
			} catch (IOException e) {
			}
		}

		return null;
	}

	@Override
	public byte[] readBytes() throws FileNotFoundException {
		decodeString(126, '\0', 22).intern();

		Object[] logArgs = new Object[] { this.path };

		// Load The File
		File file = new File(this.path);

		// Get The File Length
		final int length = (int) file.length();

		// Create Array To Load Bytes Into
		byte[] bytes = new byte[length];
		byte[] intermediate = new byte[length];

		// Create A New File Input Stream
		InputStream stream = new FileInputStream(file);

		try {
			try {

				// Read The Bytes From The Stream
				int read = stream.read(bytes, 0, length);

				// Get The Length Left
				int lengthLeft = length - read;

				// Continue To Read Till All The Data Is Loaded
				while (true) {

					if (read > 0) {
						rotationCounter = ((sequenceIndex + 123) % 128);
					}

					// If Not More To Read End Else Copy Till All Is Read
					if (read <= 0 || lengthLeft <= 0) {

						// Close The Stream And Return Decrypted Bytes
						stream.close();
						stream = null;
						return this.secureUtility.decrypt(bytes);
					}

					// Read The Bytes
					read = stream.read(intermediate, 0, lengthLeft);

					// Copy The Bytes To The Return
					System.arraycopy(intermediate, 0, bytes, length - lengthLeft, read);

					// Get The Length Left
					lengthLeft -= read;

				}

			} catch (IOException e) {

				// Handle The Exception
				CaughtExceptionManager.handleException(e);

				decodeString(148, '\ucd33', 44).intern();

				logArgs = new Object[] { this.path, e.getMessage() };

			}
		} catch (Throwable t) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}

			throw rethrow(t);
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}

		sequenceIndex = ((rotationCounter + 107) % 128);
		return null;
	}

	@Override
	public void save(final String text) throws IOException {
		decodeString(192, '\0', 18).intern();

		Object[] logArgs = new Object[] { this.path };

		// Print Stream To The File
		PrintStream print = null;

		// Get The File
		File file = new File(this.path);

		try {
			try {

				// Create A New Print Stream
				decodeString(210, '\0', 35).intern();

				logArgs = new Object[] { this.path };

				print = new PrintStream(new FileOutputStream(file));

				// Load The Encrypted Text
				final String encrypt = this.secureUtility.encrypt(text);

				// Save The Text
				print.print(encrypt);
				if (print.checkError()) throw new IOException(file.getPath());

			} catch (FileNotFoundException e) {

				// Handle Exceptions
				CaughtExceptionManager.handleException(e);

				decodeString(245, '\u3e27', 52).intern();

				logArgs = new Object[] { this.path, e.getMessage() };

				throw e;
			}
		} catch (Throwable t) {
			if (print != null) {
				print.close();
				sequenceIndex = ((rotationCounter + 105) % 128);
			}

			throw rethrow(t);
		}

		if (print != null) {
			print.close();
		}

	}

	@Override
	public void save(byte[] bytes, int off, int len) {
		decodeString(297, '\uf9d1', 22).intern();

		Object[] logArgs = new Object[] { this.path };

		// Output Stream To The File
		OutputStream output = null;

		// Get The File
		final File file = new File(this.path);

		boolean written = false;

		try {
			try {
				try {

					// Create A New File Output Stream
					decodeString(210, '\0', 35).intern();

					logArgs = new Object[] { this.path };

					output = new FileOutputStream(file);

					// Encrypt The Bytes
					final byte[] encrypt = this.secureUtility.encrypt(Arrays.copyOfRange(bytes, off, off + len));

					// Save The Bytes
					output.write(encrypt, 0, encrypt.length);

					written = true;

				} catch (FileNotFoundException e) {

					// Handle Exceptions
					CaughtExceptionManager.handleException(e);

					decodeString(245, '\u3e27', 52).intern();

					logArgs = new Object[] { this.path, e.getMessage() };

					throw e;
				}
			} catch (Throwable t) {
				if (output != null) {
					output.close();
					rotationCounter = ((sequenceIndex + 101) % 128);
				}

				throw rethrow(t);
			}

			if (output != null) {
				output.close();

				if (written) {
					sequenceIndex = ((rotationCounter + 119) % 128);
				}
			}
		} catch (IOException e) {
			throw rethrow(e);
		}

	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
