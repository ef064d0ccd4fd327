/*
 * Holds an immutable description of a caught exception: a section number, class and method
 * descriptions, the exception type and the thread name. It also holds a signature string, derived
 * from those fields once in the constructor by String.format. The copy constructor reads the
 * source through its getters and recomputes the signature rather than copying it. The format
 * pattern and the toString labels come from decodeString, which turns an encoded char array into
 * text using two key arrays that KeyMixer.mix reworks before each character. The static counters
 * rotationIndex and rotationOffset are stepped modulo 128 by the methods, and their parity chooses
 * a branch.
 */
package co.valvilio.core.Exceptions;

import cipher.runtime.keys.KeyMixer;

public class ExceptionHeader {

    /**
     * XORed into every decoded character together with decodeKey and decodeCharMask, with whatever
     * value it holds at call time.
     */
    public static int decodeIntMask;

    public static char decodeCharMask;

    /**
     * Only its low 16 bits matter to decodeString, because the combined XOR is cast to char.
     */
    public static long decodeKey = 8995654934042697735L;

    public static int rotationOffset;

    public static int rotationIndex = 1;

    public final int section;

    public final String classDescription;

    public final String methodDescription;

    public final String exceptionType;

    public final String threadName;

    /**
     * Derived from the other five fields at construction, and since all of them are final it
     * cannot drift out of step with them.
     */
    public final String signature;

    public ExceptionHeader(int section, String classDescription, String methodDescription, String exceptionType, String threadName) {
        this.section = section;
        this.classDescription = classDescription;
        this.methodDescription = methodDescription;
        this.exceptionType = exceptionType;
        this.threadName = threadName;

        // Built from the fields just assigned, so the signature always matches this instance's
        // values.
        signature = createSignature(this.section, this.classDescription, this.methodDescription, this.exceptionType, this.threadName);
    }

    public ExceptionHeader(ExceptionHeader exceptionHeader) {
        // Each value is read through the source's getter, and the delegated constructor builds a
        // fresh signature from them.
        this(exceptionHeader.getSection(),
                exceptionHeader.getClassDescription(),
                exceptionHeader.getMethodDescription(),
                exceptionHeader.getExceptionType(),
                exceptionHeader.getThreadName());
    }

