package co.valvilio.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import text.cipher.table.CipherGrid;

public final class ContextHelper
		implements IContext
{
	public static int flowState;

	public static int flowMarker;

	public static char[] alphabet;

	public static char gridWidth;

	public ActivityManager activityManager;
	public ContextWrapper contextWrapper;

	public ContextHelper(final Context context) {
		try {
			this.contextWrapper = new ContextWrapper(context.getApplicationContext());
			final String decodeString = decodeString("", 8, (byte) 62)
					.intern();

			Object invoke = null;
			try {
				final Object[] array = { decodeString };
				invoke = Class.forName(decodeString("", 23,
						(byte) 63).intern())
						.getMethod(decodeString("", 16,
								(byte) 34).intern(), String.class)
						.invoke(context, array);
			} catch (Throwable cause) {
				final Throwable cause2 = cause.getCause();
				if (cause2 == null) {
					throw cause;
				}
				throw cause2;
			}
			this.activityManager = (ActivityManager) invoke;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public static String decodeString(final String input, int length,
			final byte paddingAmount) {
		final int n = flowState + 53;
		flowMarker = n % 128;
		final int n2 = n % 2;
		final char[] data = input != null ? input.toCharArray() : null;
		final char[] alphabet = ContextHelper.alphabet;
		final char gridWidth = ContextHelper.gridWidth;
		final char[] dataOut = new char[length];

		// an odd trailing character is shifted on its own
		if (length % 2 != 0) {
			final int n3 = flowState + 1;
			flowMarker = n3 % 128;
			if (n3 % 2 == 0) {
				length += 67;
				dataOut[length] = (char) (data[length] >>> paddingAmount);
			} else {
				--length;
				dataOut[length] = (char) (data[length] - paddingAmount);
			}
		}

		if (length > 1) {
			final int n4 = flowState + 23;
			flowMarker = n4 % 128;
			final int n5 = n4 % 2;
			for (int i = 0; i < length; i += 2) {
				final int n6 = flowState + 115;
				flowMarker = n6 % 128;
				// get the char pair
				final char first;
				final char second;
				if (n6 % 2 == 0) {
					first = data[i];
					second = data[i >> 0];
				} else {
					first = data[i];
					second = data[i + 1];
				}

				// equal chars are only shifted
				if (first == second) {
					dataOut[i] = (char) (first - paddingAmount);
					dataOut[i + 1] = (char) (second - paddingAmount);
					continue;
				}

				final int leadingRow = CipherGrid.rowOf(first, gridWidth);
				final int leadingColumn = CipherGrid.columnOf(first, gridWidth);
				final int trailingRow = CipherGrid.rowOf(second, gridWidth);
				final int trailingColumn = CipherGrid.columnOf(second, gridWidth);
				if (leadingColumn == trailingColumn) {
					// same column: step both rows
					final int nextLeadingRow = CipherGrid.next(leadingRow, gridWidth);
					final int nextTrailingRow = CipherGrid.next(trailingRow, gridWidth);
					final int datum = CipherGrid.indexAt(nextLeadingRow, leadingColumn, gridWidth);
					final int result = CipherGrid.indexAt(nextTrailingRow, trailingColumn, gridWidth);
					dataOut[i] = alphabet[datum];
					dataOut[i + 1] = alphabet[result];
					continue;
				}
				if (leadingRow == trailingRow) {
					// same row: step both columns
					final int nextLeadingColumn = CipherGrid.next(leadingColumn, gridWidth);
					final int nextTrailingColumn = CipherGrid.next(trailingColumn, gridWidth);
					final int datum = CipherGrid.indexAt(leadingRow, nextLeadingColumn, gridWidth);
					final int result = CipherGrid.indexAt(trailingRow, nextTrailingColumn, gridWidth);
					dataOut[i] = alphabet[datum];
					dataOut[i + 1] = alphabet[result];
					continue;
				}
				// otherwise swap the columns
				final int datum = CipherGrid.indexAt(leadingRow, trailingColumn, gridWidth);
				final int dataPrime1 = CipherGrid.indexAt(trailingRow, leadingColumn, gridWidth);
				dataOut[i] = alphabet[datum];
				dataOut[i + 1] = alphabet[dataPrime1];
			}
		}

		return new String(dataOut);
	}

	@Override
	public final ActivityManager getActivityManager() {
		final int n = flowState + 79;
		flowMarker = n % 128;
		final int n2 = n % 2;
		final ActivityManager manager = this.activityManager;
		final int n3 = flowState + 93;
		flowMarker = n3 % 128;
		if (n3 % 2 == 0) {
			throw null;
		}
		return manager;
	}

	@Override
	public final ContextWrapper getContext() {
		final int n = flowState + 53;
		flowMarker = n % 128;
		final int n2 = n % 2;
		final ContextWrapper wrapper = this.contextWrapper;
		final int n3 = flowMarker + 101;
		flowState = n3 % 128;
		if (n3 % 2 != 0) {
			throw null;
		}
		return wrapper;
	}

	@Override
	public final PackageManager getPackageManager() {
		final int n = flowState + 17;
		flowMarker = n % 128;
		final int n2 = n % 2;
		final PackageManager packageManager = this.contextWrapper
				.getPackageManager();
		final int n3 = flowMarker + 47;
		flowState = n3 % 128;
		if (n3 % 2 != 0) {
			throw null;
		}
		return packageManager;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		flowState = 0;
		flowMarker = 1;
		alphabet = new char[]{};
		gridWidth = '\u0005';
	}
}
