/*
 * Holds one exception telemetry event: an ExceptionHeader (section, class, method, exception type,
 * thread name) plus the month, day and hour it happened. New events come from the header fields
 * and take the current time and thread; stored events are rebuilt from the delimited text that
 * getDataObject writes. toBytes and fromBytes wrap that text as bytes, and every format and
 * separator string comes from decodeString.
 */
package co.valvilio.core.Exceptions;

import codec.text.cipher.CharPairCipher;

import co.valvilio.core.util.TelemetryModel;

import java.util.Calendar;

public final class TelemetryExceptionInfo implements TelemetryModel<String> {

    static {
        keyCharA = '\ub978';
        keyCharB = '\uacc3';
        keyCharC = '\u402e';
        keyCharD = '\ud8cb';
    }

    public static char keyCharA, keyCharB, keyCharC, keyCharD;

    /**
     * Takes the input two characters at a time and runs each pair through CharPairCipher with the
     * four key characters, so the input length must be even.
     */
    public static String decodeString(String obf_s) {
        char[] _chars = (char[]) (obf_s != null ? obf_s.toCharArray() : obf_s);
        char[] _decoded = new char[_chars.length];
        char[] _block = new char[2];
        int _ix = 0;
        while (_ix < _chars.length) {
            _block[0] = _chars[_ix];
            _block[1] = _chars[_ix + 1];
            //deciphering _block
            CharPairCipher.process(_block, keyCharB, keyCharC, keyCharA, keyCharD);
            _decoded[_ix] = _block[0];
            _decoded[_ix + 1] = _block[1];
            _ix += 2;
        }
        // The first decoded character is the length of the result, which starts at index 1, so 2n
        // input characters give at most 2n-1 characters.
        char _len = _decoded[0];
        return new String(_decoded, 1, _len);
    }

    public final byte day, month, hour;
    public final String threadName;
    public final ExceptionHeader header;

    public TelemetryExceptionInfo(ExceptionHeader exceptionHeader) {
        this(exceptionHeader.getSection(), exceptionHeader.getClassDescription(), exceptionHeader.getMethodDescription(), exceptionHeader.getExceptionType());
    }

    /**
     * Reads fields in the order getDataObject writes them: section, class, method, type, thread,
     * month, day, hour. Missing trailing fields become "" or -1, while a non-numeric number field
     * throws NumberFormatException.
     */
    public TelemetryExceptionInfo(String data) {
        String[] parts = data.split(decodeString("").intern());
        int section = parts.length > 0 ? Integer.valueOf(parts[0]) : -1;
        int index = 1;
        String clazz = parts.length > index ? parts[index++] : "";
        String method = parts.length > index ? parts[index++] : "";
        String type = parts.length > index ? parts[index++] : "";
        String thread;
        if (parts.length > index) {
            thread = parts[index++];
        } else {
            thread = "";
        }
        threadName = thread;
        byte month, day,hour;
        if (parts.length > index) {
            month = Byte.valueOf(parts[index++]);
        } else {
            month = -1;
        }
        this.month = month;
        if (parts.length > index) {
            day = Byte.valueOf(parts[index++]);
        } else {
            day = -1;
        }
        this.day = day;
        if (parts.length > index) {
            hour = Byte.valueOf(parts[index++]);
        } else {
            hour = -1;
        }
        this.hour = hour;
        header = new ExceptionHeader(section, clazz, method, type, this.threadName);
    }

    public TelemetryExceptionInfo(byte[] data) {
        this(new String(data));
    }

    /**
     * Calendar.MONTH counts from zero, so January gives 0 and is stored as month 1, matching the 1
     * to 12 range.
     */
    public TelemetryExceptionInfo(int section, String classDescription, String methodDescription, String exceptionType) {
        Calendar calendar = Calendar.getInstance();
        day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        month = (byte) (calendar.get(Calendar.MONTH) + 1);
        hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        threadName = Thread.currentThread().getName();
        header = new ExceptionHeader(section, classDescription, methodDescription, exceptionType, threadName);
    }

    public final String getSignature() {
        return header.getSignature();
    }

    @Override
    public final String getDataObject() {
        // Keeps the field order that the parsing constructor expects, so a string from here parses
        // back to an equal set of fields.
        return String.format(decodeString("").intern(), String.valueOf(header.getSection()), header.getClassDescription(),
                header.getMethodDescription(), header.getExceptionType(), header.getThreadName(), String.valueOf(month), String.valueOf(day),String.valueOf(hour));
    }

    public final String getDateFormatted() {
        return String.format(decodeString("").intern(), month, day,hour);
    }

    public final ExceptionHeader getExceptionHeader() {
        return header;
    }

    @Override
    public final TelemetryModel<String> fromBytes(byte[] raw) {
        // Builds a new instance from the bytes alone, without using this object's fields; like
        // toBytes, it uses the platform default charset.
        return new TelemetryExceptionInfo(new String(raw));
    }

    @Override
    public final byte[] toBytes(TelemetryModel<String> data) {
        return data.getDataObject().getBytes();
    }
}
