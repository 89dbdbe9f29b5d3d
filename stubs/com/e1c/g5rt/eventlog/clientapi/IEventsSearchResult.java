// Replacement for an unavailable library type: the events a search found.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.Iterator;
import java.util.Map;

/**
 * The events a search found, each a map of its properties; closing it ends the search.
 */
public interface IEventsSearchResult extends Iterator<Map<String, Object>>, AutoCloseable {

    @Override
    void close();
}
