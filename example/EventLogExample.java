/*
 * Command-line program that opens an embedded event log in the folder named by the first argument,
 * registers one event named by the second argument, and prints each event that a search over the
 * whole log returns. The remaining property=value arguments become the event's properties. All
 * arguments are parsed before any pool or service is created, and the service is closed before its
 * two pools are stopped.
 */
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventName;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.embedded.xodus.EmbeddedXodusEventLogService;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;

/**
 * Opens the event log in a folder, registers one event and prints every event of the log, oldest first.
 */
public final class EventLogExample {

    public static void main(String[] args) {
        // Without both a folder and an event name it only prints the usage line, so no pool,
        // service or file is created.
        if (args.length < 2) {
            System.out.println("Usage: EventLogExample <folder> <event name> [property=value ...]");
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 splits at the first '=' only, so "a=b=c" gives key "a" with value
            // "b=c". An argument without '=' keeps its whole text as the key, and a repeated key
            // keeps its last value.
            String[] pair = args[i].split("=", 2);
            properties.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        IEventName name = () -> args[1];
        ITimeService clock = new ITimeService() {
            @Override
            public Instant now() {
                return Instant.now();
            }

            @Override
            public LocalDateTime localNow() {
                return LocalDateTime.now();
            }
        };

        ScheduledExecutorService xodusInitPool = Executors.newScheduledThreadPool(2);
        ExecutorService importExportPool = Executors.newFixedThreadPool(2);
        EmbeddedXodusEventLogService service = new EmbeddedXodusEventLogService(xodusInitPool, importExportPool,
            new File(args[0]), clock, () -> System.err.println("The event log could not be loaded."));
        try {
            service.eventLog().register(name, properties);
            try (IEventsSearchResult events = service.eventLogRepository().find(null, new FindOptions(false, 0, 0))) {
                while (events.hasNext()) {
                    System.out.println(events.next());
                }
            }
        } finally {
            // The service is closed first, while the pools it was given are still running.
            service.close();
            xodusInitPool.shutdownNow();
            importExportPool.shutdownNow();
        }
    }
}
