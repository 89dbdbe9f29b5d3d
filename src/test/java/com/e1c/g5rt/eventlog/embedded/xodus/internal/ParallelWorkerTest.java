/*
 * Tests the parallel importer and exporter that a service hands out, on a log opened and loaded by
 * EventLogFixture. Imports are fed instances of the nested Source, which records being closed and
 * throws when it has no events. Exports get writer factories that either count events per key in a
 * concurrent map or throw on write. The cases check the returned counts, that a source is closed
 * even after a failure, the day store folder names used as keys, the day named in an export error,
 * and that an exporter still works after a failed run.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.event;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.events;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e1c.g5rt.eventlog.clientapi.EventLogParallelOperationException;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventWriter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelImportSource;
import com.e1c.g5rt.eventlog.embedded.xodus.EmbeddedXodusEventLogService;
import com.e1c.g5rt.eventlog.embedded.xodus.IMessageList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.threeten.bp.LocalDate;

public class ParallelWorkerTest {

    @Rule
    public final EventLogFixture fixture = new EventLogFixture();

    @Test
    public void importCountsEventsAndClosesSources() {
        EmbeddedXodusEventLogService service = fixture.open();
        Source first = new Source(events(event("a", "2026-12-10T10:00:00Z"), event("b", "2026-12-11T10:00:00Z")));
        Source second = new Source(events(event("c", "2026-12-12T10:00:00Z")));

        // Two events from the first source and one from the second give 3.
        assertEquals(3, service.getParallelImporter().doImport(Arrays.asList(first, second)));

        // Both sources must be closed by the time doImport returns.
        assertTrue(first.closed && second.closed);
        assertEquals(Arrays.asList("a", "b", "c"),
            names(service.eventLogRepository().find(null, new FindOptions(false, 0, 0))));
    }

    @Test
    public void failingSourceFailsImport() {
        EmbeddedXodusEventLogService service = fixture.open();
        // A null list makes getEvents throw, the way a broken source fails.
        Source failing = new Source(null);

        try {
            // The source's IllegalStateException is expected to surface as
            // EventLogParallelOperationException rather than as itself.
            service.getParallelImporter().doImport(Collections.singletonList(failing));
            fail();
        } catch (EventLogParallelOperationException expected) {
            // The source is closed even though reading it failed.
            assertTrue(failing.closed);
        }
    }

    @Test
    public void exportWritesEachDayStoreUnderItsFolderName() {
        EmbeddedXodusEventLogService service = fixture.open();
        // Two events on the 10th, one on the 12th, which is today, and none on the 11th.
        service.eventLogRepository().importData(events(
            event("a", "2026-12-10T10:00:00Z"), event("b", "2026-12-10T11:00:00Z"), event("c", "2026-12-12T10:00:00Z")));
        Map<String, Integer> written = new ConcurrentHashMap<>();

        // The factory is called with a store's folder name as key, and the writer it returns
        // receives that store's events.
        int count = service.getParallelExporter().doExport(key -> new IEventWriter() {
            @Override
            public void write(Map<String, Object> event) {
                written.merge(key, 1, Integer::sum);
            }

            @Override
            public void close() {
            }
        });

        assertEquals(3, count);
        Map<String, Integer> expected = new TreeMap<>();
        expected.put("20261210.db", 2);
        expected.put("20261212.db", 1);
        // There is no key for the 11th: only days that have a store are exported.
        assertEquals(expected, new TreeMap<>(written));
    }

    @Test
    public void failingWriterFailsExportWithItsDay() {
        EmbeddedXodusEventLogService service = fixture.open();
        service.eventLogRepository().importData(events(event("a", "2026-12-10T10:00:00Z")));

        IParallelEventExporter exporter = service.getParallelExporter();
        try {
            // Every write throws; with only one stored day, the failure belongs to the 10th.
            exporter.doExport(key -> new IEventWriter() {
                @Override
                public void write(Map<String, Object> event) throws IOException {
                    throw new IOException("disk full");
                }

                @Override
                public void close() {
                }
            });
            fail();
        } catch (EventLogParallelOperationException e) {
            // The cause names the day whose export failed, through the exportError message.
            assertEquals(IMessageList.Messages.exportError(LocalDate.parse("2026-12-10")), e.getCause().getMessage());
        }
        // A failed run does not stop the next one.
        assertEquals(1, exporter.doExport(key -> new IEventWriter() {
            @Override
            public void write(Map<String, Object> event) {
            }

            @Override
            public void close() {
            }
        }));
    }

    /** Gives its events, or fails when it has none. */
    private static final class Source implements IParallelImportSource {

        private final List<Map<String, Object>> events;

        /**
         * Volatile because close may run on a pool thread while the test thread reads the flag
         * after doImport.
         */
        private volatile boolean closed;

        private Source(List<Map<String, Object>> events) {
            this.events = events;
        }

        @Override
        public Iterator<Map<String, Object>> getEvents() {
            // Null events mark a broken source, so getEvents throws before any event is read.
            if (events == null) {
                throw new IllegalStateException("source is broken");
            }
            return events.iterator();
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
