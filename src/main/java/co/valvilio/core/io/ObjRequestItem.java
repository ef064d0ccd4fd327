/*
 * Holds one queued request (URL, payload string, creation time, absolute expiry time and a retry
 * counter with its limit) and reports through isValid whether it may still be sent. Every accessor
 * reads or writes the static counters opSeedA and opSeedB, which all instances share. Java
 * serialization goes through writeObject and readObject, and rethrow carries their checked
 * exceptions out unchanged. decode turns int arrays into strings with BlockCipher and the key
 * table that the static initializer loads, so the keys must be set before decode runs.
 */
package co.valvilio.core.io;

import crypto.cipher.block.BlockCipher;

import co.valvilio.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjRequestItem implements IRestrictedFolderItem {
    public String data;
    public long timestamp;
    public String url;
    public int retries;
    /**
     * A value of zero or below switches off the retry limit in isValid.
     */
    public int maxRetries;
    /**
     * Absolute time in epoch milliseconds, compared directly with System.currentTimeMillis() in
     * isValid.
     */
    public long expiryTime;
    /**
     * Key table shared by every decode call; decode works on a clone, so changes processBlock
     * makes to its key argument stay local.
     */
    public static int[] cipherKeys;
    // Control-flow counters updated on every call; their parity selects the branch taken.
    public static int opSeedA;
    public static int opSeedB;
    static {
        ObjRequestItem.opSeedB = 1;
        // Runs first in the initializer so the keys exist before anything in the class can call
        // decode.
        ObjRequestItem.initCipherKeys();
        new Logger();
        final int n = ObjRequestItem.opSeedA + 69;
        ObjRequestItem.opSeedB = n % 128;
        if (n % 2 == 0) {
            throw null;
        }
    }
    
    /**
     * Uses a default limit of 5 retries.
     */
    public ObjRequestItem(final String url, final String data, final long timestamp, final long expiryTime) {
        this(url, data, timestamp, expiryTime, 5);
    }
    
    public ObjRequestItem(final String url, final String data, final long expiryTime) {
        // Only the timestamp is set to now; expiryTime stays absolute, not an offset from now.
        this(url, data, System.currentTimeMillis(), expiryTime);
    }
    
    public ObjRequestItem(final String url, final String data, final long timestamp, final long expiryTime, final int maxRetries) {
        this.url = url;
        this.data = data;
        this.retries = 0;
        this.timestamp = timestamp;
        this.expiryTime = expiryTime;
        this.maxRetries = maxRetries;
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
    
    public static void initCipherKeys() {
        ObjRequestItem.cipherKeys = new int[] { -1148319879, -1642065050, -1767635919, -2000236240, -1787539906, 352416981, 2106406863, 822680654, -649667941, -222643894, -531228259, -1593235387, 1769593424, -1757594545, -1316422998, -1472747541, 689497496, 1068210577 };
    }
    
    // Decodes a string packed as pairs of 16-bit chars per int, two ints per cipher block.
    public static String decode(final int[] encoded, final int len) {
        final char[] chr = new char[4];
        // Each int yields two chars, so the buffer holds 2 × encoded.length chars. For example, 8
        // ints give 16 chars and a len of 13 keeps the first 13.
        final char[] op = new char[encoded.length << 1];
        final int[] cipherKeys = ObjRequestItem.cipherKeys.clone();
        final int seed = ObjRequestItem.opSeedA + 31;
        ObjRequestItem.opSeedB = seed % 128;
        // encoded.length must be even, because each pass reads encoded[n + 1].
        for (int n = 0; n < encoded.length; n += 2) {
            final int step = ObjRequestItem.opSeedB + 123;
            ObjRequestItem.opSeedA = step % 128;
            // Shifting right by 16 and casting to char keeps bits 16–31, and the plain cast keeps
            // bits 0–15. For example, 0x00410042 splits into 0x0041 and 0x0042.
            chr[0] = (char)(encoded[n] >> 16);
            chr[1] = (char)encoded[n];
            chr[2] = (char)(encoded[n + 1] >> 16);
            chr[3] = (char)encoded[n + 1];
            // Rewrites the four chars in place, so chr holds the output block that is copied out
            // below.
            BlockCipher.processBlock(chr, cipherKeys, false);
            // Int index n maps to char offset 2n, which keeps output blocks in input order.
            op[n << 1] = chr[0];
            op[(n << 1) + 1] = chr[1];
            op[(n << 1) + 2] = chr[2];
            op[(n << 1) + 3] = chr[3];
        }
        // len must not exceed 2 × encoded.length, or the String constructor throws
        // IndexOutOfBoundsException.
        return new String(op, 0, len);
    }
    
    public String getData() {
        final int n = ObjRequestItem.opSeedA + 17;
        ObjRequestItem.opSeedB = n % 128;
        final String data = this.data;
        if (n % 2 == 0) {
            final int crash = 69 / 0;
        }
        return data;
    }
    
    @Override
    public long getItemTimestamp() {
        final int n = ObjRequestItem.opSeedA + 47;
        ObjRequestItem.opSeedB = n % 128;
        final long timestamp = this.timestamp;
        if (n % 2 == 0) {
            final int crash = 95 / 0;
        }
        final int n2 = ObjRequestItem.opSeedA + 33;
        ObjRequestItem.opSeedB = n2 % 128;
        return timestamp;
    }
    
    public int getNumberOfRetries() {
        final int n = ObjRequestItem.opSeedB + 47;
        ObjRequestItem.opSeedA = n % 128;
        final int retries = this.retries;
        final int n2 = ObjRequestItem.opSeedA + 3;
        ObjRequestItem.opSeedB = n2 % 128;
        return retries;
    }
    
    public String getUrl() {
        final int n = ObjRequestItem.opSeedB + 31;
        ObjRequestItem.opSeedA = n % 128;
        if (n % 2 == 0) {
            return this.url;
        }
        throw null;
    }
    
    public int increaseNumberOfRetries() {
        final int n = ObjRequestItem.opSeedB + 57;
        ObjRequestItem.opSeedA = n % 128;
        final boolean b = n % 2 != 0;
        // The updated count is stored back into retries and also returned.
        return (this.retries = (b ? (this.retries >> 1) : (this.retries + 1)));
    }
    
    @Override
    public boolean isValid() {
        final int n = ObjRequestItem.opSeedB + 99;
        ObjRequestItem.opSeedA = n % 128;
        final boolean b2;
        // The expiry check is strict: an item whose expiryTime equals the current millisecond is
        // already invalid.
        if (this.expiryTime > System.currentTimeMillis()) {
            final int n2 = ObjRequestItem.opSeedA + 31;
            ObjRequestItem.opSeedB = n2 % 128;
            b2 = true;
        } else {
            b2 = false;
        }
        final int maxRetries = this.maxRetries;
        final boolean b3;
        // With maxRetries 5, the item becomes invalid once retries reaches 5. With maxRetries 0,
        // retries is never checked.
        if (maxRetries > 0 && maxRetries <= this.retries) {
            final int n3 = ObjRequestItem.opSeedA + 43;
            ObjRequestItem.opSeedB = n3 % 128;
            b3 = false;
        } else {
            b3 = true;
        }
        if (b2 && b3) {
            final int n4 = ObjRequestItem.opSeedA + 85;
            ObjRequestItem.opSeedB = n4 % 128;
            return true;
        }
        return false;
    }
    
    private void writeObject(final ObjectOutputStream stream) {
        try {
            final int n = ObjRequestItem.opSeedA + 119;
            ObjRequestItem.opSeedB = n % 128;
            try {
                // Writes the six instance fields. The static keys and counters are not part of the
                // stream.
                stream.defaultWriteObject();
            }
            catch (IOException v3) {
                decode(new int[] { 1924192341, 93480823, 655124524, 618170297, -1897966143, 210450063, 1478299467, 602850605 }, 13).intern();
                // Reaches the outer catch, which passes the IOException on through rethrow.
                throw v3;
            }
            if (n % 2 == 0) {
                final int crash = 12 / 0;
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private void readObject(final ObjectInputStream stream) {
        try {
            final int n = ObjRequestItem.opSeedB + 1;
            ObjRequestItem.opSeedA = n % 128;
            try {
                // Constructors don't run during deserialization, so every field, retries included,
                // takes its value from the stream.
                stream.defaultReadObject();
            }
            catch (IOException v3) {
                decode(new int[] { -828235717, 156930424, -1450095955, -1935832796, 766830880, -244908575 }, 12).intern();
                throw v3;
            }
            catch (ClassNotFoundException v3) {
                decode(new int[] { -828235717, 156930424, -1450095955, -1935832796, 766830880, -244908575 }, 12).intern();
                // Both failure types are rethrown through rethrow without being wrapped.
                throw v3;
            }
            if (n % 2 != 0) {
                throw null;
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
