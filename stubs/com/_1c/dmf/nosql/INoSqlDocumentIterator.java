// Replacement for an unavailable library type: iterator over the result of a query.
package com._1c.dmf.nosql;

import java.util.Iterator;

/**
 * Iterator over the documents of a query; closing it ends the query.
 */
public interface INoSqlDocumentIterator extends Iterator<INoSqlDocument>, AutoCloseable {

    /**
     * @return Count of the matching documents before skip and limit.
     */
    long size();

    @Override
    void close();
}
