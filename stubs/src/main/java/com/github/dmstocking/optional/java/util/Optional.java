// Stand-in for the dmstocking java.util.Optional backport: not the real library. It behaves as
// java.util.Optional does, with only the members the app calls.
package com.github.dmstocking.optional.java.util;

import com.github.dmstocking.optional.java.util.function.Consumer;
import com.github.dmstocking.optional.java.util.function.Function;

import java.util.NoSuchElementException;

/**
 * There is no equals or hashCode here, so two Optionals holding equal values are unequal, unlike
 * java.util.Optional, which compares the values.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public void ifPresent(Consumer<? super T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    public void ifPresentOrElse(Consumer<? super T> action, Runnable emptyAction) {
        if (value != null) {
            action.accept(value);
        } else {
            emptyAction.run();
        }
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        // A null mapper on an empty Optional gives empty here; java.util.Optional checks the
        // mapper first and throws NullPointerException. flatMap does the same.
        if (value == null) {
            return empty();
        }
        return ofNullable(mapper.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> flatMap(Function<? super T, ? extends Optional<? extends U>> mapper) {
        if (value == null) {
            return empty();
        }
        Optional<? extends U> result = mapper.apply(value);
        if (result == null) {
            throw new NullPointerException();
        }
        return (Optional<U>) result;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    // ServiceBuilder logs the account Optional by concatenation.
    @Override
    public String toString() {
        return value != null ? "Optional[" + value + "]" : "Optional.empty";
    }
}
