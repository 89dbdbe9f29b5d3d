package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com._1c.dmf.nosql.INoSqlStore;

/**
 * Loads store properties into the schema and reports when initialization is complete.
 */
public interface ISchemaLoader {

    /**
     * Загрузить свойства хранилища.
     *
     * @param store Хранилище.
     */
    void loadStoreProperties(INoSqlStore store);

    /**
     * Сообщить о завершении инициализации.
     */
    void markAsReady();
}
