// Replacement for an unavailable library type: holds a document store.
package com.e1c.g5.treesql.execution;

import com._1c.dmf.nosql.INoSqlStore;
import com.e1c.g5rt.datalayer.eapi.INoSqlStoreInfo;

/**
 * Holds a document store.
 */
public final class NoSqlStoreInfo implements INoSqlStoreInfo {

    private final INoSqlStore store;

    public NoSqlStoreInfo(INoSqlStore store) {
        this.store = store;
    }

    @Override
    public INoSqlStore getStore() {
        return store;
    }
}
