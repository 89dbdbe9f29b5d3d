// Replacement for an unavailable library type: both of two filters.
package com._1c.dmf.nosql.expression;

/**
 * Documents that match both filters.
 */
public final class BinaryAndNoSqlExpression implements INoSqlExpression {

    private final INoSqlExpression leftExpression;

    private final INoSqlExpression rightExpression;

    public BinaryAndNoSqlExpression(INoSqlExpression leftExpression, INoSqlExpression rightExpression) {
        this.leftExpression = leftExpression;
        this.rightExpression = rightExpression;
    }

    public INoSqlExpression getLeftExpression() {
        return leftExpression;
    }

    public INoSqlExpression getRightExpression() {
        return rightExpression;
    }
}
