// Replacement for an unavailable library type: the annotated element may be null.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated element may be {@code null}.
 */
@Documented
public @interface Nullable {
}
