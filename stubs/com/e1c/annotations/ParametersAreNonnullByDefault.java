// Replacement for an unavailable library type: parameters of a package are non-null unless marked otherwise.
package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Parameters in the annotated package are non-null unless marked {@link Nullable}.
 */
@Documented
@Target(ElementType.PACKAGE)
public @interface ParametersAreNonnullByDefault {
}
