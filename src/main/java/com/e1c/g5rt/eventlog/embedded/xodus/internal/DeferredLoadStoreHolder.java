package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com._1c.dmf.nosql.xodus.XodusNoSqlStore;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.threeten.bp.LocalDate;

/**
 * Обёртка для хранилища журнала.
 */
final class DeferredLoadStoreHolder {

    /**
     * Released once the load ends as ready, interrupted or damaged. setRemoved does not release
     * it.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    private final String name;

    private final LocalDate date;

    /**
     * Fields are neither volatile nor guarded by the holder's lock; readers see values published
     * before the latch was released.
     */
    private XodusNoSqlStore store;

    private StoreState state;

    private DeferredLoadStoreHolder(LocalDate date) {
        this.date = date;
        // LocalDate.MIN marks the store of old events; every other date is named in yyyyMMdd form,
        // for example 2024-03-05 gives "20240305".
        this.name = LocalDate.MIN.equals(date) ? StoreNames.OLD_STORE_NAME : date.format(StoreNames.DATE_FORMATTER);
    }

    /**
     * Создание обёртки
     *
     * @param date Дата хранилища.
     * @return Обёртка с поврежденным store, не загруженным.
     */
    static DeferredLoadStoreHolder damagedStore(LocalDate date) {
        DeferredLoadStoreHolder holder = new DeferredLoadStoreHolder(date);

        holder.state = StoreState.DAMAGED;
        holder.store = null;
        holder.readyLatch.countDown();

        return holder;
    }

    /**
     * @param date Дата хранилища.
     * @return Обёртка с хранилищем в процессе загрузки.
     */
    static DeferredLoadStoreHolder loadingStore(LocalDate date) {
        DeferredLoadStoreHolder holder = new DeferredLoadStoreHolder(date);

        holder.state = StoreState.LOADING;
        return holder;
    }

    void setReady() {
        state = StoreState.READY;
        readyLatch.countDown();
    }

    void setInterrupted() {
        state = StoreState.INTERRUPTED;
        readyLatch.countDown();
    }

    void setDamaged() {
        state = StoreState.DAMAGED;
        readyLatch.countDown();
    }

    /**
     * Leaves the latch as it is, so waiters on a store still loading keep waiting.
     */
    void setRemoved() {
        state = StoreState.REMOVED;
    }

    /**
     * Ожидает завершения загрузки хранилища.
     *
     * @return Результат ожидания.
     */
    boolean await() {
        return StoreLoader.await(readyLatch);
    }

    /**
     * @return Состояние хранимого объекта.
     */
    StoreState getState() {
        return state;
    }

    /**
     * @return Store из {@code holder}-а или {@code null} если хранилище еще не загружено.
     */
    XodusNoSqlStore getStore() {
        return store;
    }

    void setStore(XodusNoSqlStore store) {
        this.store = store;
    }

    /**
     * Выполнение действия с store в {@code synchronized}-блоке. Требуется, чтобы исключить параллельное использование
     * store на разных этапах его привязки к {@code DeferredLoadStoreHolder}.
     *
     * @param action Действие с store.
     */
    synchronized void doSynchronized(Runnable action) {
        action.run();
    }

    /**
     * Выполнение действия с store в {@code synchronized}-блоке. То же, что {@link DeferredLoadStoreHolder#doSynchronized
     * (Runnable)}, только возвращает результат выполняемого действия
     *
     * @param action Действие с store.
     * @return Результат действия с store.
     * @throws Exception при ошибке, возникшей при выполнении действия.
     */
    synchronized <V> V doSynchronized(Callable<V> action) throws Exception {
        return action.call();
    }

    public String getName() {
        return name;
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public String toString() {
        return name;
    }

}
