// Replacement for an unavailable library type: keeps the names of event properties in a schema store.
package com.e1c.g5rt.eventlog.common;

import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.INoSqlStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * The names of the properties that stored events have, saved in a schema store one document a name.
 */
public final class SchemaInfo implements ISchemaInfo {

    private static final String NAME_PROPERTY = "name";

    private final Supplier<INoSqlStore> schemaStoreSupplier;

    private final Set<String> propertyNames = ConcurrentHashMap.newKeySet();

    private final AtomicBoolean stopped = new AtomicBoolean();

    private volatile boolean ready;

    private INoSqlStore schemaStore;

    private SchemaInfo(Supplier<INoSqlStore> schemaStoreSupplier) {
        this.schemaStoreSupplier = schemaStoreSupplier;
    }

    public static SchemaInfo create(Supplier<INoSqlStore> schemaStore) {
        return new SchemaInfo(schemaStore);
    }

    /**
     * Opens the schema store and reads the saved names.
     *
     * @return {@code true} when any name was saved.
     */
    public synchronized boolean tryLoadSchema() {
        try (INoSqlDocumentIterator iterator = schemaStore().executeQuery(null, null)) {
            while (iterator.hasNext()) {
                Object name = iterator.next().getProperty(NAME_PROPERTY);
                if (name != null) {
                    propertyNames.add(name.toString());
                }
            }
        }
        return !propertyNames.isEmpty();
    }

    /**
     * Adds the property names of every event in a store, until {@link #stopComputeSchemaOperations()}.
     */
    public void saveStoreEventProperties(INoSqlStore store) {
        try (INoSqlDocumentIterator iterator = store.executeQuery(null, null)) {
            while (iterator.hasNext() && !stopped.get()) {
                propertyNames.addAll(iterator.next().getAllProperties().keySet());
            }
        }
    }

    public void markAsReady() {
        ready = true;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void beforeEventSave(Map<String, Object> properties) {
        propertyNames.addAll(properties.keySet());
    }

    @Override
    public void onClear() {
        propertyNames.clear();
    }

    @Override
    public void stopComputeSchemaOperations() {
        stopped.set(true);
    }

    @Override
    public synchronized void saveToStore() {
        INoSqlStore store = schemaStore();
        store.clear();
        List<Map<String, Object>> documents = new ArrayList<>();
        for (String name : propertyNames) {
            documents.add(Collections.singletonMap(NAME_PROPERTY, name));
        }
        if (!documents.isEmpty()) {
            store.save(documents);
        }
    }

    @Override
    public synchronized void close() {
        if (schemaStore != null) {
            schemaStore.close();
            schemaStore = null;
        }
    }

    @Override
    public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(new HashSet<>(propertyNames));
    }

    private INoSqlStore schemaStore() {
        if (schemaStore == null) {
            schemaStore = schemaStoreSupplier.get();
        }
        return schemaStore;
    }
}
