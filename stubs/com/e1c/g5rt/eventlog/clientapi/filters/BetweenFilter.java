// Replacement for an unavailable library type: a property within inclusive bounds.
package com.e1c.g5rt.eventlog.clientapi.filters;

/**
 * Events whose property lies within both bounds, inclusive; equal bounds select one value.
 */
public final class BetweenFilter implements IEventsFilterExpression {

    private final String property;

    private final Object from;

    private final Object to;

    public BetweenFilter(String property, Object from, Object to) {
        this.property = property;
        this.from = from;
        this.to = to;
    }

    public String getProperty() {
        return property;
    }

    public Object getFrom() {
        return from;
    }

    public Object getTo() {
        return to;
    }

    @Override
    public <T> T accept(IEventsFilterVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
