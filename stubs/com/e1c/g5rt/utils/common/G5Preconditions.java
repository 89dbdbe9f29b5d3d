// Replacement for an unavailable library type: argument checks.
package com.e1c.g5rt.utils.common;

import com.e1c.annotations.Nullable;

import java.util.Collection;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public final class G5Preconditions {

    private G5Preconditions() {
    }

    /**
     * @param argument Argument that must not be {@code null}.
     */
    public static void checkArgumentNotNull(@Nullable Object argument) {
        if (argument == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
    }

    /**
     * @param argument Collection that must be neither {@code null} nor empty.
     */
    public static void checkIsNotNullOrEmpty(@Nullable Collection<?> argument) {
        if (argument == null || argument.isEmpty()) {
            throw new IllegalArgumentException("Argument must not be null or empty");
        }
    }
}
