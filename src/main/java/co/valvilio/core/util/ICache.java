package co.valvilio.core.util;

public interface ICache<K, V>
{
   /**
    * @param key Key
    * @param value Value
    */
	public void put(K key, V value);

   /**
    * @param key Key
    * @return Value
    */
	public V get(K key);

   /**
    * @param key Key
    * @return Value
    */
	public V remove(K key);
	
   /**
    * Clear all entries in cache
    */
	public void clearAll();
	
	public int size();
}
