// Replacement for an unavailable library type: turns event filters into store filters.
package com.e1c.g5rt.eventlog.common;

import com._1c.dmf.nosql.expression.BetweenNoSqlExpression;
import com._1c.dmf.nosql.expression.BinaryAndNoSqlExpression;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.expression.MultiAndNoSqlExpression;
import com.e1c.g5rt.eventlog.clientapi.filters.AndFilter;
import com.e1c.g5rt.eventlog.clientapi.filters.BetweenFilter;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns event filters into store filters.
 */
public final class CommonFilterVisitor implements IEventsFilterVisitor<INoSqlExpression> {

    private final boolean multiAnd;

    private final boolean convertValues;

    /**
     * @param multiAnd One {@link MultiAndNoSqlExpression} for an AND, else nested {@link BinaryAndNoSqlExpression}s.
     * @param convertValues Bounds converted to their stored form.
     */
    public CommonFilterVisitor(boolean multiAnd, boolean convertValues) {
        this.multiAnd = multiAnd;
        this.convertValues = convertValues;
    }

    @Override
    public INoSqlExpression visit(BetweenFilter filter) {
        return new BetweenNoSqlExpression(filter.getProperty(), convert(filter.getFrom()), convert(filter.getTo()));
    }

    @Override
    public INoSqlExpression visit(AndFilter filter) {
        List<INoSqlExpression> args = new ArrayList<>();
        for (IEventsFilterExpression arg : filter.getFilters()) {
            args.add(arg.accept(this));
        }
        if (multiAnd) {
            return new MultiAndNoSqlExpression(args);
        }
        INoSqlExpression result = args.get(0);
        for (int i = 1; i < args.size(); i++) {
            result = new BinaryAndNoSqlExpression(result, args.get(i));
        }
        return result;
    }

    private Object convert(Object value) {
        return convertValues ? ValuesConverter.convertToNoSql(value) : value;
    }
}
