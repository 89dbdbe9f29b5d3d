// Replacement for an unavailable library type: all of several filters.
package com._1c.dmf.nosql.expression;

import java.util.List;

/**
 * Documents that match every filter.
 */
public final class MultiAndNoSqlExpression implements INoSqlExpression {

    private final List<INoSqlExpression> args;

    public MultiAndNoSqlExpression(List<INoSqlExpression> args) {
        this.args = args;
    }

    public List<INoSqlExpression> getArgs() {
        return args;
    }
}
