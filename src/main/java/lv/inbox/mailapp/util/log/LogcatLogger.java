/*
 * Logger that routes every message through Timber under the given tag and appends the current key
 * map to the text, e.g. "sync failed, keys: {screen=inbox}". Where the output ends up depends on
 * the Timber trees planted, and flush does nothing.
 */
package lv.inbox.mailapp.util.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class LogcatLogger implements Logger {
	/**
	 * A concurrent map, so setKey can run while other threads format messages.
	 */
	private Map<String, String> keys = new ConcurrentHashMap<>();
	
	@Override
	public void setKey(String key, String value) {
		keys.put(key, value);
	}

	@Override
	public void w(String tag, String message, Throwable e) {
		Timber.tag(tag).w(message + ", keys: " + keys.toString(), e);
	}

	@Override
	public void e(String tag, String message, Throwable e) {
		Timber.tag(tag).e(message + ", keys: " + keys.toString(), e);
	}

	@Override
	public void w(String tag, String message) {
		Timber.tag(tag).w(message + ", keys: " + keys.toString());
	}

	@Override
	public void e(String tag, String message) {
		Timber.tag(tag).e(message + ", keys: " + keys.toString());
	}

	@Override
	public void flush() {
	}

	@Override
	public void i(String tag, String message) {
		Timber.tag(tag).i(message + ", keys: " + keys.toString());
	}

	@Override
	public void d(String tag, String message) {
		Timber.tag(tag).d(message + ", keys: " + keys.toString());
	}
}
