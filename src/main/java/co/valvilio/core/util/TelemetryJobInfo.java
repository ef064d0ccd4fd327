/*
 * Holds one job run: a tag, a success flag, a runtime, and the month, day and hour when it was
 * recorded. The first constructor captures the time from the current Calendar. The String and
 * byte[] constructors parse the six fields back out of the text that getDataString writes, in the
 * same order. toBytes, fromBytes and createFromBytes connect that text form to the
 * TelemetryModel/ISerialize contract used by file persistence. Every method also rewrites the
 * shared static guardCounter/guardState pair, and some methods throw when the new value has a
 * particular parity.
 */
package co.valvilio.core.util;

import keycipher.core.impl.KeyedCharDecoder;

import java.util.Calendar;

public final class TelemetryJobInfo implements TelemetryModel {

    /**
     * Key passed to KeyedCharDecoder.decode and mixed into the XOR in decryptString. It is static
     * and mutable, so changing it changes every string decoded afterwards.
     */
    public static long decodeKey = -6562602257477034097L;
    // Counters driving the control-flow guards below
    public static int guardCounter = 0;
    public static int guardState = 1;

    /**
     * A byte is enough for day 1–31, month 1–12 and hour 0–23.
     */
    public final byte dayOfMonth;
    public final byte month;
    public final byte hourOfDay;
    public final int jobTag;
    public final long runtime;
    public final boolean success;

    public TelemetryJobInfo(boolean success, int tag, long runtime) {
        this.success = success;
        this.jobTag = tag;
        this.runtime = runtime;
        //init day of month, month and hourOfDay
        Calendar c = Calendar.getInstance();
        dayOfMonth = (byte)c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so adding 1 stores 1..12; January reads as 0 and is stored
        // as 1.
        month = (byte)(c.get(Calendar.MONTH) + 1);
        hourOfDay = (byte)c.get(Calendar.HOUR_OF_DAY);
    }

    public TelemetryJobInfo(String str) {
        //JOB_TAG SEPARATOR SUCCESS SEPARATOR RUNTIME_LONG SEPARATOR MONTH_BYTE SEPARATOR DAY_BYTE SEPARATOR HOUR_BYTE
        String[] tokens = str.split(TelemetryJobInfo.decryptString("").intern());
        this.jobTag = Integer.valueOf(tokens[0]);
        // Only the byte value 1 counts as success; 0 or any other number gives false.
        this.success = Byte.valueOf(tokens[1]) == 1;
        this.runtime = Long.parseLong(tokens[2]);
        this.month = Byte.valueOf(tokens[3]);
        this.dayOfMonth = Byte.valueOf(tokens[4]);
        this.hourOfDay = Byte.valueOf(tokens[5]);
    }

    public TelemetryJobInfo(byte[] data) {
        // Decodes the bytes with the platform default charset, which is the same charset toBytes
        // uses for encoding.
        this(new String(data));
    }

    // Decodes an obfuscated string constant
    public static String decryptString(String input) {
        // Decodes the input with decodeKey. From index 4 on, each char is XORed with one of the
        // first four chars (cycling by i % 4) and with (i - 4) * decodeKey, truncated to 16 bits.
        // The first four chars are then dropped, so index 6 is mixed with char 2 and 2 *
        // decodeKey. A decoded length of exactly 4 gives an empty string.
        char[] inputChars = null;
        guardState = (guardCounter + 5) % 128;
        // When the guard value is even, the integer division by zero throws ArithmeticException.
        if ((guardState % 2) == 0) {
            int trap = 84 / 0;
        }
        if (input != null) {
            inputChars = input.toCharArray();
        }
        char[] decryptChars = KeyedCharDecoder.decode(decodeKey, inputChars);
        for (int iterator = 4; iterator < decryptChars.length; iterator++) {
            decryptChars[iterator] = (char) (decryptChars[iterator] ^ decryptChars[iterator % 4] ^ (iterator - 4) * decodeKey);
            guardCounter = (guardState + 47) % 128;
        }
        String result = new String(decryptChars, 4, decryptChars.length - 4);
        guardState = (guardCounter + 25) % 128;
        if ((guardState % 2) == 0) {
            int trap = 38 / 0;
        }
        return result;
    }

