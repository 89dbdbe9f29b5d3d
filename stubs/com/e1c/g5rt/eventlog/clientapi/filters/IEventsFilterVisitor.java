// Replacement for an unavailable library type: visits the kinds of event filters.
package com.e1c.g5rt.eventlog.clientapi.filters;

/**
 * Visits the kinds of event filters.
 */
public interface IEventsFilterVisitor<T> {

    T visit(BetweenFilter filter);

    T visit(AndFilter filter);
}
