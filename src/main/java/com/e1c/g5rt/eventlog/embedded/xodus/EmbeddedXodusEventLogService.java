/*
 * Opens a Xodus-backed event log repository lazily on first use and wraps it in a DefaultEventLog,
 * keeping both until close. eventLog() calls eventLogRepository(), so asking for the log opens the
 * store at dbFile first. Exporter and importer requests also go through eventLogRepository() and
 * may open it too. Every method that touches the cached fields takes the service's monitor, so
 * concurrent first callers share one repository. close() releases the repository and clears both
 * fields, so a later call opens a new repository from the same file and pools.
 */
package com.e1c.g5rt.eventlog.embedded.xodus;

import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;
import com.e1c.g5rt.eventlog.common.DefaultEventLog;
import com.e1c.g5rt.eventlog.common.IEventLogService;
import com.e1c.g5rt.eventlog.embedded.xodus.internal.XodusEventLogRepository;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Сервис системного журнала событий.
 */
public final class EmbeddedXodusEventLogService implements IEventLogService {

    private final File dbFile;

    private final ITimeService timeService;

    private final IFailedLoadNotificator notificator;

    private final ScheduledExecutorService xodusInitPool;

    private final ExecutorService importExportPool;

    private volatile IEventLog eventLog;

    private volatile XodusEventLogRepository eventLogRepository;

    /**
     * Конструктор
     *
     * @param xodusInitPool Пул инициализации хранилищ Xodus.
     * @param importExportPool Пул потоков, выполняющих параллельные задачи по выгрузке и загрузке журнала.
     * @param dbFile Путь в файловой системе для базы данных журнала.
     * @param timeService Сервис времени.
     * @param notificator Обработчик сигнала о невозможности загрузить store.
     */
    public EmbeddedXodusEventLogService(
            ScheduledExecutorService xodusInitPool,
            ExecutorService importExportPool,
            File dbFile,
            ITimeService timeService,
            IFailedLoadNotificator notificator) {

        // Every dependency is required, and null is rejected at construction rather than at the
        // first lazy open.
        G5Preconditions.checkArgumentNotNull(xodusInitPool);
        G5Preconditions.checkArgumentNotNull(importExportPool);
        G5Preconditions.checkArgumentNotNull(dbFile);
        G5Preconditions.checkArgumentNotNull(timeService);
        G5Preconditions.checkArgumentNotNull(notificator);

        this.xodusInitPool = xodusInitPool;
        this.importExportPool = importExportPool;
        this.dbFile = dbFile;
        this.timeService = timeService;
        this.notificator = notificator;
    }

    @Override
    public synchronized IEventLog eventLog() {
        if (eventLog != null) {
            return eventLog;
        }

        // Building the log opens the repository first if needed; the nested synchronized call
        // works because the monitor is reentrant.
        eventLog = new DefaultEventLog(timeService, eventLogRepository());
        return eventLog;
    }

    @Override
    public synchronized IXodusEventLogRepository eventLogRepository() {
        if (eventLogRepository != null) {
            return eventLogRepository;
        }

        // If opening throws, the field stays null, so the next call tries to open again.
        eventLogRepository = XodusEventLogRepository.openOrCreate(xodusInitPool, importExportPool, dbFile, notificator,
            timeService);
        return eventLogRepository;
    }

    @Override
    public synchronized void close() {
        if (eventLogRepository != null) {
            eventLogRepository.close();
        }
        // Clearing both fields lets the next eventLog() build a log around a newly opened
        // repository instead of returning one bound to a closed store.
        eventLog = null;
        eventLogRepository = null;
    }

    @Override
    public IParallelEventExporter getParallelExporter() {
        // This method is not synchronized itself, but eventLogRepository() is, so this call may
        // open the repository.
        return eventLogRepository().getParallelExporter();
    }

    @Override
    public IParallelEventImporter getParallelImporter() {
        return eventLogRepository().getParallelImporter();
    }
}
