/*
 * Finds the date range in a NoSQL query filter so that a search can be limited by date.
 * getDateBoundaries looks for a between expression on the _Date property. It searches depth-first
 * through nested binary and multi-argument AND expressions, left before right, and takes the first
 * match. The bounds of that match are converted from NoSQL values to Instants and returned as a
 * Bounds pair. A filter without such an expression under AND nodes gives null.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com._1c.dmf.nosql.expression.BetweenNoSqlExpression;
import com._1c.dmf.nosql.expression.BinaryAndNoSqlExpression;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.expression.MultiAndNoSqlExpression;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.eventlog.common.ValuesConverter;
import com.google.common.base.Preconditions;

import java.util.Objects;

import java8.util.stream.StreamSupport;

import org.threeten.bp.Instant;

final class DateFilterHelper {

    private DateFilterHelper() {}

    /**
     * Извлечение границ фильтра по дате.
     *
     * @param filter Фильтр.
     * @return Границы фильтра по дате или {@code null}, если фильтр не содержит дат.
     */
    @Nullable
    static Bounds getDateBoundaries(INoSqlExpression filter) {
        // Only the first _Date range found is used; any further date conditions in the filter are
        // ignored.
        BetweenNoSqlExpression betweenExpression = getBetweenExpression(filter);
        if (betweenExpression == null) {
            return null;
        }
        // The min conversion is applied to the lower bound and the max conversion to the upper
        // bound.
        Object lowerBound = ValuesConverter.convertMinValueFromNoSql(betweenExpression.getProperty(),
            betweenExpression.getLowerBound());
        Object upperBound = ValuesConverter.convertMaxValueFromNoSql(betweenExpression.getProperty(),
            betweenExpression.getUpperBound());
        // A _Date range whose bounds do not convert to Instant fails with IllegalStateException
        // instead of returning null.
        Preconditions.checkState(lowerBound instanceof Instant);
        Preconditions.checkState(upperBound instanceof Instant);
        return new Bounds((Instant)lowerBound, (Instant)upperBound);
    }

    @Nullable
    private static BetweenNoSqlExpression getBetweenExpression(@Nullable INoSqlExpression source) {
        // A between on any other property falls through to the null at the end.
        if (source instanceof BetweenNoSqlExpression) {
            BetweenNoSqlExpression betweenNoSqlExpression = (BetweenNoSqlExpression)source;
            if ("_Date".equals(betweenNoSqlExpression.getProperty())) {
                return betweenNoSqlExpression;
            }
        } else if (source instanceof BinaryAndNoSqlExpression) {
            BinaryAndNoSqlExpression andNoSqlExpression = (BinaryAndNoSqlExpression)source;
            // The left branch wins: for (A AND B) with a _Date range in each, the range in A is
            // returned.
            BetweenNoSqlExpression result = getBetweenExpression(andNoSqlExpression.getLeftExpression());
            if (result != null) {
                return result;
            }
            return getBetweenExpression(andNoSqlExpression.getRightExpression());
        } else if (source instanceof MultiAndNoSqlExpression) {
            // Arguments are tried in order, and recursion stops at the first non-null result
            // because findFirst short-circuits the lazy stream.
            return StreamSupport.stream(((MultiAndNoSqlExpression)source).getArgs())
                .map(DateFilterHelper::getBetweenExpression)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        }
        // Reached for a null source, for any other expression type, and for a between on a
        // property other than _Date.
        return null;
    }

    /**
     * Границы поиска по дате.
     */
    static final class Bounds {

        private final Instant lowerBound;

        private final Instant upperBound;

        /**
         * Both instants are stored as given; their order is not checked here.
         */
        Bounds(Instant lowerBound, Instant upperBound) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }

        Instant getLowerBound() {
            return lowerBound;
        }

        Instant getUpperBound() {
            return upperBound;
        }
    }
}
