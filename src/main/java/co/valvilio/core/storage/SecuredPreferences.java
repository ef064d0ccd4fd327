/*
 * Wraps an Android SharedPreferences file so that every value written by the put methods is
 * encrypted through an ISecureUtility, and every typed get decrypts the stored text and parses it
 * into its boxed type. Keys are encrypted too when encryptEnabled is set. Each typed put turns its
 * value into text with String.valueOf and hands it to putEncrypted, while each get checks for the
 * key, reads the stored string and parses the decrypted result. Put, get, containsKey and
 * removeValue all encrypt the key under the same flag, so an entry is found only if encryption
 * returns the text the writer used. The static counters stateA and stateB are shared by all
 * instances and updated by many methods, and decodeString builds message text from a static table
 * that the static initializer fills before any instance exists.
 */
package co.valvilio.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import bundled.text.codec.support.CharsetCopier;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.Exceptions.SecurePreferencesException;
import co.valvilio.core.log.Logger;
import co.valvilio.core.security.ISecureUtility;
import co.valvilio.core.security.SecureUtility;

/**
 * Secured implementation of {@link ISharedPreferences}.
 */
public class SecuredPreferences implements ISharedPreferences {
    /**
     * Mixed into every character by decodeString after being multiplied by that character's index;
     * set by initDecodeTable.
     */
    public static long decodeKey;
    /**
     * Source characters for decodeString, holding 591 entries after initDecodeTable; each decoded
     * string reads one contiguous slice of it.
     */
    public static char[] decodeTable;
    // Counters updated throughout the class; their parity picks between branches.
    public static int stateA = 1;
    /**
     * Stays within 0..127, because every update assigns a non-negative sum taken modulo 128.
     */
    public static int stateB;
    /**
     * The backing store for all reads, writes and removals; edits are applied with commit, which
     * writes synchronously.
     */
    public final SharedPreferences mPreferences;
    public final ISecureUtility secureUtility;
    /**
     * When true, keys go through secureUtility.encrypt before every lookup, write and removal;
     * values are encrypted whether or not this is set.
     */
    public final boolean encryptEnabled;

