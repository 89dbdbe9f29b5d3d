// Replacement for an unavailable library type: the store of an event log.
package com.e1c.g5rt.eventlog.common;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.datalayer.eapi.INoSqlStoreInfo;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;

import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDate;

/**
 * The store of an event log.
 */
public interface IEventLogRepository {

    void register(IEvent event);

    void importData(List<Map<String, Object>> eventProperties);

    /**
     * @return {@code false} when a part of the store is not loaded yet and the events were not saved.
     */
    boolean bulkInsert(List<Map<String, Object>> eventProperties);

    void shrink(ShrinkSettings settings);

    /**
     * Removes the events before the given date.
     */
    void trim(LocalDate safePointDate);

    IEventsSearchResult getExportData(@Nullable IEventsFilterExpression filter, FindOptions findOptions);

    IEventsSearchResult find(@Nullable IEventsFilterExpression filter, FindOptions findOptions);

    void clear();

    ISchemaInfo getSchemaInfo();

    void computeSchema();

    INoSqlStoreInfo getNoSqlConnectionInfo();

    boolean isReadyToWrite();
}