    public static String createSignature(int section, String classDescription, String methodDescription, String exceptionType, String threadName) {
        int next = rotationIndex + 7;
        rotationOffset = next % 128;
        int parity = next % 2;
        // The decoded pattern receives the section boxed as an Integer, then the four strings in
        // constructor order. A pattern whose specifiers do not fit these argument types makes
        // String.format throw an IllegalFormatException.
        String result = String.format(decodeString("", '\u6ec0', "", 0, "").intern(),
                Integer.valueOf(section), classDescription, methodDescription, exceptionType, threadName);
        int after = rotationIndex + 9;
        rotationOffset = after % 128;
        if ((after % 2 != 0 ? 1 : 0) != 1) {
            return result;
        }
        try {
            throw null;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    // Decodes a string using two key arrays that are mixed per character
    public static String decodeString(String parameterKey, char charKey, String string, int intKey, String encoded) {
        Object encodedSource = encoded;
        Object keySource = string;
        Object parameterSource = parameterKey;
        int next = rotationOffset + 61;
        rotationIndex = next % 128;
        int parity = next % 2;
        int index = 0;
        convert: {
            if ((parity == 0 ? 0 : 1) != 1) {
                try {
                    int trap = 38 / 0;
                } catch (Throwable throwable) {
                    throw throwable;
                }
                if (encoded == null) {
                    break convert;
                }
            } else if (encoded == null) {
                break convert;
            }
            encodedSource = encoded.toCharArray();
            int step = rotationIndex + 57;
            rotationOffset = step % 128;
            int stepParity = step % 2;
        }
        char[] buffer = (char[]) encodedSource;
        char[] keyChars = (char[]) ((string != null ? 1 : 0) != 0 ? string.toCharArray() : keySource);
        char[] parameterChars = (char[]) ((parameterKey != null ? 0 : 1) != 1 ? parameterKey.toCharArray() : parameterSource);
        // The key arrays are cloned before being changed, and only the clones are passed to
        // KeyMixer.mix.
        char[] keyState = keyChars.clone();
        char[] parameterState = parameterChars.clone();
        // keyState needs at least four characters, because the output step reads indexes 0 to 3.
        // parameterState needs at least three, because index 2 is adjusted here. Shorter keys
        // throw ArrayIndexOutOfBoundsException.
        keyState[0] = (char) (charKey ^ keyState[0]);
        // intKey is narrowed to char before the addition, so the adjusted character wraps modulo
        // 65536.
        parameterState[2] += (char) intKey;
        int length = buffer.length;
        char[] output = new char[length];
        for (; index < length; index++) {
            KeyMixer.mix(keyState, parameterState, index);
            // KeyMixer.mix runs before each read, and the read slot cycles through the key: index
            // 0 reads keyState[3], index 1 reads keyState[0], and index 4 returns to keyState[3].
            // Unlike the decoder in CaughtExceptionManager, the output has the same length as the
            // input.
            output[index] = (char) (int) (buffer[index] ^ keyState[(index + 3) % 4] ^ decodeKey ^ decodeIntMask ^ decodeCharMask);
        }
        return new String(output);
    }

    public String getClassDescription() {
        int next = rotationOffset + 111;
        rotationIndex = next % 128;
        String value;
        if ((next % 2 == 0 ? 48 : 84) != 84) {
            value = this.classDescription;
            try {
                int trap = 30 / 0;
            } catch (Throwable throwable) {
                throw throwable;
            }
        } else {
            value = this.classDescription;
        }
        return value;
    }

    public String getExceptionType() {
        int next = rotationOffset + 21;
        rotationIndex = next % 128;
        String value;
        if ((next % 2 == 0 ? 41 : 0) != 0) {
            value = this.exceptionType;
            try {
                int trap = 67 / 0;
            } catch (Throwable throwable) {
                throw throwable;
            }
        } else {
            value = this.exceptionType;
        }
        int after = rotationIndex + 31;
        rotationOffset = after % 128;
        int parity = after % 2;
        return value;
    }

    public String getMethodDescription() {
        int next = rotationIndex + 115;
        rotationOffset = next % 128;
        int parity = next % 2;
        String value = this.methodDescription;
        int after = rotationIndex + 77;
        rotationOffset = after % 128;
        if ((after % 2 != 0 ? 0 : 1) == 1) {
            return value;
        }
        try {
            throw null;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Returns the field unchanged, because the counter updates around it never touch instance
     * state.
     */
    public int getSection() {
        int next = rotationOffset + 71;
        rotationIndex = next % 128;
        int parity = next % 2;
        int value = this.section;
        int after = rotationIndex + 111;
        rotationOffset = after % 128;
        int afterParity = after % 2;
        return value;
    }

    public String getSignature() {
        int next = rotationOffset + 125;
        rotationIndex = next % 128;
        String value;
        if ((next % 2 == 0 ? 50 : 15) != 15) {
            value = this.signature;
            try {
                int trap = 68 / 0;
            } catch (Throwable throwable) {
                throw throwable;
            }
        } else {
            value = this.signature;
        }
        int after = rotationOffset + 65;
        rotationIndex = after % 128;
        int parity = after % 2;
        return value;
    }

    public String getThreadName() {
        int next = rotationOffset + 15;
        rotationIndex = next % 128;
        int parity = next % 2;
        String value = this.threadName;
        int after = rotationOffset + 27;
        rotationIndex = after % 128;
        int afterParity = after % 2;
        return value;
    }

    @Override
    public String toString() {
        // Each string field is followed by a closing single quote, and the text ends with '}'. The
        // labels between the fields are decoded again on every call, and intern() returns the
        // shared canonical copy of each one.
        String result = new StringBuilder()
                .append(decodeString("", '\0', "", -1098359818, "").intern()).append(section)
                .append(decodeString("", '\0', "", -319393848, "").intern()).append(classDescription).append('\'')
                .append(decodeString("", '\0', "", 0, "").intern()).append(methodDescription).append('\'')
                .append(decodeString("", '\u8979', "", 0, "").intern()).append(exceptionType).append('\'')
                .append(decodeString("", '\u4407', "", 1476674408, "").intern())
                .append(threadName).append('\'').append('}').toString();
        int next = rotationIndex + 109;
        rotationOffset = next % 128;
        int parity = next % 2;
        return result;
    }
}
