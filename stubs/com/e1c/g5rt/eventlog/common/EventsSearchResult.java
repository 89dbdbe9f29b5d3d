// Replacement for an unavailable library type: the events of a store query.
package com.e1c.g5rt.eventlog.common;

import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;

import java.util.Map;

/**
 * The events of a store query, with their values converted back from the stored form.
 */
public final class EventsSearchResult implements IEventsSearchResult {

    private final INoSqlDocumentIterator iterator;

    public EventsSearchResult(INoSqlDocumentIterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        return ValuesConverter.convertDocumentFromNoSql(iterator.next().getAllProperties());
    }

    @Override
    public void close() {
        iterator.close();
    }
}
