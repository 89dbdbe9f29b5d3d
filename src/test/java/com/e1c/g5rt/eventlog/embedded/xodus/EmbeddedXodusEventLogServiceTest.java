/*
 * Tests the embedded event log service as a whole, on a temporary log folder with a fixed clock
 * supplied by the EventLogFixture rule. The cases cover the constructor's argument check, the
 * folders a first open lays out, and sharing of one repository between concurrent callers. They
 * also cover registering an event and its size limit, the parallel importer and exporter of a
 * second service on the same folder, reopening, and what a failed load does to the repository.
 * Services come from the fixture, which closes them after each test, so a test closes one itself
 * only to release the folder before a later service opens it.
 */
package com.e1c.g5rt.eventlog.embedded.xodus;

import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.event;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.events;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.names;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.sortedFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e1c.g5rt.eventlog.clientapi.EventLogException;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventWriter;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelImportSource;
import com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.OffsetDateTime;

public class EmbeddedXodusEventLogServiceTest {

    /**
     * Ascending order with nothing skipped and no limit; with a null filter a search returns every
     * event of every day.
     */
    private static final FindOptions ALL = new FindOptions(false, 0, 0);

    @Rule
    public final EventLogFixture fixture = new EventLogFixture();

    @Test
    public void constructorRejectsNullArgument() {
        try {
            // Only the clock is null here, and the constructor must reject it with
            // IllegalArgumentException.
            new EmbeddedXodusEventLogService(Executors.newSingleThreadScheduledExecutor(),
                Executors.newSingleThreadExecutor(), fixture.root(), null, () -> {});
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void openCreatesStoreOfUtcDayAndSchema() throws Exception {
        // 01:30 at +03:00 is still the 11th in UTC.
        fixture.setTime(OffsetDateTime.parse("2026-12-12T01:30:00+03:00").toInstant(), LocalDateTime.parse("2026-12-12T01:30:00"));
        EmbeddedXodusEventLogService service = fixture.newService(fixture.root(), () -> {});

        IXodusEventLogRepository repository = service.eventLogRepository();
        // newService returns before the background load ends, so the test waits for it before
        // checking readiness and the folder.
        EventLogFixture.awaitLoaded(service);

        assertTrue(repository.isReadyToWrite());
        // The store is named after the UTC day of now(), not after localNow, whose day is the
        // 12th; the schema folder is the only other entry.
        assertEquals(Arrays.asList("20261211.db", "e1c.eventlog.schema"), sortedFiles(fixture.root()));
    }

    @Test
    public void concurrentCallersGetOneRepository() throws Exception {
        EmbeddedXodusEventLogService service = fixture.newService(fixture.root(), () -> {});
        ExecutorService callers = Executors.newFixedThreadPool(2);
        try {
            // The barrier releases both callers together, so their first calls to
            // eventLogRepository race on a service that has not opened its log yet.
            CyclicBarrier start = new CyclicBarrier(2);
            Callable<IXodusEventLogRepository> open = () -> {
                start.await();
                return service.eventLogRepository();
            };
            Future<IXodusEventLogRepository> first = callers.submit(open);
            Future<IXodusEventLogRepository> second = callers.submit(open);

            // Identity is checked, so two equal but separate repositories on the same folder would
            // fail.
            assertSame(first.get(), second.get());
        } finally {
            callers.shutdownNow();
        }
    }

    @Test
    public void registeredEventIsFoundWithNameAndDate() {
        EmbeddedXodusEventLogService service = fixture.open();

        service.eventLog().register(() -> "Login", Collections.singletonMap("user", "alice"));

        // Besides its own properties, the stored event carries "_Name" from the event name and
        // "_Date" from the service clock, here the fixture's fixed NOW.
        Map<String, Object> expected = new HashMap<>();
        expected.put("_Name", "Login");
        expected.put("_Date", EventLogFixture.NOW);
        expected.put("user", "alice");
        try (IEventsSearchResult found = service.eventLogRepository().find(null, ALL)) {
            assertEquals(expected, found.next());
            assertFalse(found.hasNext());
        }
    }

    @Test
    public void eventBiggerThanLogFileIsRejected() {
        EmbeddedXodusEventLogService service = fixture.open();
        // 33 * 1024 * 1024 characters in one property, which the expected message reports with the
        // number 32.
        char[] text = new char[33 * 1024 * 1024];
        Arrays.fill(text, 'x');

        try {
            service.eventLog().register(() -> "Big", Collections.singletonMap("text", new String(text)));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(IMessageList.Messages.cannotRegisterBigEvent("Big", 32), e.getMessage());
        }
    }

    @Test
    public void parallelWorkersOpenTheLogOfNewService() {
        EmbeddedXodusEventLogService importing = fixture.newService(fixture.root(), () -> {});
        // getEvents builds a new list on each call, so the same source serves both imports.
        IParallelImportSource source = new IParallelImportSource() {
            @Override
            public Iterator<Map<String, Object>> getEvents() {
                return events(event("a", "2026-12-10T10:00:00Z"), event("b", "2026-12-11T10:00:00Z")).iterator();
            }

            @Override
            public void close() {
            }
        };
        assertEquals(2, importing.getParallelImporter().doImport(Collections.singletonList(source)));
        // The first service is closed before a second one opens the same folder and finds the two
        // events on disk.
        importing.close();

        EmbeddedXodusEventLogService exporting = fixture.newService(fixture.root(), () -> {});
        // This service never had its log opened by a search or by awaitLoaded, so its importer has
        // to open it; the same two events are stored again, making two per day.
        assertEquals(2, exporting.getParallelImporter().doImport(Collections.singletonList(source)));
        IParallelEventExporter exporter = exporting.getParallelExporter();
        // Sorted and thread-safe: writers for different days may be filled in parallel, and the
        // sorted keys give a fixed toString order.
        Map<String, Integer> written = new ConcurrentSkipListMap<>();
        assertEquals(4, exporter.doExport(key -> new IEventWriter() {
            @Override
            public void write(Map<String, Object> event) {
                written.merge(key, 1, Integer::sum);
            }

            @Override
            public void close() {
            }
        }));
        // The keys passed to the writer factory are the day store folder names, and each day holds
        // two copies of its event: 2 + 2 makes the 4 counted above.
        assertEquals("{20261210.db=2, 20261211.db=2}", written.toString());
    }

    @Test
    public void reopenedLogFindsEventsOfEveryDay() {
        EmbeddedXodusEventLogService service = fixture.open();
        service.eventLogRepository().importData(events(
            event("a", "2026-12-10T10:00:00Z"), event("b", "2026-12-11T10:00:00Z")));
        service.eventLog().register(() -> "c", Collections.emptyMap());
        service.close();

        assertEquals(Arrays.asList("a", "b", "c"), names(fixture.open().eventLogRepository().find(null, ALL)));
    }

    @Test(timeout = 60000)
    public void failedLoadOfActiveStoreNotifiesCaller() throws Exception {
        // A plain file where the folder of today's store belongs.
        fixture.root().mkdirs();
        // With the fixture clock at noon UTC on the 12th this is the name of today's store, so the
        // active store cannot be created there.
        assertTrue(new File(fixture.root(), "20261212.db").createNewFile());
        CountDownLatch failed = new CountDownLatch(1);

        EmbeddedXodusEventLogService service = fixture.newService(fixture.root(), failed::countDown);
        // The call returns at once while the load runs on the pool; the notificator is expected to
        // fire once that load fails.
        IXodusEventLogRepository repository = service.eventLogRepository();

        // Waits up to 20 seconds for the notification, well inside the 60-second test timeout.
        assertTrue(failed.await(20, TimeUnit.SECONDS));
        assertFalse(repository.isReadyToWrite());
        // The failed log refuses a search at once instead of waiting for a load that has ended.
        try {
            repository.find(null, ALL);
            fail();
        } catch (EventLogException e) {
            assertEquals(IMessageList.Messages.eventLogIsNotAvailableForSearch(), e.getMessage());
        }
    }
}
