package com.e1c.g5rt.eventlog.embedded.xodus;

import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;
import com.e1c.g5rt.eventlog.common.IEventLogRepository;

import java.io.Closeable;

/**
 * Репозиторий системного журнала событий, работающий на базе Xodus. Позволяет осуществлять поиск по журналу.
 */
public interface IXodusEventLogRepository extends IEventLogRepository, Closeable, IStoreEventsListener {

    /**
     * Получить импортёр журнала.
     *
     * @return Импортёр.
     */
    IParallelEventImporter getParallelImporter();

    /**
     * Получить экспортёр журнала.
     *
     * @return Экспортёр.
     */
    IParallelEventExporter getParallelExporter();
}
