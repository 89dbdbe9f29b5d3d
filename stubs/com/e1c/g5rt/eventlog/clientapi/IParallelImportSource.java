// Replacement for an unavailable library type: one source of events for a parallel import.
package com.e1c.g5rt.eventlog.clientapi;

import java.io.Closeable;
import java.util.Iterator;
import java.util.Map;

/**
 * One source of events for a parallel import.
 */
public interface IParallelImportSource extends Closeable {

    Iterator<Map<String, Object>> getEvents();
}
