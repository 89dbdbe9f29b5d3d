// Replacement for an unavailable library type: the event log as its writers see it.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.Map;

/**
 * The event log as its writers see it.
 */
public interface IEventLog {

    /**
     * Registers an event.
     *
     * @param name Event name.
     * @param properties Event properties.
     */
    void register(IEventName name, Map<String, Object> properties);
}
