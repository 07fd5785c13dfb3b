// Stand-in for UPM's Option: a value or none.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * Keeps only some, none, isDefined and get of UPM's Option, which also offers getOrElse and
 * mapping.
 */
public final class Option<T> {

    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }
}
