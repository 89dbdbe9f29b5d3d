package com.e1c.g5rt.eventlog.embedded.xodus.internal;

/**
 * Исключение, подразумевающее, что один из подмагазинов еще не загрузился.
 */
public final class StoreNotReadyYetException extends RuntimeException {

}
