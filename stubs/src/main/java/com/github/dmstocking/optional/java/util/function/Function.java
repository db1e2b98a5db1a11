// Stand-in for the dmstocking java.util.function backport: not the real library. Same contract as
// java.util.function.Function, for Optional.map/flatMap.
package com.github.dmstocking.optional.java.util.function;

public interface Function<T, R> {
    R apply(T t);
}
