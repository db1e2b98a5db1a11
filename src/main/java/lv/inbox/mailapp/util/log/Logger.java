/*
 * Declares tag-and-message log calls at four levels (the warn and error calls also take a
 * Throwable), plus keyed context and a flush; what each call does is left to the implementations.
 */
package lv.inbox.mailapp.util.log;

/**
 * Log sink injected where the platform log alone is not enough; setKey adds context that
 * implementations attach to later entries.
 */
public interface Logger {
    void setKey(String key, String value);

    void w(String tag, String message);

    void w(String tag, String message, Throwable e);

    void e(String tag, String message);

    void e(String tag, String message, Throwable e);

    void i(String tag, String message);

    void d(String tag, String message);

    void flush();
}