    public final TelemetryModel<String> createFromBytes(byte[] data) {
        // Parses through the String constructor; the guard that follows throws
        // NullPointerException when guardCounter is odd.
        TelemetryJobInfo res = new TelemetryJobInfo(new String(data));
        guardCounter = (guardState + 83) % 128;
        if ((guardCounter % 2) != 0) {
            throw null;
        }
        return res;
    }

    @Override
    public final Object fromBytes(byte[] data){
        // On an odd guard value, createFromBytes still runs, but its result is discarded and a
        // NullPointerException is thrown.
        guardCounter = (guardState + 3) % 128;
        if ((guardCounter % 2) != 0) {
            createFromBytes(data);
            throw null;
        }
        TelemetryModel<String> result = createFromBytes(data);
        guardState = (guardCounter + 111) % 128;
        return result;
    }

    @Override
    public final Object getDataObject(){
        guardState = (guardCounter + 5) % 128;
        String result = getDataString();
        guardCounter = (guardState + 73) % 128;
        return result;
    }

    public final String getDataString(){
        // Fills a decoded format with six strings in the order the parse constructor reads them.
        guardState = (guardCounter + 7) % 128;
        String format = TelemetryJobInfo.decryptString("").intern();
        String tag = String.valueOf(jobTag);
        char successFlag;
        if (success) {
            guardState = (guardCounter + 53) % 128;
            // The guard parity picks between 'I' and '1' for a successful run; a failed run always
            // writes '0'.
            successFlag = ((guardState % 2) == 0) ? 'I' : '1';
        } else {
            successFlag = '0';
            guardState = (guardCounter + 105) % 128;
        }
        return String.format(format,
                tag,
                String.valueOf(successFlag),
                String.valueOf(getRuntime()),
                String.valueOf(month),
                String.valueOf(dayOfMonth),
                String.valueOf(hourOfDay));
    }

    public final String getDateFormatted() {
        guardCounter = (guardState + 55) % 128;
        // Passes month, day and hour, in that order, to a decoded format string.
        String result = String.format(TelemetryJobInfo.decryptString("").intern(),
                month, dayOfMonth, hourOfDay);
        guardCounter = (guardState + 69) % 128;
        return result;
    }

    public final int getJobTag() {
        // Each getter updates the guards and can throw NullPointerException on a parity match
        // before returning the field.
        guardState = (guardCounter + 57) % 128;
        int result = this.jobTag;
        guardCounter = (guardState + 125) % 128;
        if ((guardCounter % 2) != 0) {
            throw null;
        }
        return result;
    }

    public final long getRuntime() {
        guardState = (guardCounter + 49) % 128;
        long result = this.runtime;
        guardState = (guardCounter + 63) % 128;
        if ((guardState % 2) == 0) {
            throw null;
        }
        return result;
    }

    public final boolean getSuccess() {
        guardCounter = (guardState + 113) % 128;
        if ((guardCounter % 2) != 0) {
            throw null;
        }
        return success;
    }

    /**
     * Serializes any model whose getDataObject returns a String, using the default charset; other
     * types throw ClassCastException. The bytes are built before the guard check can discard them
     * by throwing.
     */
    public final byte[] toBytes(TelemetryModel myClazz){
        guardCounter = (guardState + 71) % 128;
        boolean passed = (guardCounter % 2) == 0;
        byte[] bytes = ((String)myClazz.getDataObject()).getBytes();
        if (!passed) {
            throw null;
        }
        guardCounter = (guardState + 67) % 128;
        if ((guardCounter % 2) != 0) {
            throw null;
        }
        return bytes;
    }

    @Override
    public final byte[] toBytes(Object o) {
        guardState = (guardCounter + 67) % 128;
        byte[] bytes = toBytes((TelemetryModel) o);
        guardState = (guardCounter + 99) % 128;
        return bytes;
    }
}
