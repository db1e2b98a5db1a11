/*
 * Logger that appends one line per message to a log file in the app's external files directory,
 * formatted as date, tag, level letter and message. Every call opens the file in append mode,
 * writes and closes it again. Throwables are dropped, and setKey and flush do nothing.
 */
package lv.inbox.mailapp.util.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class FilesystemLogger implements Logger
{
	private final Context context;
	
	public FilesystemLogger(Context context) {
		this.context = context;
	}
	
	/**
	 * synchronized keeps lines from concurrent callers on this instance from interleaving; other
	 * instances writing the same file are not covered by it.
	 */
	private synchronized void append(String tag, String level, String msg)
	{
		File storage = context.getExternalFilesDir(null);
		File file = new File(storage, "inbox.lv.app.log");

		OutputStream out = null;

		try {
			out = new FileOutputStream(file, true);

			// PrintWriter reports write errors through its error flag rather than throwing, so
			// only a failure to open the file reaches the catch.
			new PrintWriter(out).append(new Date().toString() + " " + tag + " " + level + " " + msg + "\n").flush();
		}
		catch (FileNotFoundException e) {
			Log.e("FilesystemLogger", "FileNotFoundException", e);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					Log.e("FilesystemLogger", "IOException", e);
				}
			}
		}
	}
	
	@Override
	public void w(String tag, String message, Throwable t) {
		append(tag, "W", message);
	}

	@Override
	public void e(String tag, String message, Throwable t) {
		append(tag, "E", message);
	}

	@Override
	public void w(String tag, String message) {
		append(tag, "W", message);
	}

	@Override
	public void setKey(String key, String value) {
	}

	@Override
	public void e(String tag, String message) {
		append(tag, "E", message);
	}

	@Override
	public void flush() {
	}

	@Override
	public void i(String tag, String message) {
		append(tag, "I", message);
	}

	@Override
	public void d(String tag, String message) {
		append(tag, "D", message);
	}
}
