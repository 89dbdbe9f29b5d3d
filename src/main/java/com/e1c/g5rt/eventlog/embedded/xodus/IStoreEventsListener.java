package com.e1c.g5rt.eventlog.embedded.xodus;

/**
 * Интерфейс наблюдателя событий о загрузке активного хранилища журнала регистрации.
 */
public interface IStoreEventsListener {

    /**
     * Уведомляет о загрузке активного хранилища журнала регистрации.
     *
     * @param success Успех загрузки.
     */
    void notifyActiveStoreLoaded(boolean success);
}
