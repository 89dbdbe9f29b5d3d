// Replacement for an unavailable library type: the event log could not be initialized.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * The event log could not be initialized.
 */
public class EventLogInitializeException extends EventLogException {

    public EventLogInitializeException(String message) {
        super(message);
    }

    public EventLogInitializeException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}
