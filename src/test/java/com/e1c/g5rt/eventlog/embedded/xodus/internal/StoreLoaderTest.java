/*
 * Tests what opening a log does with the entries it finds in its folder. These are files of the
 * old one-store format, shrink results and backups left beside day stores, and the store of the
 * next day shortly before UTC midnight. Most tests fill a log through a fixture service, close it,
 * and rename store folders by hand to lay out the state to recover from. They then open a fresh
 * service on the same folder. Each check reads back both the event names a search returns and the
 * sorted entries of the folder.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.event;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.events;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.names;
import static com.e1c.g5rt.eventlog.embedded.xodus.internal.EventLogFixture.sortedFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.embedded.xodus.EmbeddedXodusEventLogService;
import com.e1c.g5rt.eventlog.embedded.xodus.IXodusEventLogRepository;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;

public class StoreLoaderTest {

    private static final FindOptions ALL = new FindOptions(false, 0, 0);

    @Rule
    public final EventLogFixture fixture = new EventLogFixture();

    @Test
    public void oldFormatFilesMoveIntoOldStore() throws Exception {
        // Puts a one-event log of the old format into the log folder before any service opens it.
        fixture.createOldFormatLog(event("old", "2026-12-01T10:00:00Z"));

        IXodusEventLogRepository repository = fixture.open().eventLogRepository();
        // One event is dated before the old event and one after it.
        repository.importData(events(event("older", "2026-11-30T10:00:00Z"), event("new", "2026-12-02T10:00:00Z")));

        // A search merges the old store and the day stores by date.
        assertEquals(Arrays.asList("older", "old", "new"), names(repository.find(null, ALL)));
        // The event dated before the last old event went into the old store, not into a store of its own.
        assertEquals(Arrays.asList("20261202.db", "20261212.db", "e1c.eventlog.schema", "oldStore"),
            sortedFiles(fixture.root()));
    }

    @Test
    public void interruptedShrinkIsCompletedOnOpen() {
        EmbeddedXodusEventLogService service = fixture.open();
        service.eventLogRepository().importData(events(
            event("original", "2026-12-10T10:00:00Z"), event("shrunk", "2026-12-11T10:00:00Z")));
        service.close();
        // The 10th keeps a shrink result beside its store, as a shrink stopped before the swap leaves it.
        assertTrue(new File(fixture.root(), "20261211.db").renameTo(new File(fixture.root(), "20261210.res")));

        IXodusEventLogRepository repository = fixture.open().eventLogRepository();

        // The 10th's store was replaced by its shrink result, so only the event from that result
        // is left.
        assertEquals(Arrays.asList("shrunk"), names(repository.find(null, ALL)));
        // No .res entry remains, and the 11th has no store because its folder was renamed away.
        assertEquals(Arrays.asList("20261210.db", "20261212.db", "e1c.eventlog.schema"), sortedFiles(fixture.root()));
    }

    @Test
    public void leftoverBackupsAreSettledOnOpen() {
        EmbeddedXodusEventLogService service = fixture.open();
        service.eventLogRepository().importData(events(event("a", "2026-12-08T10:00:00Z"),
            event("b", "2026-12-09T10:00:00Z"), event("c", "2026-12-10T10:00:00Z"), event("d", "2026-12-11T10:00:00Z")));
        service.close();
        File root = fixture.root();
        // The 8th: a stale backup beside its store. The 9th: store moved to backup, shrink result not yet in place.
        assertTrue(new File(root, "20261209.db").renameTo(new File(root, "20261208.bak")));
        assertTrue(new File(root, "20261210.db").renameTo(new File(root, "20261209.res")));
        assertTrue(new File(root, "20261211.db").renameTo(new File(root, "20261209.bak")));

        IXodusEventLogRepository repository = fixture.open().eventLogRepository();

        // The 8th keeps its own store (a) and drops its stale backup (b); the 9th takes its shrink
        // result (c) as its store and drops its backup (d).
        assertEquals(Arrays.asList("a", "c"), names(repository.find(null, ALL)));
        // The 10th and 11th have no stores left, and no .bak or .res entries remain.
        assertEquals(Arrays.asList("20261208.db", "20261209.db", "20261212.db", "e1c.eventlog.schema"),
            sortedFiles(root));
    }

    @Test
    public void nextDayStoreIsCreatedInLastHourBeforeMidnight() throws Exception {
        // Half an hour before UTC midnight on the 12th.
        fixture.setTime(Instant.parse("2026-12-12T23:30:00Z"), LocalDateTime.parse("2026-12-12T23:30:00"));
        IXodusEventLogRepository repository = fixture.open().eventLogRepository();

        File tomorrow = new File(fixture.root(), "20261213.db");
        // The next day's store is created in the background, so the folder is polled up to 100
        // times at 100 ms, about 10 seconds in all.
        for (int i = 0; i < 100 && !tomorrow.isDirectory(); i++) {
            Thread.sleep(100);
        }
        assertTrue(tomorrow.isDirectory());
        // Waits for the store to be ready, so the log closes with it.
        repository.importData(events(event("tomorrow", "2026-12-13T00:10:00Z")));
    }
}
