/*
 * Pictures and page text share the same URL keys; the typed getters give null when a value is
 * missing, reclaimed or of the other type.
 */
package ma.makhbar.utils.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values kept in memory by URL, pictures or page text. Soft references let the system reclaim
 * them when memory runs low.
 */
public class MemoryCache {

	/**
	 * Synchronized because ImageLoadingUtils puts Bitmaps from its worker thread while the main
	 * thread reads.
	 */
	private Map<String, SoftReference<Object>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Object>>());

	private Object get(String url) {
		SoftReference<Object> ref = cache.get(url);
		// A reclaimed value keeps its entry in the map but reads as null here.
		return ref == null ? null : ref.get();
	}

	public Bitmap getBitmap(String url) {
		Object value = get(url);
		return value instanceof Bitmap ? (Bitmap) value : null;
	}

	public String getContent(String url) {
		Object value = get(url);
		return value instanceof String ? (String) value : null;
	}

	public void put(String url, Object value) {
		cache.put(url, new SoftReference<Object>(value));
	}

	public void clear() {
		cache.clear();
	}
}
