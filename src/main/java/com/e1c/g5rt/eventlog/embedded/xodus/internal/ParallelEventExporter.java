/*
 * Exports every day store of the event log concurrently, one task per store. doExport waits until
 * loading has finished, then builds an ExportTask for each date in the store map and runs them
 * through invokeAll, which returns the total number of exported events. Each task opens a writer
 * from the factory, keyed by the store's directory name, and streams the documents of that store
 * through ValuesConverter into it. Stores that are not READY contribute zero events instead of
 * failing the run.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.xodus.XodusNoSqlStore;
import com.e1c.g5rt.eventlog.clientapi.EventLogInitializeException;
import com.e1c.g5rt.eventlog.clientapi.EventLogParallelOperationException;
import com.e1c.g5rt.eventlog.clientapi.IEventWriter;
import com.e1c.g5rt.eventlog.clientapi.IEventWriterFactory;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.common.ValuesConverter;
import com.e1c.g5rt.eventlog.embedded.xodus.IMessageList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.threeten.bp.LocalDate;

public final class ParallelEventExporter extends ParallelWorker implements IParallelEventExporter {

    private final ExecutorService executorService;

    private final XodusEventLogStore store;

    public ParallelEventExporter(
            ExecutorService executorService,
            XodusEventLogStore store) {

        this.executorService = executorService;
        this.store = store;
    }

    @Override
    public int doExport(IEventWriterFactory factory) {
        // If the log never finished loading, the export is refused before any writer is created.
        if (!store.awaitLoadFinished()) {
            throw new EventLogInitializeException(IMessageList.Messages.eventLogIsNotInit());
        }
        List<ExportTask> tasks = new ArrayList<>(store.stores().size());
        for (Map.Entry<LocalDate, DeferredLoadStoreHolder> entry : store.stores().entrySet()) {
            // Each entry's date becomes the writer key, and its holder supplies the store.
            tasks.add(new ExportTask(entry.getKey(), entry.getValue(), factory));
        }
        return invokeAll(executorService, tasks);
    }

    private class ExportTask extends Task {

        private final LocalDate date;

        private final DeferredLoadStoreHolder holder;

        private final IEventWriterFactory factory;

        private ExportTask(LocalDate date, DeferredLoadStoreHolder holder, IEventWriterFactory factory) {
            this.factory = factory;
            this.holder = holder;
            this.date = date;
        }

        @Override
        protected int doExec() {
            // A store that is still loading is waited for; if the wait fails, the day is skipped
            // with a count of zero.
            if (holder.getState() == StoreState.LOADING) {
                if (!holder.await()) {
                    return 0;
                }
            }

            // The state is read again after the wait: only READY stores are exported, so damaged,
            // interrupted or removed ones give 0.
            if (holder.getState() != StoreState.READY) {
                return 0;
            }

            // The minimum date maps to the old-store name; any other date maps to its yyyyMMdd
            // form plus .db.
            String key = StoreNames.storeDirName(date);

            int counter = 0;
            try(IEventWriter writer = factory.create(key)) {
                XodusNoSqlStore dayStore = holder.getStore();
                // The query runs with both arguments null, and every document it yields is
                // written.
                try (INoSqlDocumentIterator iterator = dayStore.executeQuery(null, null)) {
                    // Stops early once any task in the run has failed, using the flag shared
                    // through ParallelWorker.
                    while (iterator.hasNext() && !thrown.get()) {
                        counter++;
                        INoSqlDocument document = iterator.next();
                        writer.write(ValuesConverter.convertDocumentFromNoSql(document.getAllProperties()));
                    }
                }
            } catch (Exception e) {
                // Any failure, including one from creating or closing the writer, is wrapped with
                // the store's date; exec then flags the run as failed.
                throw new EventLogParallelOperationException(IMessageList.Messages.exportError(date), e);
            }
            // After an early stop caused by another task's failure, a partial count is returned,
            // but invokeAll then throws anyway.
            return counter;
        }
    }
}
