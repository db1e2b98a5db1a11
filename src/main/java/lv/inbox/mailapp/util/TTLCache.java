/*
 * Caches Gson-serialized objects in SharedPreferences, while TTLManager keeps each key's expiry
 * instant in a separate preferences file. put writes the value and then the deadline; get checks
 * the deadline first and deletes stale entries before reading. Both files are named after the
 * classes, so every cache instance shares them whatever T is, and keys must be distinct across
 * caches.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class TTLCache<T> {

	private static final Gson gson = new Gson();
	
	private final TTLManager ttlManager;
	private final SharedPreferences prefs;
	private final Class<T> type;

	public TTLCache(Context context, Class<T> clazz)
	{
		this.type = clazz;
		ttlManager = new TTLManager(context);
		prefs = context.getSharedPreferences(TTLCache.class.getName(), Context.MODE_PRIVATE);
	}
	
	public void put(final String key, final T object, final long ttlMs)
	{
		String json = gson.toJson(object);
		prefs.edit().putString(key, json).commit();
		
		ttlManager.set(key, ttlMs);
	}
	
	public T get(final String key)
	{
		// A key with no stored deadline reads as 0, which is always in the past, so it counts as
		// expired and its value is deleted.
		if (ttlManager.isExpired(key)) {
			remove(key);
			return null;
		}

		String json = prefs.getString(key, null);
		if (json == null) {
			return null;
		}
		
		T t = null;
		
		try {
			t = gson.fromJson(json, type);
		}
		catch (Exception e) {
			// unparseable entries are treated as missing
		}
		
		return t;
	}
	
	public void remove(final String key)
	{
		expire(key);
		prefs.edit().remove(key).commit();
	}
	
	/**
	 * Only the deadline is dropped; the value stays until the next get sees the key as expired and
	 * removes it.
	 */
	public void expire(final String key)
	{
		ttlManager.unset(key);
	}
	
	public static final class TTLManager {
		
		private final SharedPreferences prefs;
		
		public TTLManager(Context context) {
			prefs = context.getSharedPreferences(TTLManager.class.getName(), Context.MODE_PRIVATE);
		}

		public long get(final String key)
		{
			return prefs.getLong(key, 0);
		}
		
		public void set(final String key, final long ttlMs)
		{
			final long now = System.currentTimeMillis();
			// Example: ttlMs 60000 at now 1000 stores 61000; a negative ttl is expired at once.
			prefs.edit().putLong(key, now + ttlMs).commit();
		}
		
		public void unset(final String key)
		{
			prefs.edit().remove(key).commit();
		}
		
		public boolean isExpired(final String key)
		{
			final long now = System.currentTimeMillis();
			final long expirationTime = get(key);
			
			return (expirationTime < now);
		}
	}
}
