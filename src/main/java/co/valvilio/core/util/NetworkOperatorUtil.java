/*
 * Reads the current network operator, SIM operator and roaming flag from the device's
 * TelephonyManager and returns them as a NetworkOperatorDetails. getPhoneOperatorDetails takes the
 * Android context from an IContext and gets a service name from decodeString. It then looks up a
 * class and a method by names from decodeString, calls that method on the context with the service
 * name, and casts the result to TelephonyManager. Any failure along the way gives null instead of
 * an exception. The static initializer fills decodeString's table, offset and modes through
 * initTables before any lookup can run.
 */
package co.valvilio.core.util;

import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import co.valvilio.core.log.Logger;

public class NetworkOperatorUtil {
   // Counters for opaque branch checks; the odd branches are not taken while guardSeed stays odd and guardCounter even.
   public static int guardSeed;
   public static int guardCounter;
   public static boolean charsMode;
   public static int decodeOffset;
   public static char[] decodeTable;
   public static boolean bytesMode;

   static {
      // initTables has to run before decodeString is first called, because decodeString reads
      // decodeTable, decodeOffset and both mode flags.
      guardSeed = 1;
      initTables();
      new Logger();
      guardSeed = (guardCounter + 123) % 128;
   }

   public static void initTables() {
      charsMode = true;
      // Because bytesMode is true, decodeString takes its byte path and returns before the chars
      // and codes paths.
      bytesMode = true;
      decodeTable = new char[]{};
      decodeOffset = 92;
   }

   public static NetworkOperatorUtil.NetworkOperatorDetails getPhoneOperatorDetails(IContext context) {
      guardSeed = (guardCounter + 59) % 128;
      // The two branches differ only in the offset they pass to decodeString; both read the same
      // context.
      boolean odd = guardSeed % 2 != 0;

      ContextWrapper wrapper;
      String serviceName;
      try {
         String name;
         if(odd) {
            wrapper = context.getContext();
            name = decodeString(null, null, 127, "");
         } else {
            wrapper = context.getContext();
            name = decodeString(null, null, 33, "");
         }

         serviceName = name.intern();
      } catch (Throwable e) {
         decodeString(null, null, 127, "").intern();
         return null;
      }

      guardSeed = (guardCounter + 117) % 128;

      Object service;
      try {
         // Reflection: a class found by name, its public method that takes one String, called on
         // the context with serviceName as the argument.
         service = Class.forName(decodeString(null, null, 127, "").intern()).getMethod(decodeString(null, null, 127, "").intern(), String.class).invoke(wrapper, new Object[]{serviceName});
      } catch (Throwable e) {
         try {
            // Method.invoke wraps the target's exception in InvocationTargetException; the cause
            // is rethrown so the inner catch sees the original, and both routes return null.
            Throwable cause = e.getCause();
            if(cause != null) {
               throw cause;
            }

            throw e;
         } catch (Throwable failure) {
            decodeString(null, null, 127, "").intern();
            return null;
         }
      }

      try {
         // If the object is not a TelephonyManager, the ClassCastException is caught below and the
         // method returns null.
         TelephonyManager manager = (TelephonyManager)service;
         if(manager != null) {
            String networkOperator = manager.getNetworkOperator();
            String simOperator = manager.getSimOperator();
            // Per the Android API, both operator values are numeric MCC+MNC strings and may be
            // empty when no operator is known.
            return new NetworkOperatorUtil.NetworkOperatorDetails(networkOperator, simOperator, manager.isNetworkRoaming());
         } else {
            decodeString(null, null, 127, "").intern();
            return null;
         }
      } catch (Throwable e) {
         // falls through to the failure path below
      }

      decodeString(null, null, 127, "").intern();
      return null;
   }

   public static String decodeString(String chars, int[] codes, int offset, String bytes) {
      try {
         byte[] byteCodes = null;
         if(bytes != null) {
            guardSeed = (guardCounter + 41) % 128;
            if(guardSeed % 2 == 0) {
               bytes.getBytes("");
               throw new NullPointerException();
            }
            byteCodes = bytes.getBytes("");
         }

         int index = 0;
         char[] charCodes = null;
         if(chars != null) {
            guardSeed = (guardCounter + 27) % 128;
            charCodes = chars.toCharArray();
         }

         char[] table = decodeTable;
         int shift = decodeOffset;
         if(bytesMode) {
            int length = byteCodes.length;
            char[] result = new char[length];
            for(; index < length; index++) {
               // As in the cache's decoder: input elements are taken last to first, each element
               // plus offset indexes the table, and shift is subtracted.
               result[index] = (char)(table[byteCodes[length - 1 - index] + offset] - shift);
            }
            String decoded = new String(result);
            guardSeed = (guardCounter + 75) % 128;
            return decoded;
         }

         if(charsMode) {
            guardSeed = (guardCounter + 113) % 128;
            int length = charCodes.length;
            char[] result = new char[length];
            int position = 0;
            while(position < length) {
               guardCounter = (guardSeed + 13) % 128;
               if(guardCounter % 2 == 0) {
                  result[position] = (char)(table[charCodes[length - 1 - position] - offset] - shift);
                  position++;
                  continue;
               }
               result[position] = (char)(table[charCodes[(length << 1) / position] + offset] << shift);
               position += 38;
            }
            return new String(result);
         }

         int length = codes.length;
         char[] result = new char[length];
         while(index < length) {
            guardCounter = (guardSeed + 91) % 128;
            if(guardCounter % 2 != 0) {
               result[index] = (char)(table[codes[(length >> 1) - index] - offset] >> shift);
               index += 22;
               continue;
            }
            result[index] = (char)(table[codes[length - 1 - index] - offset] - shift);
            index++;
         }
         return new String(result);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Holder for one reading; its public fields can be changed after construction, and each
    * operator string is stored exactly as TelephonyManager returned it.
    */
   public static final class NetworkOperatorDetails {
      public String phoneOperatorDetails;
      public String simOperatorDetails;
      public boolean isRoaming;

      public NetworkOperatorDetails(String phoneOperatorDetails, String simOperatorDetails, boolean isRoaming) {
         this.phoneOperatorDetails = phoneOperatorDetails;
         this.simOperatorDetails = simOperatorDetails;
         this.isRoaming = isRoaming;
      }
   }
}
