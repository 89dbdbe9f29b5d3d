/*
 * Loads events from several sources into the repository concurrently, one task per source.
 * doImport waits for the repository to finish loading, then runs an ImportTask for each source
 * through invokeAll and returns the total number of events read. Each task buffers events into
 * pages of PAGE_SIZE and passes each full page, then any remainder, to bulkInsert. A rejected page
 * aborts the task and the run. Each source is closed when its task ends, whether the task
 * succeeded or not.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com.e1c.g5rt.eventlog.clientapi.EventLogInitializeException;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelImportSource;
import com.e1c.g5rt.eventlog.embedded.xodus.IMessageList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ParallelEventImporter extends ParallelWorker implements IParallelEventImporter {

    /**
     * Number of events per bulk insert; for example, 2500 events give pages of 1000, 1000 and 500.
     */
    public static final int PAGE_SIZE = 1000;

    private final ExecutorService executorService;

    private final XodusEventLogRepository repository;

    public ParallelEventImporter(ExecutorService executorService, XodusEventLogRepository repository) {
        this.executorService = executorService;
        this.repository = repository;
    }

    @Override
    public int doImport(Collection<? extends IParallelImportSource> sources) {
        // If loading did not finish, no source is read and none is closed here.
        if (!repository.awaitLoadFinished()) {
            throw new EventLogInitializeException(IMessageList.Messages.eventLogIsNotInit());
        }
        List<ImportTask> tasks = new ArrayList<>(sources.size());
        for (IParallelImportSource source : sources) {
            tasks.add(new ImportTask(source));
        }
        return invokeAll(executorService, tasks);
    }

    private class ImportTask extends Task {

        private final IParallelImportSource source;

        public ImportTask(IParallelImportSource source) {
            this.source = source;
        }

        @Override
        protected int doExec() throws IOException {
            int counter = 0;
            try {
                Iterator<Map<String, Object>> iterator = source.getEvents();
                ArrayList<Map<String, Object>> page = new ArrayList<>(PAGE_SIZE);
                // Checks the shared failure flag, so sibling tasks stop reading once any task
                // fails.
                while (iterator.hasNext() && !thrown.get()) {
                    counter++;
                    page.add(iterator.next());
                    if (page.size() == PAGE_SIZE) {
                        // A false result from bulkInsert is turned into an exception so that exec
                        // marks the run as failed.
                        if (!repository.bulkInsert(page)) {
                            throw new IllegalStateException();
                        }
                        page.clear();
                    }
                }

                // Flushes the last partial page; a source with no events inserts nothing.
                if (!page.isEmpty()) {
                    if (!repository.bulkInsert(page)) {
                        throw new IllegalStateException();
                    }
                    page.clear();
                }
            } finally {
                // Closing in finally releases the source even when reading or inserting throws.
                source.close();
            }
            return counter;
        }
    }
}
