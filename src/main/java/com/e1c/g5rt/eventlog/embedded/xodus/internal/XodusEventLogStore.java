/*
 * Stores event-log records in separate Xodus stores, one per UTC day, plus a single legacy store
 * kept under LocalDate.MIN. Writes find each event's day from its "_Date" Instant, or from the
 * current time, and go to that day's store through the loader, which can create it. Queries first
 * wait for loading to finish, then walk the day stores in date order through a lazy iterator.
 * shrink keeps only the events that match a filter in past days, and trim deletes days before a
 * given date; both change the stores map and the store directories, so they synchronize on this
 * instance. Each day's state (LOADING, READY, REMOVED and others) is kept in its holder, and
 * store-level methods check it before they touch that day's store.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.NoSqlStoreType;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.xodus.XodusNoSqlStore;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.eventlog.clientapi.EventLogException;
import com.e1c.g5rt.eventlog.clientapi.EventLogInitializeException;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.common.CommonFilterVisitor;
import com.e1c.g5rt.eventlog.common.ValuesConverter;
import com.e1c.g5rt.eventlog.embedded.xodus.IFailedLoadNotificator;
import com.e1c.g5rt.eventlog.embedded.xodus.IMessageList;
import com.e1c.g5rt.eventlog.embedded.xodus.IStoreEventsListener;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.io.FileUtils;
import com.e1c.g5rt.utils.common.time.ITimeService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.env.EnvironmentConfig;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneOffset;

/**
 * Реализация стора для регистрации событий.
 */
final class XodusEventLogStore implements INoSqlStore
{
    /**
     * Постфикс для названия типа сущности.
     */
    static final String ENTITY_TYPE_NAME_PART = ".record";
    /**
     * Общий логгер для типа
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(XodusLogger.LOGGER_NAME);
    /**
     * Размер страницы при перепаковке стора.
     */
    private static final int SHRINK_TRANSFER_PAGE_SIZE = 10_000;
    /**
     * Статусы для поиска
     */
    private static final Set<StoreState> SEARCH_AVAILABLE_STORE_STATES = ImmutableSet.of(
        StoreState.LOADING,
        StoreState.READY,
        StoreState.REMOVED
    );
    /**
     * Настройки для сортировки при перепаковке стора.
     */
    private static final OrderOptions SHRINK_ORDER_OPTIONS = new OrderOptions("_Date", true, false, 0, -1);
    /**
     * Период проверки закрытия стора.
     */
    private static final int CLOSE_PART_PERIOD = 1;
    /**
     * Таймаут на закрытие стора.
     */
    private static final int CLOSE_PART_TIMEOUT = 15;

    /**
     * Shared with the loader. Days it reports as belonging to the legacy store are routed to the
     * LocalDate.MIN entry instead of a per-day store.
     */
    final OldStoreParams oldStoreParams = new OldStoreParams();
    /**
     * Sorted by day, so the first and last keys give the oldest and newest store, and
     * lowerKey/higherKey step to the next day that has a store when a search moves across days.
     */
    private final ConcurrentSkipListMap<LocalDate, DeferredLoadStoreHolder> stores = new ConcurrentSkipListMap<>();
    private final File root;
    private final ITimeService timeService;
    /**
     * Set once by close(). After that, addListener ignores new listeners.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    /**
     * Owns asynchronous loading and store creation. It gets this instance, the shared
     * oldStoreParams and the time service, so store loading and store use work from the same day
     * map and date rules.
     */
    private final StoreLoader loader;


    XodusEventLogStore(
        final ScheduledExecutorService xodusInitPool,
        final IFailedLoadNotificator notificator,
        final File root,
        final ITimeService timeService)
    {
        this.root = root;
        this.timeService = timeService;
        // The loader is built last because it receives a reference to this object.
        loader = new StoreLoader(xodusInitPool, this, oldStoreParams, notificator, timeService);
    }

    /**
     * Static synchronized, so all openings in this class loader are serialized on the class lock,
     * as is the other overload.
     */
    static synchronized XodusEventLogStore openOrCreateStore(
        final ScheduledExecutorService xodusInitPool,
        final File dbDir,
        final ISchemaLoader schemaLoader,
        final IFailedLoadNotificator notificator,
        final ITimeService timeService)
    {
        G5Preconditions.checkArgumentNotNull(dbDir);

        // A null listener is passed through and ignored by addListener.
        return loadAsync(xodusInitPool, dbDir, schemaLoader, null, notificator, timeService);
    }

    static synchronized XodusEventLogStore openOrCreateStore(
        final ScheduledExecutorService xodusInitPool,
        final File dbDir,
        final ISchemaLoader schemaLoader,
        final IStoreEventsListener listener,
        final IFailedLoadNotificator notificator,
        final ITimeService timeService)
    {
        G5Preconditions.checkArgumentNotNull(dbDir);

        // The listener is registered before loading starts.
        return loadAsync(xodusInitPool, dbDir, schemaLoader, listener, notificator, timeService);
    }

