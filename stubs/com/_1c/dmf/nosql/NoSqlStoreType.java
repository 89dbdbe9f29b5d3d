// Replacement for an unavailable library type: kinds of document stores.
package com._1c.dmf.nosql;

/**
 * Kinds of document stores.
 */
public enum NoSqlStoreType {
    XODUS
}
