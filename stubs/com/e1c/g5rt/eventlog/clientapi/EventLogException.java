// Replacement for an unavailable library type: an error of the event log.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * An error of the event log.
 */
public class EventLogException extends RuntimeException {

    public EventLogException(String message) {
        super(message);
    }

    public EventLogException(String message, Throwable cause) {
        super(message, cause);
    }
}