    private static XodusEventLogStore loadAsync(
        final ScheduledExecutorService xodusInitPool,
        final File dbDir,
        final ISchemaLoader schemaLoader,
        final IStoreEventsListener listener,
        final IFailedLoadNotificator notificator,
        final ITimeService timeService)
    {
        // обрабатываем файлы старого стора
        StoreLoader.processOldStoreFiles(dbDir);

        final XodusEventLogStore store = new XodusEventLogStore(xodusInitPool, notificator, dbDir, timeService);
        // Registered before loader.loadAsync so the listener is in place before asynchronous
        // loading begins.
        store.addListener(listener);
        store.loader.loadAsync(schemaLoader);
        return store;
    }

    /**
     * Добавление слушателя для отслеживания загрузки стора.
     *
     * @param listener Слушатель.
     */
    void addListener(@Nullable final IStoreEventsListener listener)
    {
        // A null listener or a closed store is a no-op rather than an error.
        if (listener == null || isClosed.get())
        {
            return;
        }
        loader.addListener(listener);
    }

    /**
     * Ожидание загрузки стора.
     *
     * @return {@code true}, если ожидание было завершено, иначе {@code false}.
     */
    boolean awaitLoadFinished()
    {
        // Every query, clear, shrink and trim path calls this first and refuses to run when it
        // returns false.
        return loader.awaitLoadFinished();
    }

    static LocalDate instantToDate(Instant instant)
    {
        // The day is taken in UTC, not the JVM time zone. For example, an instant at 23:30 UTC
        // belongs to that UTC day even where the local date is already the next day.
        return instant.atOffset(ZoneOffset.UTC).toLocalDate();
    }

    @Override
    public void save(final Map<String, Object> document)
    {
        // An event with no Instant "_Date" is filed under the current UTC day.
        final LocalDate date = getEventDateOrDefault(document);
        // false means the write does not throw when the target store is still loading; the bulk
        // save can ask for that.
        final XodusNoSqlStore xodusStore = getStoreByDate(date, false);
        // Values are converted to their NoSql form through a view over the caller's map.
        xodusStore.save(Maps.transformValues(document, ValuesConverter::convertToNoSql));
        if (LOGGER.isTraceEnabled())
        {
            final Object d = document.get("_Date");
            final Object n = document.get("_Name");
            // The store identity hash in the trace line tells apart log lines from several stores
            // that are open at once.
            LOGGER.trace("Store @{} saved event name={},date={}", hashCode(), n, d);
        }
    }

    @Override
    public void save(final List<Map<String, Object>> documents)
    {
        save(documents, false);
    }

    /**
     * Сохраняет список регистрируемых событий.
     *
     * @param documents Документы на сохранения.
     * @param throwIfLoading Выбрасывать исключение, если стор для даты ещё загружается.
     */
    void save(final List<Map<String, Object>> documents, final boolean throwIfLoading)
    {
        // An empty or null list is rejected up front, so the grouping below always has at least
        // one day.
        G5Preconditions.checkIsNotNullOrEmpty(documents);

        // Events are grouped by day so that each day store gets one batch save. For example, three
        // events on days A, A and B give two save calls, one with two events and one with one.
        final Map<LocalDate, List<Map<String, Object>>> eventsPages = new HashMap<>();
        for (final Map<String, Object> eventData : documents)
        {
            final LocalDate date = getEventDateOrDefault(eventData);
            eventsPages.computeIfAbsent(date, d -> new ArrayList<>()).add(eventData);
        }

        for (final Map.Entry<LocalDate, List<Map<String, Object>>> page : eventsPages.entrySet())
        {
            // Each day's store is looked up separately, so a store can be created for a day that
            // had none before.
            final XodusNoSqlStore store = getStoreByDate(page.getKey(), throwIfLoading);
            store.save(
                StreamSupport.stream(page.getValue())
                    .map(event -> Maps.transformValues(event, ValuesConverter::convertToNoSql))
                    .collect(Collectors.toList())
            );
        }
    }

    /**
     * Only an Instant counts. A missing value, or a value of any other type, falls back to
     * timeService.now().
     */
    private LocalDate getEventDateOrDefault(Map<String, Object> eventData)
    {
        final Object propertyVal = eventData.get("_Date");
        if (propertyVal instanceof Instant)
        {
            return instantToDate((Instant)propertyVal);
        }

        return instantToDate(timeService.now());
    }

    private XodusNoSqlStore getStoreByDate(final LocalDate storeDate, final boolean throwIfLoading)
    {
        // Legacy days all map to the single store kept under LocalDate.MIN.
        if (oldStoreParams.isInOldStore(storeDate))
        {
            return loader.getOrCreateStoreForDate(LocalDate.MIN, throwIfLoading);
        }

        return loader.getOrCreateStoreForDate(storeDate, throwIfLoading);
    }

