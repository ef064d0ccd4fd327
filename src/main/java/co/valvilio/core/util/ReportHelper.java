/*
 * Converts arbitrary Java values into Fuj and FujArr trees, and decodes strings with a block
 * cipher. wrap is the entry point: it returns null for null, passes Fuj, FujArr, the listed boxed
 * primitives and String through unchanged, turns each Iterable into a FujArr and each Map into a
 * Fuj by recursing through mapToFuj, and turns any other object into its toString only when its
 * class's package name starts with a prefix produced by decipher. Most methods also advance the
 * static evenState and oddState counters shared within this class.
 */
package co.valvilio.core.util;

import crypto.core.block.BlockCipher;

import co.valvilio.core.io.fuj.Fuj;
import co.valvilio.core.io.fuj.FujArr;

import java.util.Iterator;
import java.util.Map;

public class ReportHelper {
    // Control-flow state: evenState stays even and oddState stays odd.
    public static int evenState;
    public static int oddState = 1;
    /**
     * Key handed to BlockCipher.process; decipher works on a clone, so any change made to the key
     * during processing stays in the copy.
     */
    public static int[] key = {};

    // Decodes a string from pairs of packed ints with the block cipher.
    public static String decipher(int[] data, int length) {
        // Each int packs two chars, high 16 bits first, so n ints give 2n chars, of which the
        // first length are returned; data.length must be even because ints are read in pairs. For
        // example, 4 ints give 8 chars, and a length of 5 keeps the first 5.
        int flow = oddState + 25;
        evenState = flow % 128;
        char[] source = new char[4];
        char[] result = new char[data.length << 1];
        int[] key = (int[]) ReportHelper.key.clone();
        int next = evenState + 101;
        oddState = next % 128;
        for (int pos = 0; pos < data.length; pos += 2) {
            source[0] = (char) (data[pos] >> 16);
            source[1] = (char) data[pos];
            source[2] = (char) (data[pos + 1] >> 16);
            source[3] = (char) data[pos + 1];
            // The four chars are processed in place with the cloned key and then copied out in the
            // same order.
            BlockCipher.process(source, key, false);
            // The pair of ints at pos fills four chars starting at 2 * pos; for pos = 2 they land
            // in result[4] to result[7].
            int moveCounter = pos << 1;
            result[moveCounter] = source[0];
            result[moveCounter + 1] = source[1];
            result[moveCounter + 2] = source[2];
            result[moveCounter + 3] = source[3];
            int step = evenState + 105;
            oddState = step % 128;
        }
        return new String(result, 0, length);
    }

    /**
     * Creates a Fuj holding the wrapped contents of the given map.
     * @return <code>Fuj</code> based on contents of <code>data</code>
     */
    public static Fuj mapToFuj(Map data) {
        // Each key is stored under its toString text with its value passed through wrap, so nested
        // maps and iterables become nested Fuj and FujArr; a null key throws on toString.
        Fuj fuj = new Fuj();
        for (Object key : data.keySet()) {
            int flow = oddState + 19;
            evenState = flow % 128;
            fuj.p(key.toString(), wrap(data.get(key)));
        }
        int flow = evenState + 41;
        oddState = flow % 128;
        return fuj;
    }

    public static Object wrap(Object input) {
        int flow = oddState + 93;
        evenState = flow % 128;
        if (input == null) {
            int next = oddState + 11;
            evenState = next % 128;
            if (next % 2 != 0) {
                int trap = 20 / 0;
            }
            return null;
        }
        if (input instanceof FujArr) {
            return input;
        }
        int step = oddState + 61;
        evenState = step % 128;
        if (input instanceof Fuj) {
            return input;
        }
        if (input.equals(null)) {
            int tail = oddState + 7;
            evenState = tail % 128;
            return input;
        }

        // Iterable and Map inputs are converted recursively, and any exception while doing so
        // makes the whole result null rather than a partly filled container.
        try {
            if (input instanceof Iterable) {
                FujArr array = new FujArr();
                Iterator iterator = ((Iterable) input).iterator();
                while (iterator.hasNext()) {
                    int loop = oddState + 81;
                    evenState = loop % 128;
                    array.put(wrap(iterator.next()));
                    if (loop % 2 != 0) {
                        int trap = 9 / 0;
                    }
                }

                return array;
            }

            if (input instanceof Map) {
                return mapToFuj((Map) input);
            }
        } catch (Exception e) {
            return null;
        }

        // Boxed primitives and String are returned unchanged, since the Fuj types can hold them
        // directly.
        if (input instanceof Boolean) {
            return input;
        }
        if (input instanceof Byte) {
            return input;
        }
        int check = evenState + 23;
        oddState = check % 128;
        if (check % 2 == 0) {
            throw null;
        }
        if (input instanceof Character) {
            return input;
        }
        if (input instanceof Double) {
            return input;
        }
        int floatCheck = evenState + 25;
        oddState = floatCheck % 128;
        if (floatCheck % 2 == 0) {
            int trap = 98 / 0;
        }
        if (input instanceof Float) {
            return input;
        }

        if (input instanceof Integer) {
            return input;
        }
        if (input instanceof Long) {
            return input;
        }
        int shortCheck = oddState + 45;
        evenState = shortCheck % 128;
        if (shortCheck % 2 != 0) {
            throw null;
        }
        if (input instanceof Short) {
            return input;
        }
        if (input instanceof String) {
            return input;
        }

        // If getPackage returns null, getName throws and the catch below returns null, as it does
        // when the package name lacks the deciphered prefix.
        try {
            String pkg = input.getClass().getPackage().getName();
            if (pkg.startsWith(decipher(new int[] {}, 5).intern())) {
                return input.toString();
            }

            return null;

        } catch (Exception e) {
            return null;
        }
    }
}
