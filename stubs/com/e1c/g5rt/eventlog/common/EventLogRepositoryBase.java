// Replacement for an unavailable library type: base of event log stores.
package com.e1c.g5rt.eventlog.common;

import com.e1c.g5rt.eventlog.clientapi.IEvent;

/**
 * Base of event log stores.
 */
public abstract class EventLogRepositoryBase implements IEventLogRepository {

    @Override
    public void register(IEvent event) {
        registerImpl(event);
    }

    protected abstract void registerImpl(IEvent event);
}
