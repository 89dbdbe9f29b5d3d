// Replacement for an unavailable library type: writes exported events.
package com.e1c.g5rt.eventlog.clientapi;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * Writes exported events.
 */
public interface IEventWriter extends Closeable {

    void write(Map<String, Object> event) throws IOException;
}
