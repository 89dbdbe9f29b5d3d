package com.e1c.g5rt.eventlog.embedded.xodus;

/**
 * Функциональный интерфейс для обработки сигнала о невозможности загрузить часть хранилища журнала регистрации.
 */
public interface IFailedLoadNotificator {

    /**
     * Called when part of the event log store cannot be loaded; the service passes it unchanged to
     * the repository.
     */
    void notifyFail();
}
