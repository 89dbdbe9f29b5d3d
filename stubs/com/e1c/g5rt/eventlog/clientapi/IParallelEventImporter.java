// Replacement for an unavailable library type: imports events from several sources at once.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.Collection;

/**
 * Imports events from several sources at once.
 */
public interface IParallelEventImporter {

    /**
     * @param sources Sources of events.
     * @return Count of the imported events.
     */
    int doImport(Collection<? extends IParallelImportSource> sources);
}