    @Override
    public void clear()
    {
        // Waits for loading, so clear does not run while stores are still being loaded.
        if (!awaitLoadFinished())
        {
            throw new EventLogInitializeException(IMessageList.Messages.eventLogIsNotInit());
        }

        synchronized (this)
        {
            // Only READY stores are cleared. Stores that are loading, removed or in any other
            // state are left as they are.
            for (final DeferredLoadStoreHolder holder : stores.values())
            {
                if (holder.getState() == StoreState.READY)
                {
                    holder.getStore().clear();
                }
            }
        }
    }

    @Override
    public INoSqlDocumentIterator executeQuery(@Nullable final INoSqlExpression iNoSqlExpression,
        @Nullable final OrderOptions orderOptions)
    {
        // Any query fails fast while loading has not finished.
        if (!awaitLoadFinished())
        {
            throw new EventLogInitializeException(IMessageList.Messages.eventLogIsNotInit());
        }

        // если хотя бы один стор недоступен для поиска, запрос не выполняем
        if (StreamSupport.stream(stores.values())
            .anyMatch(holder -> !SEARCH_AVAILABLE_STORE_STATES.contains(holder.getState())))
        {
            // A day in a state outside LOADING, READY and REMOVED blocks the whole query, even if
            // its day lies outside the requested range.
            throw new EventLogException(IMessageList.Messages.eventLogIsNotAvailableForSearch());
        }

        return executeQueryWithLazySearch(iNoSqlExpression, orderOptions);
    }

    @Nullable
    LocalDate getNextAvailableDay(final LocalDate storeDate, final boolean isReverse)
    {
        // Returns the nearest day with a store in the chosen direction, or null when there are no
        // more days. isReverse steps toward older days.
        return isReverse
            ? stores.lowerKey(storeDate)
            : stores.higherKey(storeDate);
    }

    INoSqlDocumentIterator executeOnDayStore(
        final LocalDate storeDate,
        @Nullable final INoSqlExpression iNoSqlExpression,
        @Nullable final OrderOptions orderOptions)
    {
        // The day must be a key in stores. Callers get it from this map, from a first/last key or
        // from getNextAvailableDay.
        final DeferredLoadStoreHolder store = stores.get(storeDate);

        if (store.getState() == StoreState.LOADING)
        {
            // A day still loading is waited on here, so the first results of a lazy query may
            // block until that day is loaded.
            store.await();
        }

        if (store.getState() == StoreState.READY)
        {
            return executeQueryOnStore(store.getStore(), iNoSqlExpression, orderOptions);
        }
        else
        {
            // A day that is REMOVED, or in any state other than READY after the wait, gives no
            // results instead of an error.
            return EmptyStoreIterator.INSTANCE;
        }
    }

    /**
     * Получение событий для экспорта.
     *
     * @param iNoSqlExpression Условие фильтрации Nosql.
     * @param orderOptions Настройки сортировки.
     * @return Документы{@link INoSqlDocument}.
     */
    INoSqlDocumentIterator getExportEvents(
        final INoSqlExpression iNoSqlExpression,
        @Nullable final OrderOptions orderOptions)
    {
        // Unlike executeQuery, export only waits for loading and does not refuse when some days
        // are in a state that cannot be searched.
        if (!awaitLoadFinished())
        {
            throw new EventLogInitializeException(IMessageList.Messages.eventLogIsNotInit());
        }

        return executeQueryWithLazySearch(iNoSqlExpression, orderOptions);
    }

    /**
     * Проверяет, попадает ли дата в диапазон, заданный фильтром на дату.
     *
     * @param date Дата для проверки.
     * @param range Фильтр на дату, выраженный в виде границ.
     * @return true, если дата находится в заданном диапазоне.
     */
    static boolean isDateInRange(final LocalDate date, @Nullable final DateFilterHelper.Bounds range)
    {
        // No date filter means every day matches.
        if (range == null)
        {
            return true;
        }
        // Both bounds are cut to UTC days, so the check works on whole days. An upper bound at
        // 00:01 UTC still keeps all of that day.
        final LocalDate lowerBound = instantToDate(range.getLowerBound());
        final LocalDate upperBound = instantToDate(range.getUpperBound());
        // Both ends are inclusive: a day matches when it lies on or between the lower and upper
        // bound days.
        return (date.isAfter(lowerBound) || date.equals(lowerBound))
            && (date.isBefore(upperBound) || date.equals(upperBound));
    }

