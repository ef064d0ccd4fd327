package co.valvilio.core.util;

public interface ICache<K, V>
{
   /**
    * @param k Key
    * @param v Value
    */
	public void put(K k, V v);

   /**
    * @param k Key
    * @return Value
    */
	public V get(K k);

   /**
    * @param k Key
    * @return Value
    */
	public V remove(K k);
	
   /**
    * Clear all entries in cache
    */
	public void clearAll();
	
	public int size();
}
