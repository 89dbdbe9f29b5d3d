package com.e1c.g5rt.eventlog.embedded.xodus.internal;

/**
 * Исключение, подразумевающее, что одно из хранилищ дней еще не загрузилось.
 */
public final class StoreNotReadyYetException extends RuntimeException {

}