    /**
     * Создает ленивый итератор {@link INoSqlDocumentIterator}, выполняющий запрос последовательно для нескольких
     * частей EventLog. При этом результаты всех подзапросов не сохраняются в памяти, а объединяются по мере запроса из
     * вызывающего кода.
     *
     * @param iNoSqlExpression Выражение, представляющее условие запроса.
     * @param orderOptions Условия сортировки документов
     * @return {@link INoSqlDocumentIterator} в виде ленивого итератора, совместная обработка нескольких под-итераторов
     * в рамках одного итератора
     */
    private INoSqlDocumentIterator executeQueryWithLazySearch(
        @Nullable final INoSqlExpression iNoSqlExpression,
        @Nullable OrderOptions orderOptions)
    {
        // A caller's OrderOptions must name a sort property. Only null is replaced with a default.
        Preconditions.checkArgument(
            orderOptions == null || orderOptions.getSortProperty() != null,
            "Sort property must be specified for OrderOptions");

        if (orderOptions == null)
        {
            // Default order is by "_Date", ascending and not reversed, with no skip and limit -1.
            orderOptions = new OrderOptions("_Date", true, false, 0, -1);
        }

        // The day walk runs from newest to oldest when exactly one of reverse and descending is
        // set. Ascending and not reversed starts at the oldest day. Descending and not reversed
        // starts at the newest day. Ascending and reversed also starts at the newest day.
        final boolean isReverse = orderOptions.isReverse() && orderOptions.isAscending()
            || !orderOptions.isReverse() && !orderOptions.isAscending();

        // Starting point of the day walk: lastKey for newest-first order, firstKey otherwise.
        LocalDate date = isReverse ? stores.lastKey() : stores.firstKey();

        final DateFilterHelper.Bounds range = DateFilterHelper.getDateBoundaries(iNoSqlExpression);
        if (range != null)
        {
            // Only leading days outside the date range are skipped here. The range is then passed
            // to the lazy iterator with the chosen start day.
            while (date != null && !isDateInRange(date, range))
            {
                date = getNextAvailableDay(date, isReverse);
            }

            // A filter that covers no day with a store gives an empty result without querying any
            // store.
            if (date == null)
            {
                // Записи с такой датой не найдены, возвращаем пустой итератор
                return EmptyStoreIterator.INSTANCE;
            }
        }

        // Получаем итератор для первого из доступных хранилищ
        final INoSqlDocumentIterator iterator = executeOnDayStore(date, iNoSqlExpression, orderOptions);
        // The lazy iterator gets this store, the first day's iterator and that day, so it can
        // fetch further days through getNextAvailableDay and executeOnDayStore only when results
        // are needed.
        return XodusEventLogLazyIterator.create(
            this, iterator, date, iNoSqlExpression, orderOptions, range);
    }

    private INoSqlDocumentIterator executeQueryOnStore(
        final XodusNoSqlStore store,
        @Nullable final INoSqlExpression iNoSqlExpression,
        final OrderOptions orderOptions)
    {
        // Each single-day query runs with skip 0 and limit -1. The caller's skip and limit are not
        // applied per day.
        return executeQuery(store, iNoSqlExpression, orderOptions, 0, -1);
    }

    private static INoSqlDocumentIterator executeQuery(
        final XodusNoSqlStore store,
        @Nullable final INoSqlExpression iNoSqlExpression,
        final OrderOptions orderOptions,
        final int skip,
        final int limit)
    {
        // Keeps the caller's sort property and directions but always replaces skip and limit with
        // the given values. A null order falls back to ascending "_Date".
        final OrderOptions options = orderOptions == null
            ? new OrderOptions("_Date", true, false, skip, limit)
            : new OrderOptions(orderOptions.getSortProperty(), orderOptions.isAscending(),
                orderOptions.isReverse(), skip, limit);

        return store.executeQuery(iNoSqlExpression, options);
    }

