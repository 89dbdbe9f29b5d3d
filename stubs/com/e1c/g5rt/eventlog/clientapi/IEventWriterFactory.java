// Replacement for an unavailable library type: creates the writers of a parallel export.
package com.e1c.g5rt.eventlog.clientapi;

import java.io.IOException;

/**
 * Creates the writers of a parallel export.
 */
public interface IEventWriterFactory {

    /**
     * @param key Key of the exported part.
     * @return Writer of that part.
     */
    IEventWriter create(String key) throws IOException;
}
