/*
 * A least-recently-used cache built on an access-ordered LinkedHashMap, whose size is the sum of
 * sizeOf over its entries (1 per entry by default) and is bounded by maxSize. get and put change
 * the map and size while holding the instance lock, then call trimToSize, which drops the eldest
 * entries until size is at most maxSize. A miss in get asks create for a value and stores any
 * non-null result. The hooks create, entryRemoved and sizeOf can be overridden, and entryRemoved
 * is called only after the lock is released. Counters for hits, misses, puts, creations and
 * evictions are read back under the same lock.
 */
package co.valvilio.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> implements ICache<K, V> {
   // Counters for opaque branch checks; the throwing branches are not taken while guardSeed stays odd and guardCounter even.
   public static int guardSeed = 1;
   public static int guardCounter;
   public static char[] decodeTable = {};
   public static boolean charsMode = true;
   public static int decodeOffset = 72;
   public static boolean bytesMode = true;
   /**
    * Access order is on, so each get or put moves the key to the tail and the iterator's first
    * entry is always the least recently used one.
    */
   public final LinkedHashMap<K, V> map;
   public int createCount;
   public int evictionCount;
   public int hitCount;
   public int maxSize;
   public int missCount;
   public int putCount;
   /**
    * Sum of entrySize over all entries in map; trimToSize checks that it stays consistent with the
    * map.
    */
   public int size;

   public LruCache(int maxSize) {
      // Zero or a negative maxSize is rejected with IllegalArgumentException before any field is
      // set.
      if(maxSize <= 0) {
         throw new IllegalArgumentException(decodeString(null, null, 127, "").intern());
      } else {
         this.maxSize = maxSize;
         // Initial capacity 0, load factor 0.75, accessOrder true; trimToSize depends on the
         // access order to choose which entry to evict.
         this.map = new LinkedHashMap<>(0, 0.75F, true);
      }
   }

   public static String decodeString(String chars, int[] codes, int offset, String bytes) {
      try {
         guardCounter = (guardSeed + 29) % 128;
         if(guardCounter % 2 == 0) {
            int index = 0;
            byte[] byteCodes = bytes != null ? bytes.getBytes("") : null;
            char[] charCodes = null;
            if(chars != null) {
               guardSeed = (guardCounter + 93) % 128;
               charCodes = chars.toCharArray();
               guardSeed = (guardCounter + 43) % 128;
            }

            char[] table = decodeTable;
            int shift = decodeOffset;
            if(bytesMode) {
               int length = byteCodes.length;
               char[] result = new char[length];
               for(; index < length; index++) {
                  guardSeed = (guardCounter + 27) % 128;
                  // The input is read back to front, so output position i takes element
                  // length-1-i; that element plus offset indexes the table, and shift is
                  // subtracted from the table entry.
                  result[index] = (char)(table[byteCodes[length - 1 - index] + offset] - shift);
               }
               return new String(result);
            }

            if(charsMode) {
               guardSeed = (guardCounter + 5) % 128;
               int length = charCodes.length;
               char[] result = new char[length];
               for(; index < length; index++) {
                  result[index] = (char)(table[charCodes[length - 1 - index] - offset] - shift);
               }
               return new String(result);
            }

            int length = codes.length;
            char[] result = new char[length];
            for(; index < length; index++) {
               result[index] = (char)(table[codes[length - 1 - index] - offset] - shift);
            }
            return new String(result);
         }
         throw new NullPointerException();
      } catch (Throwable thrown) {
         // The caught throwable propagates unchanged; the leading throw only lets the compiler see
         // that the method cannot finish normally.
         throw rethrow(thrown);
      }
   }

   /**
    * Wraps sizeOf and rejects a negative result with IllegalStateException, so an override that
    * returns -1 fails at once instead of skewing size.
    */
   private int entrySize(K key, V value) {
      guardSeed = (guardCounter + 113) % 128;
      int entrySize = this.sizeOf(key, value);
      if(entrySize < 0) {
         throw new IllegalStateException(decodeString(null, null, 127, "").intern() + key + decodeString(null, null, 127, "").intern() + value);
      }
      guardSeed = (guardCounter + 53) % 128;
      return entrySize;
   }

   @Override
   public void clearAll() {
      guardCounter = (guardSeed + 61) % 128;
      boolean odd = guardCounter % 2 != 0;
      // evictAll removes every entry, and entryRemoved is called once for each of them.
      this.evictAll();
      if(odd) {
         throw new ArithmeticException("/ by zero");
      }
      guardCounter = (guardSeed + 7) % 128;
      if(guardCounter % 2 == 0) {
         return;
      }
      throw new NullPointerException();
   }

   /**
    * Hook for building a value on a miss; on its non-throwing path it returns null, and get then
    * returns null without storing anything.
    */
   public V create(K key) {
      guardCounter = (guardSeed + 27) % 128;
      if(guardCounter % 2 == 0) {
         guardCounter = (guardSeed + 63) % 128;
         if(guardCounter % 2 == 0) {
            return null;
         }
         throw new NullPointerException();
      }
      throw new NullPointerException();
   }

   public final synchronized int createCount() {
      guardCounter = (guardSeed + 23) % 128;
      int count;
      if(guardCounter % 2 != 0) {
         count = this.createCount;
         throw new ArithmeticException("/ by zero");
      } else {
         count = this.createCount;
      }

      guardSeed = (guardCounter + 81) % 128;
      return count;
   }

   /**
    * Hook called after removal or replacement: evicted is true only when the call comes from
    * trimToSize, and newValue is null for evictions and removes.
    */
   public void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
      guardCounter = (guardSeed + 109) % 128;
   }

   public final void evictAll() {
      guardSeed = (guardCounter + 49) % 128;
      // Every entry passes the check size > -1 once size is non-negative, so the loop runs until
      // the map is empty.
      this.trimToSize(-1);
      guardCounter = (guardSeed + 85) % 128;
   }

   public final synchronized int evictionCount() {
      guardCounter = (guardSeed + 103) % 128;
      if(guardCounter % 2 == 0) {
         return this.evictionCount;
      }
      throw new NullPointerException();
   }

   @Override
   public final V get(K key) {
      if(key == null) {
         return null;
      } else {
         synchronized(this) {
            // LinkedHashMap.get on an access-ordered map also marks the key as most recently used.
            V cached = this.map.get(key);
            if(cached != null) {
               ++this.hitCount;
               return cached;
            }

            ++this.missCount;
         }

         // create runs outside the lock, so another thread may store the same key first; the
         // second synchronized block deals with that.
         V created = this.create(key);
         if(created == null) {
            return null;
         } else {
            V previous;
            synchronized(this) {
               ++this.createCount;
               // If a value appeared during create, the first value is put back and the created
               // one is dropped; size is left as it is because the stored value was already
               // counted.
               previous = this.map.put(key, created);
               if(previous != null) {
                  this.map.put(key, previous);
               } else {
                  this.size += this.entrySize(key, created);
               }
            }

            if(previous != null) {
               // The discarded created value is reported as the old value, and the value kept in
               // the map is reported as the new one.
               this.entryRemoved(false, key, created, previous);
               return previous;
            } else {
               // The cache only grows on this path, so trimming is needed only here.
               this.trimToSize(this.maxSize);
               return created;
            }
         }
      }
   }

   public final synchronized int hitCount() {
      guardCounter = (guardSeed + 85) % 128;
      int hits = this.hitCount;
      guardCounter = (guardSeed + 21) % 128;
      return hits;
   }

   public final synchronized int maxSize() {
      guardSeed = (guardCounter + 87) % 128;
      int max = this.maxSize;
      guardCounter = (guardSeed + 111) % 128;
      return max;
   }

   public final synchronized int missCount() {
      guardCounter = (guardSeed + 19) % 128;
      if(guardCounter % 2 == 0) {
         return this.missCount;
      }
      throw new NullPointerException();
   }

   @Override
   public final void put(K key, V value) {
      // A null key or value throws NullPointerException and leaves the cache unchanged.
      if(key != null && value != null) {
         V previous;
         synchronized(this) {
            ++this.putCount;
            // The new value is counted before the map changes, and a replaced value is subtracted
            // afterwards; with size 3 and one key replaced, size goes 3 → 4 → 3.
            this.size += this.entrySize(key, value);
            previous = this.map.put(key, value);
            if(previous != null) {
               this.size -= this.entrySize(key, previous);
            }
         }

         if(previous != null) {
            this.entryRemoved(false, key, previous, value);
         }

         // put trims even after a replacement, because an override of sizeOf may make the new
         // value larger.
         this.trimToSize(this.maxSize);
      } else {
         throw new NullPointerException(decodeString(null, null, 127, "").intern());
      }
   }

   public final synchronized int putCount() {
      guardSeed = (guardCounter + 121) % 128;
      if(guardSeed % 2 != 0) {
         return this.putCount;
      }
      throw new NullPointerException();
   }

   @Override
   public final V remove(K key) {
      if(key == null) {
         throw new NullPointerException(decodeString(null, null, 127, "").intern());
      } else {
         V previous;
         synchronized(this) {
            previous = this.map.remove(key);
            if(previous != null) {
               this.size -= this.entrySize(key, previous);
            }
         }

         if(previous != null) {
            this.entryRemoved(false, key, previous, null);
         }

         return previous;
      }
   }

   @Override
   public final synchronized int size() {
      guardCounter = (guardSeed + 19) % 128;
      int currentSize;
      if(guardCounter % 2 == 0) {
         currentSize = this.size;
      } else {
         currentSize = this.size;
         throw new ArithmeticException("/ by zero");
      }

      guardCounter = (guardSeed + 11) % 128;
      if(guardCounter % 2 == 0) {
         return currentSize;
      }
      throw new NullPointerException();
   }

   /**
    * Returns 1, so by default size counts entries and maxSize is a maximum number of entries.
    */
   public int sizeOf(K key, V value) {
      guardCounter = (guardSeed + 83) % 128;
      return 1;
   }

   public final synchronized Map<K, V> snapshot() {
      // The copy keeps the current order from least to most recently used; changes made to it do
      // not reach the cache.
      LinkedHashMap<K, V> copy = new LinkedHashMap<>(this.map);
      guardSeed = (guardCounter + 65) % 128;
      if(guardSeed % 2 != 0) {
         return copy;
      }
      throw new NullPointerException();
   }

   @Override
   public final synchronized String toString() {
      // The percent uses integer division: 3 hits and 1 miss give 300 / 4 = 75. With no accesses
      // it is 0, which avoids dividing by zero.
      int accesses = this.hitCount + this.missCount;
      int hitPercent;
      if(accesses != 0) {
         guardSeed = (guardCounter + 97) % 128;
         hitPercent = this.hitCount * 100 / accesses;
         guardCounter = (guardSeed + 81) % 128;
      } else {
         hitPercent = 0;
      }

      String description = String.format(decodeString(null, null, 127, "").intern(), Integer.valueOf(this.maxSize), Integer.valueOf(this.hitCount), Integer.valueOf(this.missCount), Integer.valueOf(hitPercent));
      guardSeed = (guardCounter + 91) % 128;
      return description;
   }

   /**
    * Each pass removes one eldest entry under the lock and then calls entryRemoved without the
    * lock. With maxSize 2 and a third entry of size 1, size 3 > 2 evicts one entry and the loop
    * stops at 2.
    */
   public void trimToSize(int targetSize) {
      while(true) {
         K key;
         V value;
         synchronized(this) {
            // A negative size, or an empty map whose size is not zero, means sizeOf gave different
            // results for the same entry, and an IllegalStateException is thrown.
            if(this.size >= 0 && (!this.map.isEmpty() || this.size == 0)) {
               if(this.size > targetSize && !this.map.isEmpty()) {
                  Map.Entry<K, V> eldest = this.map.entrySet().iterator().next();
                  key = eldest.getKey();
                  value = eldest.getValue();
                  this.map.remove(key);
                  this.size -= this.entrySize(key, value);
                  ++this.evictionCount;
               } else {
                  return;
               }
            } else {
               throw new IllegalStateException(this.getClass().getName() + decodeString(null, null, 127, "").intern());
            }
         }

         // This runs after the synchronized block ends, so the hook runs without the cache lock.
         this.entryRemoved(true, key, value, null);
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
