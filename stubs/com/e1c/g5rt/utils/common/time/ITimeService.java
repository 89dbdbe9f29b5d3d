// Replacement for an unavailable library type: the runtime's clock, implemented by the caller.
package com.e1c.g5rt.utils.common.time;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;

/**
 * The runtime's clock.
 */
public interface ITimeService {

    /**
     * @return Current instant.
     */
    Instant now();

    /**
     * @return Current local date and time.
     */
    LocalDateTime localNow();
}
