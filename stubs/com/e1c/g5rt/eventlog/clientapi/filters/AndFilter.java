// Replacement for an unavailable library type: all of several filters.
package com.e1c.g5rt.eventlog.clientapi.filters;

import java.util.Arrays;
import java.util.List;

/**
 * Events that match every filter.
 */
public final class AndFilter implements IEventsFilterExpression {

    private final List<IEventsFilterExpression> filters;

    public AndFilter(IEventsFilterExpression... filters) {
        this.filters = Arrays.asList(filters);
    }

    public List<IEventsFilterExpression> getFilters() {
        return filters;
    }

    @Override
    public <T> T accept(IEventsFilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
