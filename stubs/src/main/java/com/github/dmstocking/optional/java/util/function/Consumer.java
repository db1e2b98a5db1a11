// Stand-in for the dmstocking java.util.function backport: not the real library. Same contract as
// java.util.function.Consumer, for Optional.ifPresent/ifPresentOrElse.
package com.github.dmstocking.optional.java.util.function;

public interface Consumer<T> {
    void accept(T t);
}
