// Replacement for an unavailable library type: exports the event log in parts at once.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * Exports the event log in parts at once.
 */
public interface IParallelEventExporter {

    /**
     * @param factory Creates one writer a part.
     * @return Count of the exported events.
     */
    int doExport(IEventWriterFactory factory);
}
