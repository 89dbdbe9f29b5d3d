// Replacement for an unavailable library type: the names of the properties that events have.
package com.e1c.g5rt.eventlog.common;

import java.util.Map;
import java.util.Set;

/**
 * The names of the properties that stored events have.
 */
public interface ISchemaInfo {

    void beforeEventSave(Map<String, Object> properties);

    void onClear();

    void stopComputeSchemaOperations();

    void saveToStore();

    void close();

    Set<String> getPropertyNames();

    boolean isReady();
}
