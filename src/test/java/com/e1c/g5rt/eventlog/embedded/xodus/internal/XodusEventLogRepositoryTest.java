/*
 * Tests the repository behind the service: search order, paging and filters across day stores,
 * export data, import and bulk insert, and the schema of property names. It also covers shrink,
 * trim, clear, and the raw NoSQL view of stored events. Most cases start from openWithThreeDays,
 * which imports four events out of order over three days, so results depend on merging the stores
 * by date. The fixture clock puts today at noon UTC on the 12th, so the 12th's store is the active
 * one and the earlier days are past stores.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.event;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.events;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.names;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.sortedFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.clientapi.filters.AndFilter;
import com.e1c.g5rt.eventlog.clientapi.filters.BetweenFilter;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.eventlog.embedded.xodus.EmbeddedXodusEventLogService;
import com.e1c.g5rt.eventlog.embedded.xodus.IXodusEventLogRepository;
import com.e1c.g5rt.utils.common.io.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;

public class XodusEventLogRepositoryTest {

    private static final FindOptions ALL = new FindOptions(false, 0, 0);

    @Rule
    public final EventLogFixture fixture = new EventLogFixture();

    /** Events a, b on the 10th, c on the 11th, d today. */
    private IXodusEventLogRepository openWithThreeDays() {
        IXodusEventLogRepository repository = fixture.open().eventLogRepository();
        // The events are imported out of date order and across three days, so searches must sort
        // both within and across day stores.
        repository.importData(events(
            event("d", "2026-12-12T10:00:00Z"),
            event("b", "2026-12-10T11:00:00Z"),
            event("c", "2026-12-11T10:00:00Z"),
            event("a", "2026-12-10T10:00:00Z")));
        return repository;
    }

    private static IEventsFilterExpression dates(String from, String to) {
        return new BetweenFilter("_Date", Instant.parse(from), Instant.parse(to));
    }

    @Test
    public void findWalksDaysInDateOrder() {
        IXodusEventLogRepository repository = openWithThreeDays();

        assertEquals(Arrays.asList("a", "b", "c", "d"), names(repository.find(null, ALL)));
        assertEquals(Arrays.asList("d", "c", "b", "a"), names(repository.find(null, new FindOptions(true, 0, 0))));
        // The second number skips and the third limits. Ascending a, b, c, d with one skipped and
        // two taken gives b, c; descending d, c, b, a gives c, b.
        assertEquals(Arrays.asList("b", "c"), names(repository.find(null, new FindOptions(false, 1, 2))));
        assertEquals(Arrays.asList("c", "b"), names(repository.find(null, new FindOptions(true, 1, 2))));
    }

    @Test
    public void findFiltersByDateRangeAndName() {
        IXodusEventLogRepository repository = openWithThreeDays();

        // The range covers the 11th and 12th, so the result is c and d.
        assertEquals(Arrays.asList("c", "d"),
            names(repository.find(dates("2026-12-11T00:00:00Z", "2026-12-12T23:59:59Z"), ALL)));
        // Both parts must match: the dates give a, b, c and the name bounds give b alone.
        assertEquals(Arrays.asList("b"), names(repository.find(new AndFilter(
            dates("2026-12-10T00:00:00Z", "2026-12-11T23:59:59Z"), new BetweenFilter("_Name", "b", "b")), ALL)));
    }

    @Test
    public void dateRangeOpensOnlyTheDaysInRange() {
        EmbeddedXodusEventLogService service = fixture.open();
        service.eventLogRepository().importData(events(event("a", "2026-12-10T10:00:00Z")));
        service.close();
        // The event of the 10th now lies in the store of the 5th, a day outside the range.
        assertTrue(new File(fixture.root(), "20261210.db").renameTo(new File(fixture.root(), "20261205.db")));

        IXodusEventLogRepository repository = fixture.open().eventLogRepository();

        // Without a filter every store is read, whatever its folder name says.
        assertEquals(Arrays.asList("a"), names(repository.find(null, ALL)));
        // With a date range, only stores whose folder day lies in the range are opened, so the
        // event is missed although its own date is inside the range.
        assertEquals(Collections.emptyList(),
            names(repository.find(dates("2026-12-10T00:00:00Z", "2026-12-12T23:59:59Z"), ALL)));
    }

    @Test
    public void exportDataIsWhatFindReturns() {
        IXodusEventLogRepository repository = openWithThreeDays();
        // The range starts after a at 10:00 on the 10th, so b, c and d match.
        IEventsFilterExpression filter = dates("2026-12-10T10:30:00Z", "2026-12-12T23:59:59Z");
        FindOptions options = new FindOptions(true, 1, 0);

        // Newest first gives d, c, b; skipping one with no limit leaves c, b.
        assertEquals(Arrays.asList("c", "b"), names(repository.getExportData(filter, options)));
        assertEquals(names(repository.find(filter, options)), names(repository.getExportData(filter, options)));
    }

    @Test
    public void importPutsEventsInTheirDaysAndNamesInSchema() {
        IXodusEventLogRepository repository = fixture.open().eventLogRepository();

        repository.importData(events(event("a", "2026-12-10T10:00:00Z", "user", "alice")));
        // bulkInsert reports success as a boolean, while importData returns nothing.
        assertTrue(repository.bulkInsert(events(event("b", "2026-12-11T10:00:00Z", "host", "srv"))));

        assertEquals(Arrays.asList("a", "b"), names(repository.find(null, ALL)));
        // Each event went to the store of its own UTC day.
        assertTrue(new File(fixture.root(), "20261210.db").isDirectory());
        assertTrue(new File(fixture.root(), "20261211.db").isDirectory());
        // The schema collects every property name seen, including "_Name" and "_Date".
        assertEquals(new HashSet<>(Arrays.asList("_Name", "_Date", "user", "host")),
            repository.getSchemaInfo().getPropertyNames());
    }

    @Test
    public void importOfEmptyListIsRefused() {
        IXodusEventLogRepository repository = fixture.open().eventLogRepository();
        try {
            // An empty list is refused by both import paths.
            repository.importData(Collections.emptyList());
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
        try {
            repository.bulkInsert(Collections.emptyList());
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void shrinkKeepsMatchingEventsOfPastDays() {
        IXodusEventLogRepository repository = fixture.open().eventLogRepository();
        repository.importData(events(
            event("keep", "2026-12-10T10:00:00Z"), event("drop", "2026-12-10T11:00:00Z"),
            event("drop", "2026-12-11T10:00:00Z"), event("drop", "2026-12-12T10:00:00Z")));

        // Keeps only events whose name lies between "keep" and "keep", that is, equals it.
        repository.shrink(new ShrinkSettings(new BetweenFilter("_Name", "keep", "keep")));

        // The 10th keeps "keep", and today's "drop" survives because the 12th's active store is
        // left as it is.
        assertEquals(Arrays.asList("keep", "drop"), names(repository.find(null, ALL)));
        // The 11th, left with no kept events, has no store any more.
        assertEquals(Arrays.asList("20261210.db", "20261212.db", "e1c.eventlog.schema"), sortedFiles(fixture.root()));
    }

    @Test
    public void trimRemovesDaysBeforeDateButNotOldStore() throws Exception {
        fixture.createOldFormatLog(event("old", "2026-12-01T10:00:00Z"));
        IXodusEventLogRepository repository = openWithThreeDays();

        // Removes the day stores before the 11th, so a and b go.
        repository.trim(LocalDate.parse("2026-12-11"));

        // The old store stays, although its event is older than the trim date.
        assertEquals(Arrays.asList("old", "c", "d"), names(repository.find(null, ALL)));
        assertEquals(Arrays.asList("20261211.db", "20261212.db", "e1c.eventlog.schema", "oldStore"),
            sortedFiles(fixture.root()));
    }

    @Test
    public void clearEmptiesStoresAndSchema() {
        IXodusEventLogRepository repository = openWithThreeDays();

        repository.clear();

        assertEquals(Collections.emptyList(), names(repository.find(null, ALL)));
        // The schema is emptied too, including the "_Name" and "_Date" names.
        assertEquals(Collections.emptySet(), repository.getSchemaInfo().getPropertyNames());
    }

    @Test
    public void schemaIsComputedFromStoresThenReadBackOnReopen() {
        Set<String> expected = new HashSet<>(Arrays.asList("_Name", "_Date", "user"));
        EmbeddedXodusEventLogService service = fixture.open();
        service.eventLogRepository().importData(events(event("a", "2026-12-10T10:00:00Z", "user", "alice")));
        service.close();

        // Without a saved schema the names come from the stored events, and are saved on close.
        assertTrue(FileUtils.deleteDir(new File(fixture.root(), "e1c.eventlog.schema")));
        service = fixture.open();
        // The schema is ready as soon as open returns.
        assertTrue(service.eventLogRepository().getSchemaInfo().isReady());
        assertEquals(expected, service.eventLogRepository().getSchemaInfo().getPropertyNames());
        service.close();

        // The day is gone from disk: only the saved schema still knows its property.
        assertTrue(FileUtils.deleteDir(new File(fixture.root(), "20261210.db")));
        // The names still include "user", which no stored event carries now.
        assertEquals(expected, fixture.open().eventLogRepository().getSchemaInfo().getPropertyNames());
    }

    @Test
    public void noSqlStoreReadsStoredEvents() {
        IXodusEventLogRepository repository = openWithThreeDays();

        Set<Object> names = new HashSet<>();
        // With both arguments null, the query returns the four stored events.
        try (INoSqlDocumentIterator documents = repository.getNoSqlConnectionInfo().getStore()
            .executeQuery(null, null)) {
            while (documents.hasNext()) {
                INoSqlDocument document = documents.next();
                // Stored dates come back as Long, not as the Instant that was imported.
                assertTrue(document.getProperty("_Date") instanceof Long);
                names.add(document.getProperty("_Name"));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d")), names);
    }
}
