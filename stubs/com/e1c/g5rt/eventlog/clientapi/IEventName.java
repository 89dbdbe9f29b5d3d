// Replacement for an unavailable library type: the name of an event.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * The name of an event; an enum of event names can implement it.
 */
public interface IEventName {

    String name();
}
