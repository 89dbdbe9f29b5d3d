// Replacement for an unavailable library type: a property within inclusive bounds.
package com._1c.dmf.nosql.expression;

/**
 * A property whose value lies within both bounds, inclusive.
 */
public final class BetweenNoSqlExpression implements INoSqlExpression {

    private final String property;

    private final Object lowerBound;

    private final Object upperBound;

    public BetweenNoSqlExpression(String property, Object lowerBound, Object upperBound) {
        this.property = property;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public String getProperty() {
        return property;
    }

    public Object getLowerBound() {
        return lowerBound;
    }

    public Object getUpperBound() {
        return upperBound;
    }
}
