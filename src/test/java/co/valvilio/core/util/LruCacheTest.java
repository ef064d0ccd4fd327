package co.valvilio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LruCacheTest {

	@Test
	public void evictsTheLeastRecentlyUsedEntry() {
		LruCache<String, String> cache = new LruCache<String, String>(2);
		cache.put("a", "1");
		cache.put("b", "2");
		assertEquals("1", cache.get("a"));
		cache.put("c", "3");
		assertNull(cache.get("b"));
		assertEquals("1", cache.get("a"));
		assertEquals("3", cache.get("c"));
		assertEquals(1, cache.evictionCount());
	}
}
