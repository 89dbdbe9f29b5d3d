// Replacement for an unavailable library type: order, skip and limit of a query.
package com._1c.dmf.nosql;

/**
 * Order, skip and limit of a query. The order is ascending when {@code ascending != reverse}. A limit of -1 means
 * no limit, 0 means no documents.
 */
public final class OrderOptions {

    private final String sortProperty;

    private final boolean ascending;

    private final boolean reverse;

    private final int skip;

    private final int limit;

    public OrderOptions(String sortProperty, boolean ascending, boolean reverse, int skip, int limit) {
        this.sortProperty = sortProperty;
        this.ascending = ascending;
        this.reverse = reverse;
        this.skip = skip;
        this.limit = limit;
    }

    public String getSortProperty() {
        return sortProperty;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isReverse() {
        return reverse;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }
}
