// Replacement for an unavailable library type: a parallel import or export failed.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * A parallel import or export failed.
 */
public class EventLogParallelOperationException extends EventLogException {

    public EventLogParallelOperationException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }

    public EventLogParallelOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
