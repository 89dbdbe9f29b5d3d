// Replacement for an unavailable library type: a store of documents.
package com._1c.dmf.nosql;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com.e1c.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * A store of documents, each a map of property names to values.
 */
public interface INoSqlStore extends AutoCloseable {

    void save(Map<String, Object> document);

    void save(List<Map<String, Object>> documents);

    /**
     * Deletes every document.
     */
    void clear();

    /**
     * @param filter Filter, {@code null} for all documents.
     * @param orderOptions Order, skip and limit, {@code null} for none.
     * @return Iterator over the matching documents, to be closed by the caller.
     */
    INoSqlDocumentIterator executeQuery(@Nullable INoSqlExpression filter, @Nullable OrderOptions orderOptions);

    @Override
    void close();

    NoSqlStoreType getType();
}
