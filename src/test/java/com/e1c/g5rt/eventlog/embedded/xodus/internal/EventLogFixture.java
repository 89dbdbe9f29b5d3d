package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.embedded.xodus.EmbeddedXodusEventLogService;
import com.e1c.g5rt.eventlog.embedded.xodus.IFailedLoadNotificator;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;

/**
 * Opens services on a temporary folder with a clock fixed at {@link #NOW} and closes them after the test.
 */
public final class EventLogFixture extends ExternalResource {

    /** The fixed instant: noon of 2026-12-12, UTC. */
    public static final Instant NOW = Instant.parse("2026-12-12T12:00:00Z");

    private final TemporaryFolder folder = new TemporaryFolder();

    private final List<EmbeddedXodusEventLogService> services = new ArrayList<>();

    /**
     * Both pools are shared by every service of one test and shut down only in after().
     */
    private final ScheduledExecutorService xodusInitPool = Executors.newScheduledThreadPool(2);

    private final ExecutorService importExportPool = Executors.newFixedThreadPool(2);

    /**
     * Volatile, because pool threads read the clock while the test thread may call setTime.
     */
    private volatile Instant now = NOW;

    /**
     * Noon UTC as a local time, 2026-12-12T12:00.
     */
    private volatile LocalDateTime localNow = LocalDateTime.ofInstant(NOW, ZoneOffset.UTC);

    /** The test's clock. */
    public final ITimeService clock = new ITimeService() {
        @Override
        public Instant now() {
            return now;
        }

        @Override
        public LocalDateTime localNow() {
            return localNow;
        }
    };

    @Override
    protected void before() throws Throwable {
        folder.create();
    }

    @Override
    protected void after() {
        // Services are closed before their pools stop and before their folder is deleted.
        for (EmbeddedXodusEventLogService service : services) {
            service.close();
        }
        xodusInitPool.shutdownNow();
        importExportPool.shutdownNow();
        folder.delete();
    }

    /**
     * Sets the clock.
     */
    public void setTime(Instant now, LocalDateTime localNow) {
        this.now = now;
        this.localNow = localNow;
    }

    /**
     * @return The folder of the log.
     */
    public File root() {
        // A subfolder that is not created here; tests that need it first must create it.
        return new File(folder.getRoot(), "log");
    }

    /**
     * Every service made here is closed in after(), even if the test fails first.
     */
    public EmbeddedXodusEventLogService newService(File dir, IFailedLoadNotificator notificator) {
        EmbeddedXodusEventLogService service = new EmbeddedXodusEventLogService(xodusInitPool, importExportPool,
            dir, clock, notificator);
        services.add(service);
        return service;
    }

    /**
     * @return A service on {@link #root()} whose log is open and loaded.
     */
    public EmbeddedXodusEventLogService open() {
        EmbeddedXodusEventLogService service = newService(root(), () -> {});
        awaitLoaded(service);
        return service;
    }

    public static void awaitLoaded(EmbeddedXodusEventLogService service) {
        // The cast holds only while eventLogRepository() returns an XodusEventLogRepository.
        if (!((XodusEventLogRepository)service.eventLogRepository()).awaitLoadFinished()) {
            throw new AssertionError("The log did not load");
        }
    }

    /**
     * Lays a log of the old one-store format in {@link #root()}: the Xodus files of one store holding the event.
     */
    public void createOldFormatLog(Map<String, Object> event) throws IOException {
        // The store is built in a separate folder, then its files are moved flat into root(), with
        // no day folder around them.
        File source = folder.newFolder();
        EmbeddedXodusEventLogService service = newService(source, () -> {});
        awaitLoaded(service);
        service.eventLogRepository().importData(events(event));
        service.close();
        File[] storeFiles = StoreNames.storeDir(source, XodusEventLogStore.instantToDate((Instant)event.get("_Date")))
            .listFiles();
        root().mkdirs();
        for (File file : storeFiles) {
            // renameTo reports failure by returning false, not by throwing.
            if (!file.renameTo(new File(root(), file.getName()))) {
                throw new IOException("Cannot move " + file);
            }
        }
    }

    /**
     * @return An event's properties: name, date, then property names and values.
     */
    public static Map<String, Object> event(String name, String date, Object... properties) {
        Map<String, Object> event = new HashMap<>();
        event.put("_Name", name);
        event.put("_Date", Instant.parse(date));
        // Properties come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < properties.length; i += 2) {
            event.put((String)properties[i], properties[i + 1]);
        }
        return event;
    }

    @SafeVarargs
    public static List<Map<String, Object>> events(Map<String, Object>... events) {
        // A copy in a new ArrayList, so the list can be changed.
        return new ArrayList<>(Arrays.asList(events));
    }

    /**
     * Reads and closes a search result.
     *
     * @return The names of the events in their order.
     */
    public static List<String> names(IEventsSearchResult result) {
        List<String> names = new ArrayList<>();
        // The result is closed even if reading it throws.
        try (IEventsSearchResult events = result) {
            while (events.hasNext()) {
                names.add((String)events.next().get("_Name"));
            }
        }
        return names;
    }

    /**
     * @return The names in a folder, sorted.
     */
    public static List<String> sortedFiles(File dir) {
        List<String> names = Arrays.asList(dir.list());
        Collections.sort(names);
        return names;
    }
}
