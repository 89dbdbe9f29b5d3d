// Replacement for an unavailable library type: stamps events with their name and date and hands them to the store.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IEventName;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stamps each event with {@code _Name} and {@code _Date} and hands it to the store.
 */
public final class DefaultEventLog implements IEventLog {

    private final ITimeService timeService;

    private final IEventLogRepository repository;

    public DefaultEventLog(ITimeService timeService, IEventLogRepository repository) {
        this.timeService = timeService;
        this.repository = repository;
    }

    @Override
    public void register(IEventName name, Map<String, Object> properties) {
        Map<String, Object> eventProperties = new HashMap<>(properties);
        eventProperties.put("_Name", name.name());
        eventProperties.put("_Date", timeService.now());
        repository.register(new Event(name, eventProperties));
    }

    private static final class Event implements IEvent {

        private final IEventName name;

        private final Map<String, Object> properties;

        private Event(IEventName name, Map<String, Object> properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public IEventName name() {
            return name;
        }

        @Override
        public Map<String, Object> getProperties() {
            return properties;
        }
    }
}
