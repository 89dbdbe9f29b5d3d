// Replacement for an unavailable library type: an event to register.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.Map;

/**
 * An event to register.
 */
public interface IEvent {

    IEventName name();

    Map<String, Object> getProperties();
}