    /**
     * Перепаковка сторов.
     *
     * @param shrinkSettings Настройки перепаковки.
     */
    synchronized void shrink(final ShrinkSettings shrinkSettings)
    {
        try
        {
            // Shrinking waits for loading, like queries do.
            if (!awaitLoadFinished())
            {
                throw new EventLogInitializeException(IMessageList.Messages.eventLogIsNotInit());
            }

            // Only days before the active store's day are touched, so the day still taking writes
            // is never rewritten.
            final LocalDate activeStoreDate = StoreLoader.getActiveStoreDate(timeService);
            // The public filter is converted to a NoSql expression once and reused for every day.
            final INoSqlExpression filter = shrinkSettings.getFilterExpression()
                .accept(new CommonFilterVisitor(false, true));

            final List<Map.Entry<LocalDate, DeferredLoadStoreHolder>> skipped = new ArrayList<>();
            for (final Map.Entry<LocalDate, DeferredLoadStoreHolder> entry : stores.entrySet())
            {
                final DeferredLoadStoreHolder holder = entry.getValue();

                // Past days still loading are put aside and handled after the READY ones, so one
                // slow day does not hold up the rest.
                if (holder.getDate().isBefore(activeStoreDate)
                    && !oldStoreParams.isInOldStore(holder.getDate())
                    && holder.getState() == StoreState.LOADING)
                {
                    skipped.add(entry);
                }

                if (holder.getDate().isBefore(activeStoreDate)
                    && !oldStoreParams.isInOldStore(holder.getDate())
                    && holder.getState() == StoreState.READY)
                {
                    shrinkStore(holder, filter);
                }
            }

            // Deferred days are checked again: a day that became READY is shrunk directly, and one
            // still LOADING is awaited.
            for (final Map.Entry<LocalDate, DeferredLoadStoreHolder> entry : skipped)
            {
                if (entry.getValue().getState() == StoreState.READY)
                {
                    shrinkStore(entry.getValue(), filter);
                }
                else if (entry.getValue().getState() == StoreState.LOADING)
                {
                    if (entry.getValue().await())
                    {
                        shrinkStore(entry.getValue(), filter);
                    }
                    else
                    {
                        // A day that does not finish loading is logged and left unshrunk. The
                        // remaining days are still processed.
                        if (LOGGER.isInfoEnabled())
                        {
                            LOGGER.info(IMessageList.Messages.eventLogIsNotInit());
                        }
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            // Any failure raised while the thread is interrupted is reported as
            // G5InterruptedException, so callers see an interruption instead of a secondary error.
            // Other failures are rethrown unchanged.
            if (Thread.currentThread().isInterrupted())
            {
                throw new G5InterruptedException();
            }
            throw ex;
        }
    }

    /**
     * Удаление сторов, дата которых раньше заданной.
     *
     * @param safePointDate Точка начала активного периода. События регистрируемые в этот момент или позднее не
     *                      обрабатываются.
     */
    synchronized void trim(final LocalDate safePointDate)
    {
        try
        {
            if (!awaitLoadFinished())
            {
                throw new EventLogInitializeException(IMessageList.Messages.eventLogIsNotInit());
            }

            for (final Map.Entry<LocalDate, DeferredLoadStoreHolder> dateStore : stores.entrySet())
            {
                final LocalDate date = dateStore.getKey();
                final DeferredLoadStoreHolder holder = dateStore.getValue();

                // The legacy store under LocalDate.MIN is never trimmed, even though it sorts
                // before every real day.
                if (LocalDate.MIN.equals(date))
                {
                    // не трогаем старый стор
                    continue;
                }

                // safePointDate itself and later days are kept. Only days strictly before it are
                // removed.
                if (!date.isBefore(safePointDate))
                {
                    continue;
                }

                // Days in other states are skipped, not waited on, so a day still loading when
                // trim runs stays on disk.
                if (holder.getState() == StoreState.READY)
                {
                    removeReadyStore(holder);
                }
            }
        }
        catch (final Exception ex)
        {
            // Interruptions are reported the same way as in shrink.
            if (Thread.currentThread().isInterrupted())
            {
                throw new G5InterruptedException();
            }
            throw ex;
        }
    }

    /**
     * Перепаковка стора.
     * <p>
     * Если событий, удовлетворяющих условию, нет, стор удаляется целиком. Иначе эти события копируются во временный
     * стор, который затем занимает место основного.
     *
     * @param holder Holder стора.
     * @param filter Фильтр данных.
     */
    @GuardedBy("this")
    private void shrinkStore(final DeferredLoadStoreHolder holder, final INoSqlExpression filter)
    {
        // Stays false when no event matches the filter, which leads to removing the whole day's
        // store below.
        boolean success = false;

        // The filtered iterator feeds the transfer. try-with-resources closes it before the store
        // is closed or replaced below.
        try (INoSqlDocumentIterator actualIterator = executeQuery(holder.getStore(), filter, SHRINK_ORDER_OPTIONS, 0, -1))
        {
            if (actualIterator.hasNext())
            {
                // This second, unfiltered query is used only for its size, to compare against the
                // number of matching events.
                try (INoSqlDocumentIterator storeIterator = executeQuery(holder.getStore(), null, SHRINK_ORDER_OPTIONS, 0, 0))
                {
                    // If every event matches, copying would rebuild the same contents, so the day
                    // is left as it is.
                    if (storeIterator.size() == actualIterator.size())
                    {
                        // если все события переносятся, выходим
                        LOGGER.debug("EventLog partition '{}' has been already shrunk.", holder.getName());
                        return;
                    }
                }

                // Matching events are copied into a new store that ends in the result directory. A
                // false return leaves the original store untouched.
                final boolean actualEventsTransfered = transferActualEvents(holder.getDate(), actualIterator);
                if (actualEventsTransfered)
                {
                    success = true;
                }
                else
                {
                    LOGGER.info("EventLog partition '{}' cannot be processed.", holder.getName());
                    return;
                }
            }
        }

        // Reached after both iterators are closed, so the store is not closed while its query
        // iterators are still open.
        if (!success)
        {
            // событий для переноса нет, удаляем стор целиком
            removeReadyStore(holder);
        }
        else
        {
            replaceShrinkedStore(holder);
        }
    }

    /**
     * Замена обрабатываемого стора, результатом работы {@link #shrinkStore(DeferredLoadStoreHolder, INoSqlExpression)}.
     *
     * @param holder Holder стора.
     */
    private void replaceShrinkedStore(final DeferredLoadStoreHolder holder)
    {
        // Three directories per day: the live store, the shrink result and a backup. The swap goes
        // live to backup, then result to live.
        final File resDir = StoreNames.resDir(root, holder.getDate());
        final File storeDir = StoreNames.storeDir(root, holder.getDate());
        final File bakDir = StoreNames.bakDir(root, holder.getDate());

        // If the live directory has disappeared there is nothing to swap, and the result directory
        // is left unused.
        if (!storeDir.exists())
        {
            return;
        }

        // A leftover backup must be deleted first, because the live directory is renamed onto that
        // path.
        if (bakDir.exists())
        {
            if (!FileUtils.deleteDir(bakDir))
            {
                LOGGER.debug("Backup directory {} already exists and cannot be removed", bakDir);
                return;
            }
        }
        // Under the holder's lock the day is marked REMOVED before closing, so executeOnDayStore
        // stops using it. If close fails, the day goes back to READY and the error is passed on.
        holder.doSynchronized(() ->
        {
            holder.setRemoved();
            try
            {
                closeStoreSafely(holder.getStore());
            }
            catch (final EventLogException e1)
            {
                holder.setReady();
                throw e1;
            }
        });

        // If the live directory cannot be moved aside, the original store is reopened from the
        // same path and marked READY. A reload failure is ignored here, because the shrink error
        // is thrown anyway.
        if (!storeDir.renameTo(bakDir))
        {
            LOGGER.info("Cannot rename shrink store to backup.");
            try
            {
                loader.loadStoreHolder(holder.getDate(), holder);
                holder.setReady();
            }
            catch (final ExodusException e)
            {
                // ошибка повторной загрузки не мешает выбросить исключение ниже
            }
            throw new EventLogException(IMessageList.Messages.shrinkEventLogCannotBeCompleted());
        }

        // Normal path: the shrunk result takes the live directory name and is loaded in place of
        // the old store.
        if (resDir.renameTo(storeDir))
        {
            loadStoreAndRemoveBackup(holder, bakDir);
        }
        else
        {
            LOGGER.info("Cannot rename processed store folder '{}'", storeDir.getName());

            // What is at the live path is deleted so that the backup can be moved back there.
            FileUtils.deleteDir(storeDir);

            // Rollback: the original data is restored from the backup and loaded again.
            if (bakDir.renameTo(storeDir))
            {
                // rename success
                loadStoreAndRemoveBackup(holder, bakDir);
            }
            else
            {
                // rename failed
                holder.setDamaged();
                // Neither the new nor the old data could be put back, so the day is marked damaged
                // with no open store. A damaged day then blocks executeQuery.
                holder.setStore(null);
                throw new EventLogException(IMessageList.Messages.shrinkEventLogCannotBeCompleted());
            }
        }
    }

    private void loadStoreAndRemoveBackup(final DeferredLoadStoreHolder holder, final File bakDir)
    {
        try
        {
            // Reloads the store from the day's live directory into the same holder, so the map
            // entry stays in place.
            loader.loadStoreHolder(holder.getDate(), holder);
            holder.setReady();
        }
        catch (final ExodusException e)
        {
            // The backup is still deleted in the finally block below, even when loading fails.
            throw new EventLogException(IMessageList.Messages.shrinkEventLogCannotBeCompleted(), e);
        }
        finally
        {
            // удаляем бекап в любом случае
            if (bakDir.exists())
            {
                // Failing to delete the backup is only logged. The next replace or shrink for that
                // day tries to delete it again.
                if (!FileUtils.deleteDir(bakDir))
                {
                    LOGGER.debug("Cannot delete old shrunk store folder '{}'", bakDir.getName());
                }
            }
        }
    }

    private boolean transferActualEvents(final LocalDate storeDate, final INoSqlDocumentIterator actualIterator)
    {
        // The result directory must not exist when the transfer starts, because the temp store is
        // renamed onto it.
        final File resDir = StoreNames.resDir(root, storeDate);

        // A leftover result directory makes this attempt return false whether or not it could be
        // deleted.
        if (resDir.exists())
        {
            if (!FileUtils.deleteDir(resDir))
            {
                LOGGER.debug("Cannot prepare temp store directory '{}' for shrink process.", resDir.getName());
                return false;
            }
            return false;
        }

        // Events are written into the day's tmp directory first. Only a complete copy is renamed
        // to the result path.
        final File tempDir = transferToTempStore(storeDate, actualIterator);
        if (tempDir == null)
        {
            LOGGER.debug("Cannot transfer events in temp directory '{}' for shrink process.", resDir.getName());
            return false;
        }

        // If the rename fails, the partial copy is deleted so the next shrink starts clean.
        if (!tempDir.renameTo(resDir))
        {
            LOGGER.debug("Cannot rename shrunk store ('{}' to '{}').", tempDir.getName(), resDir.getName());

            // удаляем темпы
            if (!FileUtils.deleteDir(tempDir))
            {
                LOGGER.debug("Cannot remove temp store '{}'.", tempDir.getName());
            }

            return false;
        }

        return true;
    }

    @Nullable
    private File transferToTempStore(final LocalDate storeDate,
        final INoSqlDocumentIterator actualIterator)
    {
        // A leftover tmp directory from an earlier run, or from removeReadyStore, is deleted
        // before a fresh one is made.
        final File tempDir = StoreNames.tmpDir(root, storeDate);
        if (tempDir.exists())
        {
            if (!FileUtils.deleteDir(tempDir))
            {
                LOGGER.debug("Cannot remove old temp store directory for shrink process: '{}'",
                    tempDir.getAbsolutePath());
                return null;
            }
        }

        if (!tempDir.mkdir())
        {
            LOGGER.debug("Cannot create temp store directory for shrink process: '{}'",
                tempDir.getAbsolutePath());
            return null;
        }

        // try-with-resources closes the temp store before tempDir is returned, so the caller can
        // rename the directory while nothing holds it open.
        try (XodusNoSqlStore tempStore = loader.createStore(tempDir))
        {
            // The loader's null result is treated as an interruption.
            if (tempStore == null)
            {
                throw new G5InterruptedException();
            }

            List<Map<String, Object>> portion = getTransferPortion(actualIterator);
            // Copies in pages to limit memory use. For example, 25,000 matching events are saved
            // as 10,000, 10,000 and 5,000, and the next empty page ends the loop.
            while (!portion.isEmpty())
            {
                tempStore.save(portion);
                portion = getTransferPortion(actualIterator);
            }

            return tempDir;
        }
    }

    private List<Map<String, Object>> getTransferPortion(final INoSqlDocumentIterator actualIterator)
    {
        // Reads at most SHRINK_TRANSFER_PAGE_SIZE documents. An empty list means the iterator is
        // exhausted.
        final List<Map<String, Object>> portion = new ArrayList<>(SHRINK_TRANSFER_PAGE_SIZE);
        while (actualIterator.hasNext() && portion.size() < SHRINK_TRANSFER_PAGE_SIZE)
        {
            final INoSqlDocument eventData = actualIterator.next();
            // All properties of each document are copied into the page saved to the temp store.
            portion.add(eventData.getAllProperties());
        }
        return portion;
    }

    private void closeStoreSafely(final XodusNoSqlStore store)
    {
        // повторяем попытки закрытия стора, пока он не закроется или не истечет таймаут
        final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new CloseStoreThreadFactory());
        final SettableFuture<Boolean> success = SettableFuture.create();
        // Retries every CLOSE_PART_PERIOD seconds, starting at once. An ExodusException means the
        // store is still busy and the close is tried again. Any other exception ends the wait with
        // false.
        service.scheduleWithFixedDelay(
            () ->
            {
                try
                {
                    store.close();
                    success.set(true);
                }
                catch (final ExodusException ex)
                {
                    LOGGER.debug("Failed attempt to close xodus store.");
                }
                catch (final Exception ex)
                {
                    LOGGER.info("Unable to close xodus store.", ex);
                    success.set(false);
                }
            },
            0, CLOSE_PART_PERIOD, TimeUnit.SECONDS
        );

        try
        {
            // Waits up to CLOSE_PART_TIMEOUT minutes, so at 1-second retries a store gets at most
            // about 900 attempts.
            final boolean result = success.get(CLOSE_PART_TIMEOUT, TimeUnit.MINUTES);
            if (!result)
            {
                // false means a close attempt failed with a non-Xodus error.
                throw new EventLogException(IMessageList.Messages.unableToCloseEventLogPart());
            }
        }
        catch (final ExecutionException | TimeoutException ex)
        {
            LOGGER.info("Unable to process close store result.", ex);
            // The timeout or an execution failure becomes an EventLogException, so the holder
            // callers can restore the READY state.
            throw new EventLogException(IMessageList.Messages.unableToCloseEventLogPart());
        }
        catch (final InterruptedException ex)
        {
            // The interrupt flag is restored before the interruption is reported.
            Thread.currentThread().interrupt();
            throw new G5InterruptedException(ex);
        }
        finally
        {
            // Stops any retry still pending or running once the result is known or the wait has
            // ended.
            service.shutdownNow();
        }
    }

    private void removeReadyStore(final DeferredLoadStoreHolder holder)
    {
        // Runs under the holder's lock and checks the state again, so two removals of the same
        // day, or a removal racing a state change, close and delete it at most once.
        holder.doSynchronized(() ->
        {
            if (holder.getState() != StoreState.READY)
            {
                return;
            }

            // Set to REMOVED before closing so that queries skip this day. If close fails, the day
            // becomes READY again and the store stays open.
            holder.setRemoved();
            try
            {
                closeStoreSafely(holder.getStore());
            }
            catch (final EventLogException e)
            {
                holder.setReady();
                throw e;
            }

            // The store reference is cleared after a successful close, so close() does not try to
            // close it again.
            holder.setStore(null);

            final File storeDir = StoreNames.storeDir(root, holder.getDate());
            if (!FileUtils.deleteDir(storeDir))
            {
                LOGGER.debug("Store @{} cannot remove obsolete store directory '{}'",
                    hashCode(), storeDir.getAbsolutePath());

                final File tmpDir = StoreNames.tmpDir(root, holder.getDate());
                // If the directory cannot be deleted, it is moved to the day's tmp path, which
                // transferToTempStore deletes before its next use.
                if (storeDir.renameTo(tmpDir))
                {
                    LOGGER.debug("Store @{} renamed to temporary '{}'", hashCode(), tmpDir.getAbsolutePath());
                }
            }
            else
            {
                LOGGER.debug("Store @{} trim '{}'", hashCode(), storeDir.getAbsolutePath());
            }
        });
    }

    @Override
    public synchronized void close()
    {
        LOGGER.debug("Store @{} is closing {}", this.hashCode(), root.getAbsolutePath());
        // Set before loader.stop(), so listeners added from here on are ignored.
        isClosed.set(true);
        loader.stop();
        // Every store that is still open is closed. Errors are logged and swallowed so that one
        // failing store does not leave the others open.
        for (final Map.Entry<LocalDate, DeferredLoadStoreHolder> entry : stores.entrySet())
        {
            if (entry.getValue().getStore() != null)
            {
                try
                {
                    LOGGER.debug("Store @{} closing store {}", this.hashCode(), entry.getValue());
                    entry.getValue().getStore().close();
                }
                catch (final Exception e)
                {
                    LOGGER.debug("closing error ", e);
                }
            }
        }
    }


    @Override
    public NoSqlStoreType getType()
    {
        return NoSqlStoreType.XODUS;
    }

    @Override
    public String toString()
    {
        return "XodusEventLogStore{" +
            "baseStorePath='" + root.getAbsolutePath() + '\'' +
            '}';
    }

    /**
     * Returns the live map itself, so callers see and change the same map this class uses.
     */
    ConcurrentSkipListMap<LocalDate, DeferredLoadStoreHolder> stores()
    {
        return stores;
    }

    File storeRoot()
    {
        return root;
    }

    static XodusNoSqlStore createSchemaStore(File storeDir)
    {
        // The schema store lives in a subdirectory named StoreNames.DEFAULT_SCHEMA_NAME under the
        // given directory.
        final File schemaStore = new File(storeDir.getAbsolutePath(), StoreNames.DEFAULT_SCHEMA_NAME);
        final EnvironmentConfig schemaConfig = StoreLoader.createEnvConfig();
        final XodusNoSqlStore schema = StoreLoader.createStore(schemaStore, StoreNames.DEFAULT_SCHEMA_NAME, schemaConfig);

        if (schema == null)
        {
            // A null from store creation is reported as an interruption, as in
            // transferToTempStore.
            throw new G5InterruptedException();
        }
        return schema;
    }

    /**
     * Thread factory для создания потоков для закрытия стора.
     */
    private static class CloseStoreThreadFactory
        implements ThreadFactory
    {
        /**
         * Threads are named with this prefix plus a counter that starts at 1 for each factory
         * instance.
         */
        private static final String LABEL = "Eventlog-CloseStore-";

        private final AtomicInteger counter = new AtomicInteger(0);

        @Override
        public Thread newThread(@Nonnull final Runnable r)
        {
            final Thread thread = new Thread(r, LABEL + counter.incrementAndGet());
            // Daemon threads, so a pending close retry cannot keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Итератор для пустого стора.
     */
    private static class EmptyStoreIterator
        implements INoSqlDocumentIterator
    {
        /**
         * One stateless shared instance. close does nothing, so it can be returned to and closed
         * by any number of callers.
         */
        static final EmptyStoreIterator INSTANCE = new EmptyStoreIterator();

        @Override
        public long size()
        {
            return 0;
        }

        @Override
        public void close()
        {
        }

        @Override
        public boolean hasNext()
        {
            return false;
        }

        @Override
        public INoSqlDocument next()
        {
            // Always empty, so next() fails as the Iterator contract requires when hasNext() is
            // false.
            throw new NoSuchElementException();
        }
    }
}
