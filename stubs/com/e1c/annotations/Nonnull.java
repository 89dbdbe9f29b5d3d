// Replacement for an unavailable library type: the annotated element is never null.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated element is never {@code null}.
 */
@Documented
public @interface Nonnull {
}