    static {
        // The table must be filled here, before any constructor can call decodeString for its
        // error message.
        initDecodeTable();
        new Logger();
        // With the initial stateA of 1, the step is 126 and stateB becomes 126; the parity is
        // even, so the ternary yields 18 and the block below is skipped.
        int step = stateA + 125;
        stateB = step % 128;
        if ((step % 2 != 0 ? 10 : 18) != 18) {
            try {
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Opens the named preferences file itself, and rejects a missing context, utility or name at
     * once with a SecurePreferencesException.
     */
    public SecuredPreferences(Context context, String preferenceName, ISecureUtility secureUtility, boolean encryptEnabled) {
        if (context == null || secureUtility == null || preferenceName == null) {
            throw new SecurePreferencesException(decodeString(0, '\uad1b', 14).intern());
        }
        // MODE_PRIVATE keeps the file readable only by the calling app.
        mPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.secureUtility = secureUtility;
        this.encryptEnabled = encryptEnabled;
    }

    /**
     * Creates an instance backed by the given {@link SharedPreferences}.
     *
     * @param preferences {@link SharedPreferences} to use
     * @param secureUtility {@link SecureUtility} to encrypt/decrypt keys and values
     * @param encryptEnabled {@code true} to also encrypt the keys
     */
    public SecuredPreferences(SharedPreferences preferences, SecureUtility secureUtility, boolean encryptEnabled) {
        // Unlike the context constructor, this one makes no null checks, so a null argument
        // surfaces only on the first call that uses it.
        this.mPreferences = preferences;
        this.secureUtility = secureUtility;
        this.encryptEnabled = encryptEnabled;
    }

    /**
     * Encrypts only the value, so callers must already have encrypted the key when encryptEnabled
     * is set; the boolean that commit returns is discarded.
     */
    private void putEncrypted(String key, String value) {
        int step = stateB + 47;
        stateA = step % 128;
        int parity = step % 2;
        String encryptedValue = secureUtility.encrypt(value);
        mPreferences.edit().putString(key, encryptedValue).commit();
        int nextStep = stateA + 89;
        stateB = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    /**
     * Resets decodeKey and replaces decodeTable with a new 591-character array; it is called from
     * the static initializer.
     */
    public static void initDecodeTable() {
        decodeKey = -795953466868329815L;
        char[] table = new char[591];
        CharsetCopier.copyChars("",
                "ISO-8859-1", table, 0, 591);
        decodeTable = table;
    }

    /**
     * Builds a string from a slice of the character table, XOR-ed with the table key and the given key.
     */
    public static String decodeString(int offset, char key, int length) {
        // Each output character is the table entry at offset plus index, XORed with index times
        // decodeKey and then with key, and cut to 16 bits by the char cast. At index 0 the product
        // is zero, so the first character is the table entry XOR key; with key '\0' it equals the
        // table entry. The slice must lie inside decodeTable or the read throws
        // ArrayIndexOutOfBoundsException, and a length of zero gives an empty string.
        char[] chars = new char[length];
        int index = 0;
        int step = stateA + 83;
        stateB = step % 128;
        int parity = step % 2;
        // The condition is just index < length: the ternary gives 90 while characters remain and
        // 72 once they run out.
        for (; (index < length ? 90 : 72) != 72; index++) {
            int loopStep = stateA + 99;
            stateB = loopStep % 128;
            int loopParity = loopStep % 2;
            chars[index] = (char) (int) (decodeTable[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(chars);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        int step = stateA + 13;
        stateB = step % 128;
        int parity = step % 2;
        decodeString(523, '\u3f82', 68).intern();
        // Removes every entry in the backing file, including entries this class did not write.
        mPreferences.edit().clear().commit();
        int nextStep = stateA + 75;
        stateB = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKey(String key) {
        int step = stateA + 79;
        stateB = step % 128;
        int parity = step % 2;
        SharedPreferences preferences = this.mPreferences;
        int exitStep;
        // True exactly when encryptEnabled is set, since only then does the ternary give 86
        // instead of 53.
        if ((encryptEnabled ? 86 : 53) != 53) {
            int innerStep = stateB + 65;
            stateA = innerStep % 128;
            if ((innerStep % 2 == 0 ? 1 : 0) == 1) {
                secureUtility.encrypt(key);
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            // The put methods stored the key encrypted under the same flag, so the lookup must
            // encrypt it too or it would search for the plain key and miss.
            key = secureUtility.encrypt(key);
            exitStep = stateB + 29;
        } else {
            exitStep = stateB + 75;
        }
        stateA = exitStep % 128;
        int exitParity = exitStep % 2;
        // Checks presence only; the stored value is not decrypted, so an entry that would fail to
        // decrypt still counts as present.
        return preferences.contains(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        int step = stateA + 111;
        stateB = step % 128;
        int parity = step % 2;
        decodeString(333, '\0', 38).intern();
        // Equivalent to testing encryptEnabled; in both parity branches below, the key is
        // encrypted.
        if ((encryptEnabled ? 67 : 87) != 87) {
            int innerStep = stateA + 99;
            stateB = innerStep % 128;
            if ((innerStep % 2 != 0 ? 0 : 1) != 0) {
                key = secureUtility.encrypt(key);
            } else {
                key = secureUtility.encrypt(key);
                try {
                    int trap = 41 / 0;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }
        // An absent key returns defaultValue without decrypting anything, so a null default comes
        // back as null.
        if (mPreferences.contains(key)) {
            // This read sits outside the try, so a ClassCastException from a non-String entry
            // reaches the caller unhandled.
            String encryptedValue = mPreferences.getString(key, String.valueOf(defaultValue));
            try {
                // Boolean.valueOf never throws on text. It gives true only for "true" in any
                // letter case, so any other decrypted text reads as false rather than as the
                // default.
                return Boolean.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(371, '\0', 28).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(371, '\0', 28).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(371, '\0', 28).intern();
                (new Object[1])[0] = encryptedValue;
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double getDouble(String key, Double defaultValue) {
        int step = stateA + 95;
        stateB = step % 128;
        if ((step % 2 != 0 ? 1 : 0) != 0) {
            decodeString(11134, '\u7ddb', 9).intern();
            // In both parity branches the key is encrypted exactly when encryptEnabled holds; the
            // branches differ only in which decodeString call and counter update run.
            if ((encryptEnabled ? 79 : 3) == 3) {
                int innerStep = stateB + 113;
                stateA = innerStep % 128;
                int innerParity = innerStep % 2;
            } else {
                key = secureUtility.encrypt(key);
            }
        } else {
            decodeString(459, '\u7ddb', 37).intern();
            if (!encryptEnabled) {
                int innerStep = stateB + 113;
                stateA = innerStep % 128;
                int innerParity = innerStep % 2;
            } else {
                key = secureUtility.encrypt(key);
            }
        }
        if (mPreferences.contains(key)) {
            int readStep = stateA + 35;
            stateB = readStep % 128;
            int readParity = readStep % 2;
            String encryptedValue = mPreferences.getString(key, String.valueOf(defaultValue));
            try {
                // Double.valueOf parses what putDouble wrote, so "1.5" comes back as 1.5, while
                // unparseable text throws NumberFormatException.
                return Double.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (Throwable e) {
                // Unlike the other getters, this method rethrows nothing: a
                // SecurePreferencesException, a NullPointerException or a parse failure is
                // reported and then answered with defaultValue.
                CaughtExceptionManager.handleException(e);
                decodeString(496, '\uf1ec', 27).intern();
                (new Object[1])[0] = encryptedValue;
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getInt(String key, Integer defaultValue) {
        int step = stateA + 9;
        stateB = step % 128;
        // Both branches encrypt the key exactly when encryptEnabled is true.
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            decodeString(275, '\uc98f', 34).intern();
            if (encryptEnabled) {
                key = secureUtility.encrypt(key);
            }
        } else {
            decodeString(7752, '\uc98f', 118).intern();
            if ((encryptEnabled ? 61 : 42) != 42) {
                key = secureUtility.encrypt(key);
            }
        }
        if (mPreferences.contains(key)) {
            int readStep = stateA + 43;
            stateB = readStep % 128;
            int readParity = readStep % 2;
            String encryptedValue = mPreferences.getString(key, String.valueOf(defaultValue));
            try {
                // Integer.valueOf rejects text such as "1.0", or a value beyond the int range,
                // with NumberFormatException, which the last catch turns into defaultValue.
                return Integer.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(309, '\0', 24).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(309, '\0', 24).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(309, '\0', 24).intern();
                (new Object[1])[0] = encryptedValue;
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getLong(String key, Long defaultValue) {
        int step = stateA + 13;
        stateB = step % 128;
        // The labeled block lets either parity branch skip encryption with a break when
        // encryptEnabled is false; otherwise control falls through and the key is encrypted once.
        resolveKey: {
            if ((step % 2 != 0 ? 0 : 1) != 1) {
                decodeString(11958, '\0', 64).intern();
                // The ternary gives 35 only when encryptEnabled is false, and that case breaks
                // past the encryption.
                if ((encryptEnabled ? 59 : 35) == 35) {
                    break resolveKey;
                }
            } else {
                decodeString(399, '\0', 35).intern();
                if ((encryptEnabled ? 1 : 0) == 0) {
                    break resolveKey;
                }
            }
            key = secureUtility.encrypt(key);
            int innerStep = stateA + 37;
            stateB = innerStep % 128;
            int innerParity = innerStep % 2;
        }
        if ((mPreferences.contains(key) ? 1 : 0) != 0) {
            int readStep = stateA + 111;
            stateB = readStep % 128;
            int readParity = readStep % 2;
            String encryptedValue = mPreferences.getString(key, String.valueOf(defaultValue));
            try {
                // Long.valueOf turns "42" from putLong back into 42; a decimal such as "4.2"
                // throws NumberFormatException and yields defaultValue.
                return Long.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(434, '\u6917', 25).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(434, '\u6917', 25).intern();
                (new Object[1])[0] = encryptedValue;
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(434, '\u6917', 25).intern();
                (new Object[1])[0] = encryptedValue;
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(String key, String defaultValue) {
        int step = stateA + 39;
        stateB = step % 128;
        resolveKey: {
            if ((step % 2 != 0 ? 39 : 82) != 39) {
                decodeString(211, '\ub83c', 37).intern();
                // True when encryptEnabled is false, because only then does the ternary give 95,
                // which differs from 72; the break then skips key encryption.
                if ((encryptEnabled ? 72 : 95) != 72) {
                    break resolveKey;
                }
            } else {
                decodeString(19127, '\ub83c', 78).intern();
                if (!encryptEnabled) {
                    break resolveKey;
                }
            }
            int innerStep = stateB + 33;
            stateA = innerStep % 128;
            int innerParity = innerStep % 2;
            key = secureUtility.encrypt(key);
        }
        if (mPreferences.contains(key)) {
            // As in the other getters, this read is outside the try, and contains has just
            // confirmed that the key exists.
            String value = mPreferences.getString(key, defaultValue);
            try {
                // value is reassigned only if decrypt returns, so the text returned after the
                // catches is the decrypted value.
                value = secureUtility.decrypt(value);
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(248, '\0', 27).intern();
                (new Object[1])[0] = value;
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(248, '\0', 27).intern();
                (new Object[1])[0] = value;
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(248, '\0', 27).intern();
                (new Object[1])[0] = value;
                return defaultValue;
            }
            int exitStep = stateB + 99;
            stateA = exitStep % 128;
            if (exitStep % 2 == 0) {
                try {
                    int trap = 81 / 0;
                    return value;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return value;
        }
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putBoolean(String key, Boolean value) {
        int step = stateB + 17;
        stateA = step % 128;
        // The labeled block sends a null value to the NullPointerException at its end through a
        // break; a non-null value has its key resolved, is stored and returns before reaching that
        // throw.
        checkValue: {
            if (step % 2 == 0) {
                decodeString(38, '\0', 37).intern();
                if (value == null) {
                    break checkValue;
                }
            } else {
                decodeString(101, '\0', 38).intern();
                if (value == null) {
                    break checkValue;
                }
            }
            if ((encryptEnabled ? 57 : 29) != 29) {
                int innerStep = stateB + 7;
                stateA = innerStep % 128;
                int innerParity = innerStep % 2;
                key = secureUtility.encrypt(key);
            } else {
                int innerStep = stateB + 61;
                stateA = innerStep % 128;
                if (innerStep % 2 == 0) {}
            }
            // Stores "true" or "false", which getBoolean later parses back with Boolean.valueOf.
            putEncrypted(key, String.valueOf(value));
            return;
        }
        // Reached only through a break for a null value; the message text comes from decodeString.
        throw new NullPointerException(decodeString(45, '\0', 22).intern());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putDouble(String key, Double value) {
        int step = stateA + 59;
        stateB = step % 128;
        int parity = step % 2;
        decodeString(174, '\u7ed6', 37).intern();
        // Checked before any key work, so a null value fails without touching the store.
        if (value == null) {
            throw new NullPointerException(decodeString(45, '\0', 22).intern());
        }
        // The ternary gives 13 exactly when encryptEnabled is true.
        if ((encryptEnabled ? 13 : 26) == 13) {
            int innerStep = stateA + 109;
            stateB = innerStep % 128;
            if ((innerStep % 2 != 0 ? 34 : 86) != 86) {
                secureUtility.encrypt(key);
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            key = secureUtility.encrypt(key);
        }
        // String.valueOf(Double) gives text such as "1.5" or "NaN", and Double.valueOf in
        // getDouble accepts both.
        putEncrypted(key, String.valueOf(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putInt(String key, Integer value) {
        int step = stateA + 47;
        stateB = step % 128;
        // As in putBoolean, the labeled block sends a null value to the throw after it.
        checkValue: {
            if ((step % 2 != 0 ? 0 : 1) != 0) {
                decodeString(67, '\ue8bb', 34).intern();
                if (value == null) {
                    break checkValue;
                }
            } else {
                decodeString(117, '\ue8bb', 85).intern();
                if (value == null) {
                    break checkValue;
                }
            }
            if ((encryptEnabled ? 75 : 21) != 21) {
                int innerStep = stateA + 99;
                stateB = innerStep % 128;
                if ((innerStep % 2 != 0 ? 42 : 52) != 52) {
                    key = secureUtility.encrypt(key);
                    try {
                        int trap = 1 / 0;
                    } catch (Throwable e) {
                        throw e;
                    }
                } else {
                    key = secureUtility.encrypt(key);
                }
            }
            // An Integer such as -7 is stored as "-7", which getInt parses back.
            putEncrypted(key, String.valueOf(value));
            int exitStep = stateB + 103;
            stateA = exitStep % 128;
            int exitParity = exitStep % 2;
            return;
        }
        throw new NullPointerException(decodeString(45, '\0', 22).intern());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putLong(String key, Long value) {
        int step = stateB + 95;
        stateA = step % 128;
        int parity = step % 2;
        decodeString(139, '\ue6fa', 35).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(45, '\0', 22).intern());
        }
        // The ternary gives 20 exactly when encryptEnabled is true.
        if ((encryptEnabled ? 20 : 62) == 20) {
            int innerStep = stateB + 59;
            stateA = innerStep % 128;
            int innerParity = innerStep % 2;
            key = secureUtility.encrypt(key);
        }
        // String.valueOf(Long) gives plain decimal digits, for example "9000000000", so getLong
        // can read back values across the full long range.
        putEncrypted(key, String.valueOf(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putString(String key, String value) {
        decodeString(14, '\uea2f', 31).intern();
        int zero = 0;
        // Null is rejected, but an empty string passes and is encrypted like any other text.
        if (value == null) {
            throw new NullPointerException(decodeString(45, '\0', 22).intern());
        }
        // The ternary yields 0 only when encryptEnabled is true, so this branch is where the key
        // gets encrypted.
        if ((encryptEnabled ? 0 : 1) == 0) {
            int innerStep = stateA + 19;
            stateB = innerStep % 128;
            if ((innerStep % 2 == 0 ? 1 : zero) != 1) {
                secureUtility.encrypt(key);
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            key = secureUtility.encrypt(key);
            int exitStep = stateA + 75;
            stateB = exitStep % 128;
            int exitParity = exitStep % 2;
        }
        // The value is stored as given, with no String.valueOf conversion.
        putEncrypted(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeValue(String key) {
        // The editor is obtained before the key is resolved; removal still targets the encrypted
        // key when encryptEnabled is set, matching how the put methods stored it.
        SharedPreferences.Editor editor = mPreferences.edit();
        if ((encryptEnabled ? 0 : 1) != 1) {
            int step = stateA + 45;
            stateB = step % 128;
            int parity = step % 2;
            key = secureUtility.encrypt(key);
        } else {
            int step = stateB + 15;
            stateA = step % 128;
            int parity = step % 2;
        }
        // Removing a key that is absent leaves the file unchanged, and commit still runs
        // synchronously.
        editor.remove(key).commit();
    }
}
