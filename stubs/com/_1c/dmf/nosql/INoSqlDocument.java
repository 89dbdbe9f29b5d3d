// Replacement for an unavailable library type: one document of a store.
package com._1c.dmf.nosql;

import com.e1c.annotations.Nullable;

import java.util.Map;

/**
 * One document of a store.
 */
public interface INoSqlDocument {

    @Nullable
    Object getProperty(String name);

    Map<String, Object> getAllProperties();
}
