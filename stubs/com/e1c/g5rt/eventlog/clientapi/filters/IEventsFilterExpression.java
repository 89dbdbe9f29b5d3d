// Replacement for an unavailable library type: a filter of events.
package com.e1c.g5rt.eventlog.clientapi.filters;

/**
 * A filter of events.
 */
public interface IEventsFilterExpression {

    <T> T accept(IEventsFilterVisitor<T> visitor);
}
