// Replacement for an unavailable library type: what a shrink of the event log keeps.
package com.e1c.g5rt.eventlog.clientapi;

import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;

/**
 * What a shrink of the event log keeps.
 */
public final class ShrinkSettings {

    private final IEventsFilterExpression filterExpression;

    /**
     * @param filterExpression Filter of the events to keep.
     */
    public ShrinkSettings(IEventsFilterExpression filterExpression) {
        this.filterExpression = filterExpression;
    }

    public IEventsFilterExpression getFilterExpression() {
        return filterExpression;
    }
}
