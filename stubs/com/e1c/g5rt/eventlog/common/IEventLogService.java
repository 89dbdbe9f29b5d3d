// Replacement for an unavailable library type: the event log service of a runtime.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;

/**
 * The event log service of a runtime.
 */
public interface IEventLogService {

    IEventLog eventLog();

    IEventLogRepository eventLogRepository();

    IParallelEventExporter getParallelExporter();

    IParallelEventImporter getParallelImporter();

    void close();
}
