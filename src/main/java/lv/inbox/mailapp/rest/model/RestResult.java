/*
 * Holds either a result or an exception; each value constructor sets only one, so check
 * getException before trusting a null result. The no-arg constructor serves deserialisation.
 */
package lv.inbox.mailapp.rest.model;

/**
 * A REST answer or the exception that stood in for it; SimpleCache stores these with Gson.
 */
public class RestResult<T> {
    private T result;
    // Not serialised: a cached answer is always a successful one.
    private transient Exception exception;

    public RestResult() {
    }

    public RestResult(T result) {
        this.result = result;
    }

    public RestResult(Exception ex) {
        this.exception = ex;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
