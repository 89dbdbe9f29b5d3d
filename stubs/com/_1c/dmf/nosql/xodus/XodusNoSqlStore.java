// Replacement for an unavailable library type: a document store kept in a Xodus entity store.
package com._1c.dmf.nosql.xodus;

import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.NoSqlStoreType;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.expression.BetweenNoSqlExpression;
import com._1c.dmf.nosql.expression.BinaryAndNoSqlExpression;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.expression.MultiAndNoSqlExpression;
import com.e1c.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStores;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;

/**
 * Document store in a Xodus environment: each document is one entity of the store's entity type, each non-null
 * value one property. Xodus exceptions pass through unwrapped.
 */
public final class XodusNoSqlStore implements INoSqlStore {

    private final Environment environment;

    private final PersistentEntityStore entityStore;

    private final String entityType;

    private volatile boolean entityStoreClosed;

    private XodusNoSqlStore(Environment environment, PersistentEntityStore entityStore, String entityType) {
        this.environment = environment;
        this.entityStore = entityStore;
        this.entityType = entityType;
    }

    /**
     * Opens or creates a store.
     *
     * @param dir Folder of the Xodus environment.
     * @param config Environment settings.
     * @param instanceName Name of the entity store.
     * @param entityType Entity type of the documents.
     * @return Open store.
     */
    public static XodusNoSqlStore create(File dir, EnvironmentConfig config, String instanceName, String entityType) {
        Environment environment = Environments.newInstance(dir, config);
        try {
            return new XodusNoSqlStore(environment, PersistentEntityStores.newInstance(environment, instanceName),
                entityType);
        } catch (RuntimeException e) {
            environment.close();
            throw e;
        }
    }

    @Override
    public void save(Map<String, Object> document) {
        entityStore.executeInTransaction(txn -> newEntity(txn, document));
    }

    @Override
    public void save(List<Map<String, Object>> documents) {
        entityStore.executeInTransaction(txn -> {
            for (Map<String, Object> document : documents) {
                newEntity(txn, document);
            }
        });
    }

    private void newEntity(StoreTransaction txn, Map<String, Object> document) {
        Entity entity = txn.newEntity(entityType);
        for (Map.Entry<String, Object> property : document.entrySet()) {
            if (property.getValue() != null) {
                entity.setProperty(property.getKey(), (Comparable<?>)property.getValue());
            }
        }
    }

    @Override
    public void clear() {
        entityStore.executeInTransaction(txn -> {
            List<Entity> entities = new ArrayList<>();
            for (Entity entity : txn.getAll(entityType)) {
                entities.add(entity);
            }
            for (Entity entity : entities) {
                entity.delete();
            }
        });
    }

    /**
     * Runs the query in a read-only transaction that the iterator's {@code close()} ends; the iterator is read on
     * the thread that made it.
     */
    @Override
    public INoSqlDocumentIterator executeQuery(@Nullable INoSqlExpression filter,
            @Nullable OrderOptions orderOptions) {
        StoreTransaction txn = entityStore.beginReadonlyTransaction();
        try {
            EntityIterable matches = filter == null ? txn.getAll(entityType) : find(txn, filter);
            Iterator<Entity> page;
            if (orderOptions == null) {
                page = matches.iterator();
            } else if (orderOptions.getLimit() == 0) {
                page = Collections.emptyIterator();
            } else {
                EntityIterable sorted = txn.sort(entityType, orderOptions.getSortProperty(), matches,
                    orderOptions.isAscending() != orderOptions.isReverse());
                if (orderOptions.getSkip() > 0) {
                    sorted = sorted.skip(orderOptions.getSkip());
                }
                if (orderOptions.getLimit() > 0) {
                    sorted = sorted.take(orderOptions.getLimit());
                }
                page = sorted.iterator();
            }
            return new DocumentIterator(txn, matches, page);
        } catch (RuntimeException e) {
            txn.abort();
            throw e;
        }
    }

    private EntityIterable find(StoreTransaction txn, INoSqlExpression filter) {
        if (filter instanceof BetweenNoSqlExpression) {
            BetweenNoSqlExpression between = (BetweenNoSqlExpression)filter;
            return txn.find(entityType, between.getProperty(), (Comparable<?>)between.getLowerBound(),
                (Comparable<?>)between.getUpperBound());
        }
        if (filter instanceof BinaryAndNoSqlExpression) {
            BinaryAndNoSqlExpression and = (BinaryAndNoSqlExpression)filter;
            return find(txn, and.getLeftExpression()).intersect(find(txn, and.getRightExpression()));
        }
        if (filter instanceof MultiAndNoSqlExpression) {
            EntityIterable result = null;
            for (INoSqlExpression arg : ((MultiAndNoSqlExpression)filter).getArgs()) {
                result = result == null ? find(txn, arg) : result.intersect(find(txn, arg));
            }
            return result == null ? txn.getAll(entityType) : result;
        }
        throw new IllegalArgumentException("Unsupported expression: " + filter);
    }

    /**
     * Closes the entity store, then the environment; while a transaction is open the environment refuses to close
     * unless its settings say close forcedly, and a later call tries again.
     */
    @Override
    public void close() {
        if (!entityStoreClosed) {
            entityStore.close();
            entityStoreClosed = true;
        }
        if (environment.isOpen()) {
            environment.close();
        }
    }

    @Override
    public NoSqlStoreType getType() {
        return NoSqlStoreType.XODUS;
    }

    private static final class DocumentIterator implements INoSqlDocumentIterator {

        private final StoreTransaction txn;

        private final EntityIterable matches;

        private final Iterator<Entity> page;

        private DocumentIterator(StoreTransaction txn, EntityIterable matches, Iterator<Entity> page) {
            this.txn = txn;
            this.matches = matches;
            this.page = page;
        }

        @Override
        public long size() {
            return matches.size();
        }

        @Override
        public boolean hasNext() {
            return page.hasNext();
        }

        @Override
        public INoSqlDocument next() {
            Entity entity = page.next();
            Map<String, Object> properties = new LinkedHashMap<>();
            for (String name : entity.getPropertyNames()) {
                properties.put(name, entity.getProperty(name));
            }
            return new Document(properties);
        }

        @Override
        public void close() {
            if (!txn.isFinished()) {
                txn.abort();
            }
        }
    }

    private static final class Document implements INoSqlDocument {

        private final Map<String, Object> properties;

        private Document(Map<String, Object> properties) {
            this.properties = Collections.unmodifiableMap(properties);
        }

        @Override
        @Nullable
        public Object getProperty(String name) {
            return properties.get(name);
        }

        @Override
        public Map<String, Object> getAllProperties() {
            return properties;
        }
    }
}
