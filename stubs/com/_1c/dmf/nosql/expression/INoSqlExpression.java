// Replacement for an unavailable library type: a filter of a query.
package com._1c.dmf.nosql.expression;

/**
 * A filter of a query.
 */
public interface INoSqlExpression {
}
