// Replacement for an unavailable library type: order, skip and limit of a search.
package com.e1c.g5rt.eventlog.clientapi;

/**
 * Order, skip and limit of a search. A limit of 0 or less means all events.
 */
public final class FindOptions {

    private final boolean reverse;

    private final int skip;

    private final int limit;

    public FindOptions(boolean reverse, int skip, int limit) {
        this.reverse = reverse;
        this.skip = skip;
        this.limit = limit;
    }

    public boolean reverse() {
        return reverse;
    }

    public int skip() {
        return skip;
    }

    public int limit() {
        return limit;
    }
}
