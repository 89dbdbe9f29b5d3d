/*
 * Opens a day-partitioned Xodus event log and tracks when it is ready for writing and for
 * searching. startLoad first opens the legacy store, if one exists, and then opens today's active
 * store on the calling pool thread. It then registers a LOADING holder in the owner's stores map
 * for every other dated directory and loads each one on the pool. A counter of pending tasks,
 * together with two latches, records when the start finishes and when all loading finishes; the
 * last task to finish schedules a periodic job that creates the next day's store ahead of time.
 * Before a dated directory is opened, leftovers of an interrupted shrink (res, bak and tmp
 * folders) are reconciled. getOrCreateStoreForDate blocks until loadAsync's start has registered
 * every holder, and stop() cancels the tracked futures and forces environments to close.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.xodus.XodusNoSqlStore;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.eventlog.clientapi.EventLogInitializeException;
import com.e1c.g5rt.eventlog.common.ValuesConverter;
import com.e1c.g5rt.eventlog.embedded.xodus.IFailedLoadNotificator;
import com.e1c.g5rt.eventlog.embedded.xodus.IMessageList;
import com.e1c.g5rt.eventlog.embedded.xodus.IStoreEventsListener;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.utils.common.io.FileUtils;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.env.EnvironmentConfig;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Класс для загрузки хранилища.
 */
final class StoreLoader {
	
	/**
	 * Таймаут ожидания завершения инициализации в минутах.
	 */
	private static final int LOAD_COMPLETE_CHECK_TIMEOUT_MINUTES = 120;
	/**
	 * Repeat period, in hours, of the next-day creation job. Because the first run is aimed near
	 * midnight, later runs fall roughly at midnight and noon.
	 */
	private static final long NEXT_PART_CREATION_PERIOD = 12L;

	/**
	 * Used both as the small Xodus get-cache settings and as the fallback for exodus.memoryUsage.
	 * createEnvConfig multiplies it by 1024, so the default memory usage is 10240.
	 */
	private static final Integer MEMORY_USAGE_SETTING_STRICT = 10;
	
	/**
	 * Logs under XodusLogger.LOGGER_NAME rather than under this class's name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(XodusLogger.LOGGER_NAME);

	// Небольшой размер файла лога Xodus
	private static final long LOG_FILE_SIZE = 32L * 1024L;
	
	/**
	 * Параметры окружения Xodus.
	 */	
	public static final EnvironmentConfig ENV_CFG = new EnvironmentConfig()
			.setGcUseExclusiveTransaction(false)
			.setLogDurableWrite(false)
			.setEnvStoreGetCacheSize(MEMORY_USAGE_SETTING_STRICT)
			.setEnvStoreGetCacheMaxValueSize(MEMORY_USAGE_SETTING_STRICT)
			.setLogCachePageSize(16 * 1024)
			.setLogCacheShared(false)
			.setEnvStoreGetCacheMinTreeSize(MEMORY_USAGE_SETTING_STRICT)
			.setGcMinUtilization(90)
			.setLogCacheUseSoftReferences(true)
			.setLogFileSize(LOG_FILE_SIZE);
	
			
	/**
	 * Сигнал того, что начальная инициализация завершена.
	 */
	private final CountDownLatch loaderInitializedLatch = new CountDownLatch(1);

	/**
	 * Сигнал завершения всех задач загрузки.
	 */
	private final CountDownLatch loadFinishedLatch = new CountDownLatch(1);
	/**
	 * Built per loader by createEnvConfig. stop() turns on forced close on this same object, which
	 * every store opened by this loader shares.
	 */
	private final EnvironmentConfig environmentConfig;

	/**
	 * Listeners waiting for the active store to become writable. Guarded by its own monitor, which
	 * markActiveStoreLoaded also takes.
	 */
	private final Set<IStoreEventsListener> listeners = new HashSet<>();

	/**
	 * Счетчик незавершенных задач загрузки.
	 */
	private final AtomicInteger initTaskCounter = new AtomicInteger();

	/**
	 * Набор асинхронно выполняемых задач. Их работу можно прервать.
	 */
	private final Set<Future<?>> initFutures = ConcurrentHashMap.newKeySet();

	/**
	 * Флаг того, что активное хранилище загружено и доступно для записи.
	 */	
	private final AtomicBoolean isActiveStoreLoaded = new AtomicBoolean(false);

	/**
	 * Runs the start task, the per-day load tasks and the periodic next-day creation job.
	 */
	private final ScheduledExecutorService xodusInitPool;
	
	/**
	 * Supplies the store root directory and the shared date-to-holder map that this loader fills.
	 */
	private final XodusEventLogStore owner;

	/**
	 * Флаг того, что хранилище надо остановить.
	 */
	private final AtomicBoolean isStopped = new AtomicBoolean(false);

	/**
	 * Mutated in place: calcOldStoreParams copies the old store's last event date into it.
	 */
	private final OldStoreParams oldStoreParams;
	/**
	 * Told when the active store, or today's store created on demand, cannot be opened. Its own
	 * failures are swallowed.
	 */
	private final IFailedLoadNotificator notificator;
	/**
	 * Source of "now", both for the active date and for the delay until next midnight.
	 */
	private final ITimeService timeService;

	// used for sync to be sure next day creation was stopped
	private final Object nextDayCreationFutureSync = new Object();

	/**
	 * Written under nextDayCreationFutureSync by scheduleCreateNextActiveStore and cancelled by
	 * stop() under the same lock.
	 */
	private ScheduledFuture<?> nextDayCreationFuture;

	/**
	 * Background task for one non-active date whose holder startLoad has already registered as
	 * LOADING. It reconciles shrink folders, opens the store, loads schema properties and marks
	 * the holder ready.
	 */
	private final class DailyStoreLoader implements Runnable {
		LocalDate storeDate;
		DeferredLoadStoreHolder holder;
		ISchemaLoader schemaLoader;
		public DailyStoreLoader(LocalDate storeDate, DeferredLoadStoreHolder holder, ISchemaLoader schemaLoader) {
			this.storeDate = storeDate;
			this.holder = holder;
			this.schemaLoader = schemaLoader;
		}
		public void run() {
			// Neither the shrink result nor the backup could be moved into the regular place, so
			// the holder is marked damaged without any attempt to open the store.
			if (!replaceShrinkProcessedStoreFolder(storeDate)) {
				this.holder.setDamaged();
				return;
			}
			// loadStoreHolder has already logged the failure and marked the holder damaged.
			// Returning here keeps the exception from reaching submitLoadTask's catch, which would
			// log it again.
			try  {
				loadStoreHolder(storeDate, this.holder);
			}
			catch (ExodusException e) {
				return;
			}
			// An interrupted open leaves the holder INTERRUPTED. After stop() the schema is not
			// read, so the holder stays in its loaded-but-not-ready state.
			if (this.holder.getState() != StoreState.INTERRUPTED) {
				if (isStopped.get()) {
					return;
				}
				schemaLoader.loadStoreProperties(this.holder.getStore());
				this.holder.setReady();
			}
		}
	}
	
	/**
	 * The environment config is built here, so the exodus.memoryUsage property is read once for
	 * each loader.
	 */
	StoreLoader(final ScheduledExecutorService xodusInitPool,
				final XodusEventLogStore owner, 
				final OldStoreParams oldStoreParams, 
				final IFailedLoadNotificator notificator, 
				final ITimeService timeService) {
		this.environmentConfig = createEnvConfig();
		this.xodusInitPool = xodusInitPool;
		this.owner = owner;
		this.oldStoreParams = oldStoreParams;
		this.notificator = notificator;
		this.timeService = timeService;
	}

	/**
	 * The new config reads every setting by key from ENV_CFG's settings map, stringified, and gets
	 * null for keys ENV_CFG never set. Only memory usage is then overridden. For example,
	 * -Dexodus.memoryUsage=64 gives setMemoryUsage(65536).
	 */
	static EnvironmentConfig createEnvConfig() {		
 	    EnvironmentConfig environmentConfig = new EnvironmentConfig(s -> {
			final Object value = ENV_CFG.getSettings().get(s);
			return (value == null ? null : value.toString());
		});
		
		final Integer memoryUsage = getMemoryUsageOption();
		environmentConfig.setMemoryUsage(memoryUsage * 1024L);
		
		return environmentConfig;
	}

	/**
	 * Returns the system property only when it is a positive integer. A missing value, an
	 * unparsable value (Integer.getInteger yields null), zero or a negative number falls back to
	 * 10.
	 */
	private static Integer getMemoryUsageOption() {
		try {
			final Integer memoryUsage = Integer.getInteger("exodus.memoryUsage");		
			if (memoryUsage != null && memoryUsage > 0) {
				return memoryUsage;
			}
		}
		// SecurityException при невозможности прочитать системное свойство
		catch (SecurityException  ex) {
			LOGGER.info("Cannot read eventlog environment memoryUsage option.", ex);
		}
		
		return MEMORY_USAGE_SETTING_STRICT;
	}
	

	/**
	 * With a null holder, a new LOADING holder is created and put into the stores map before the
	 * directory is opened, so concurrent readers find it and wait. A given holder (from
	 * DailyStoreLoader or a REMOVED reload) is reused and not re-registered. The result carries
	 * the opened store, or is INTERRUPTED when createStore returned null. On an Xodus error it is
	 * marked damaged and the error is rethrown. Callers set READY themselves.
	 */
	DeferredLoadStoreHolder loadStoreHolder(final LocalDate date, final @Nullable DeferredLoadStoreHolder holder) {
		final String storeDirName = StoreNames.storeDirName(date);
		final DeferredLoadStoreHolder reallyHolder = holder == null ?
				DeferredLoadStoreHolder.loadingStore(date) : holder;
		if (holder == null) {
			owner.stores().put(date, reallyHolder);
		}
		File storeFile = new File(owner.storeRoot(), storeDirName);
		try {
			final XodusNoSqlStore store = createStore(storeFile);
			if (store == null) {
				reallyHolder.setInterrupted();
			}
			else {
				reallyHolder.setStore(store);
			}
			return reallyHolder;
		}
		catch (ExodusException e) {
			LOGGER.warn("Store @{}-[{}] damaged: {}", owner.hashCode(), date, e.getMessage());
			reallyHolder.setDamaged();
			throw e;
		}
	}
	
	/**
	 * Открывает существующее хранилище/создает новое по директории. 
	 * Если инициализация прервется, то вернет null.
	 * 
	 * @param storeDir - директория хранилища
	 * @return Открытое хранилище
	 */
	@Nullable XodusNoSqlStore createStore(File storeDir) {
		// Uses the instance name from StoreNames and this loader's shared environment config.
		return createStore(storeDir, StoreNames.INSTANCE_NAME, environmentConfig);
	}

	/**
	 * The stop check and the submit share the initFutures lock with stop(), so a start submitted
	 * after stop began is refused. Keeping the future lets stop() cancel it.
	 */
	void loadAsync(final ISchemaLoader schemaLoader) {
		synchronized (initFutures) {
			if (isStopped.get()) {
				return;
			}
			initFutures.add(xodusInitPool.submit(() -> {
				startLoad(schemaLoader);
			}));
		}
	}

	/**
	 * Загружает активное хранилище и запускает асинхронную загрузку хранилищ остальных дней.
	 * @param schemaLoader загрузчик схемы
	 */
	private void startLoad(final ISchemaLoader schemaLoader) {
		// stop() may run before the pool picks this task up.
		if (isStopped.get()) {
			return;
		}
		LOGGER.debug("Store @{} is loading from {}", owner.hashCode(), owner.storeRoot().getAbsolutePath());
		
		// The start task counts itself as a pending task. The counter therefore cannot reach zero
		// while per-day tasks are still being submitted. With two other dates: 1, then 3 after
		// submitting; whichever of the three finishes last triggers readiness.
		initTaskCounter.incrementAndGet();

		final LocalDate activeStoreDate = getActiveStoreDate(timeService);
		try {
			loadActiveStore(activeStoreDate, schemaLoader);
		}
		catch (EventLogInitializeException ex) {
			// The other days are not loaded, but nobody is left waiting for the load to end.
			loaderInitializedLatch.countDown();
			// Balances this task's own increment, so a failed active store does not leave
			// awaitLoadFinished blocked.
			endInitTask(schemaLoader, "init");
			throw ex;
		}
					
		// Keeps only entries whose names parse as a store date.
		final String[] subDirs = owner.storeRoot().list((dir, name) -> dir.isDirectory() && 
				StoreNames.dateFromName(name) != null);
		if (subDirs != null) {
			// The set drops duplicates when several names map to the same date. The active date is
			// left out because loadActiveStore already handled it.
			final Set<LocalDate> dates = new HashSet<>();
			for (String s : subDirs) {
				LocalDate storeDate = StoreNames.dateFromName(s);
				if (storeDate != null && !activeStoreDate.equals(storeDate)) {
					dates.add(storeDate);
				}
			}
						
			for (LocalDate storeDate : dates) {		
				// After stop, the remaining dates are skipped, not loaded.
				if (isStopped.get()) {
					continue;
				}			
				final DeferredLoadStoreHolder holder = DeferredLoadStoreHolder.loadingStore(storeDate);
				// Registering before submitting lets readers and awaitLoadFinished find the date
				// in LOADING state straight away.
				owner.stores().put(storeDate, holder);				
				final DailyStoreLoader oneDayLoader = new DailyStoreLoader(storeDate, holder, schemaLoader);
				submitLoadTask(schemaLoader, oneDayLoader, "loading " + storeDate);
			}
		}
		// Released only after every holder is in the map, so getOrCreateStoreForDate cannot create
		// a second holder for a date still queued for loading.
		loaderInitializedLatch.countDown();
		endInitTask(schemaLoader, "init");
	}

	/**
	 * Increments the pending counter under the initFutures lock. The wrapper calls endInitTask in
	 * finally, so every submitted task decrements exactly once, whether it ran, was skipped after
	 * stop, or failed.
	 */
	private void submitLoadTask(final ISchemaLoader schemaLoader, final Runnable task, final String name) {
		synchronized (initFutures) {
			if (isStopped.get()) {
				return;
			}
			final int counter = initTaskCounter.incrementAndGet();
			LOGGER.debug("Store @{} is submitting {} async load task: {}", owner.hashCode(), counter, name);
			Future<?> future = xodusInitPool.submit(() -> {
				try {
					if (!isStopped.get()) {
						LOGGER.debug("Store @{} is starting async load task: {}", owner.hashCode(), name);
						task.run();
					}
				}
				// Ошибка загрузки одной задачи не прерывает загрузку остальных
				catch (Exception ex) {
					// Exceptions are logged and not rethrown, so one bad day does not stop the
					// others.
					LOGGER.warn("Failed to init eventlog store.", ex);
				}
				finally {
					endInitTask(schemaLoader, name);
				}
			});
			initFutures.add(future);
		}
	}

	/**
	 * Only the call that brings the counter to zero marks the schema ready, releases
	 * loadFinishedLatch and schedules next-day creation. Every earlier call only logs.
	 */
	private void endInitTask(final ISchemaLoader schemaLoader, final String name) {
		if (initTaskCounter.decrementAndGet() > 0) {
			LOGGER.debug("Store @{} finish async load task {}", owner.hashCode(), name);
			return;
		}
		schemaLoader.markAsReady();
		loadFinishedLatch.countDown();
		LOGGER.debug("Store @{} finish async load task {} and now ready to search", owner.hashCode(), name);		
		scheduleCreateNextActiveStore();
	}
	
	/**
	 * Reconciles four folders for one date: regular store, shrink result (res), backup of regular
	 * (bak) and temporary (tmp). It returns false only when the regular folder is missing and
	 * neither res nor bak can be renamed into its place. Every other outcome leaves a regular
	 * folder to open, though some leftover folders may remain.
	 */
	private boolean replaceShrinkProcessedStoreFolder(final LocalDate date) {
		File resDir = StoreNames.resDir(owner.storeRoot(), date);
		File storeDir = StoreNames.storeDir(owner.storeRoot(), date);
		File bakDir = StoreNames.bakDir(owner.storeRoot(), date);
		File tmpDir = StoreNames.tmpDir(owner.storeRoot(), date);		
		
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Store @{}-[{}] is processing directories: storeDir.exists={},resDir.exists={},bakDir.exists={}",
					owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
		}

		// A tmp folder is never used for loading. Failing to delete it is only logged.
		if (tmpDir.exists() && tmpDir.isDirectory()) {
			LOGGER.trace("Store @{}-[{}] is processing tmp", owner.hashCode(), date);
			if (!FileUtils.deleteDir(tmpDir)) {
				LOGGER.debug("Store @{}-[{}] cannot delete obsolete temp store directory '{}'",
						owner.hashCode(), date, tmpDir.getAbsolutePath());
			}
		}

		// All three folders present: bak is deleted first. On success control falls through to the
		// store-plus-res case below, which swaps in the shrink result.
		if (storeDir.exists() && resDir.exists() && bakDir.exists()) {
			if (!FileUtils.deleteDir(bakDir)) {
				LOGGER.debug("Store @{}-[{}] will use regular data because cannot delete bak directory '{}'",
						owner.hashCode(), date, bakDir.getAbsolutePath());
				return true;
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Store @{}-[{}] bak deleted: storeDir.exists={},resDir.exists={},bakDir.exists={}",
						owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
			}
		}

		// A swap was interrupted after the regular data moved to bak. The shrink result is
		// preferred, and bak is the fallback if res cannot take the regular name.
		if (bakDir.exists() && resDir.exists() && !storeDir.exists()) {
			if (!resDir.renameTo(storeDir)) {
				LOGGER.debug("Store @{}-[{}] cannot rename shrink result to regular '{}'",
						owner.hashCode(), date, resDir.getAbsolutePath());
				if (!bakDir.renameTo(storeDir)) {
					LOGGER.warn("Store @{}-[{}] mark damaged because cannot restore regular data from bak '{}'",
							owner.hashCode(), date, bakDir.getAbsolutePath());
					return false;
				}
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Store @{}-[{}] bak renamed to store: storeDir.exists={},resDir.exists={},bakDir.exists={}",
							owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
				}
			}
			else {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Store @{}-[{}] res renamed to store: storeDir.exists={},resDir.exists={},bakDir.exists={}",
							owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
				}
				
				if (!FileUtils.deleteDir(bakDir)) {
					LOGGER.debug("Store @{}-[{}] will use shrink result but leave garbage '{}'",
							owner.hashCode(), date, bakDir.getAbsolutePath());
					return true;
				}
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Store @{}-[{}] bak deleted: storeDir.exists={},resDir.exists={},bakDir.exists={}",
							owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
				}
			}
			
			LOGGER.debug("Store @{}-[{}] will use shrink result", owner.hashCode(), date);
			return true;
		}

		// Only a backup beside the regular data: the regular data is kept and the backup is
		// deleted if possible.
		if (storeDir.exists() && !resDir.exists() && bakDir.exists()) {
			if (!FileUtils.deleteDir(bakDir)) {
				LOGGER.debug("Store @{}-[{}] will use regular data but leave garbage '{}'",
						owner.hashCode(), date, bakDir.getAbsolutePath());
			}
			else {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Store @{}-[{}] bak deleted: storeDir.exists={},resDir.exists={},bakDir.exists={}",
							owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
				}				
			}
			LOGGER.debug("Store @{}-[{}] will use regular data", owner.hashCode(), date);
			return true;
		}

		// A shrink result beside regular data with no backup yet. The regular folder becomes bak
		// before res takes its name, so at each step either bak or the regular folder holds usable
		// data.
		if (storeDir.exists() && resDir.exists() && !bakDir.exists()) {
			if (!storeDir.renameTo(bakDir)) {
				LOGGER.debug("Store @{}-[{}] will use regular data because cannot make bak '{}'",
						owner.hashCode(), date, storeDir.getAbsolutePath());
				return true;
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Store @{}-[{}] store renamed to bak: storeDir.exists={},resDir.exists={},bakDir.exists={}",
						owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
			}			
			
			if (!resDir.renameTo(storeDir)) {
				LOGGER.debug("Store @{}-[{}] cannot rename shrink result to regular '{}'",
						owner.hashCode(), date, resDir.getAbsolutePath());
				// The regular data is put back from bak, and the shrink result is left on disk.
				if (!bakDir.renameTo(storeDir)) {
					LOGGER.warn("Store @{}-[{}] mark damaged because cannot restore regular data from bak '{}'",
							owner.hashCode(), date, bakDir.getAbsolutePath());
					return false;
				}
				LOGGER.debug("Store @{}-[{}] will use regular data but leave shrink result '{}'",
						owner.hashCode(), date, resDir.getAbsolutePath());
				return true;
			}
			
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Store @{}-[{}] res renamed to store: storeDir.exists={},resDir.exists={},bakDir.exists={}",
						owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
			}			
			
			if (!FileUtils.deleteDir(bakDir)) {
				LOGGER.debug("Store @{}-[{}] will use shrink result but garbage '{}'",
						owner.hashCode(), date, bakDir.getAbsolutePath());
				return true;
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Store @{}-[{}] bak deleted: storeDir.exists={},resDir.exists={},bakDir.exists={}",
						owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
			}
			
			return true;
		}
		
		// Covers a regular folder alone, or no folder at all, in which case the store is created
		// fresh when opened.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Store @{}-[{}] will use regular data: storeDir.exists={},resDir.exists={},bakDir.exists={}",
					owner.hashCode(), date, storeDir.exists(), resDir.exists(), bakDir.exists());
		}
		else {
			LOGGER.debug("Store @{}-[{}] will use regular data", owner.hashCode(), date);
		}
		
		return true;
	}

	/**
	 * Opens the legacy store first. A null result means that open was interrupted, and the method
	 * returns without marking the active store loaded. If the active date falls inside the old
	 * store's range, no dated store is opened and the store is marked writable at once. Otherwise
	 * the dated store is opened on this thread and its schema is loaded in a separate task, so
	 * writers are released before that task finishes. Any failure notifies and is rethrown as
	 * EventLogInitializeException, which startLoad handles.
	 */
	private void loadActiveStore(final LocalDate activeStoreDate, final ISchemaLoader schemaLoader) {
		LOGGER.debug("Store @{} is loading active store {}", owner.hashCode(), owner.storeRoot().getAbsolutePath());
		
		OldStoreParams params = loadOldStore(schemaLoader);
		if (params == null) {
			return;
		}
		if (!params.isInOldStore(activeStoreDate)) {
			if (!replaceShrinkProcessedStoreFolder(activeStoreDate)) {
				// A damaged holder is registered so readers see the date's state. Listeners are
				// not notified on this path.
				final DeferredLoadStoreHolder holder = DeferredLoadStoreHolder.damagedStore(activeStoreDate);
				owner.stores().put(activeStoreDate, holder);
				return;
			}
			
			try {
				final DeferredLoadStoreHolder holder = loadStoreHolder(activeStoreDate, null);
				// An interrupted open or a stop ends here without marking the store writable.
				if (holder.getState() == StoreState.INTERRUPTED || isStopped.get()) {
					return;
				}						
				submitLoadTask(schemaLoader, () -> {
					schemaLoader.loadStoreProperties(holder.getStore());
					holder.setReady();
				}, "loading active store scheme");
			}
			catch (Exception ex) {
				//Ошибку загрузки активного хранилища пробрасываем
				LOGGER.error("Failed to load active store for eventLog.", ex);
				notifyActiveStoreCreationFail();
				throw new EventLogInitializeException(ex);
			}
		}
		if (isStopped.get()) {
			return;
		}
		markActiveStoreLoaded();
	}

	/**
	 * After stop, the listener is called at once with true and is not kept. Otherwise the
	 * listeners lock, shared with markActiveStoreLoaded, means each listener is either called here
	 * or added before the flag is set and then called by that loop. None is missed.
	 */
	@GuardedBy("listeners")
	void addListener(final IStoreEventsListener listener) {
		if (isStopped.get()) {
			if (listener != null) {
				listener.notifyActiveStoreLoaded(true);
			}
			return;
		}
		synchronized (listeners) {
			if (isActiveStoreLoaded.get()) {
				LOGGER.trace("Calling WriteReadyListener listener @{} {}", owner.hashCode(), listener);
				listener.notifyActiveStoreLoaded(false);
			}
			else {
				LOGGER.trace("Adding WriteReadyListener listener @{}  {}", owner.hashCode(), listener);
				listeners.add(listener);
			}
		}
	}

	/**
	 * The flag check under the lock makes notification happen once. A throwing listener is ignored
	 * so the rest are still called.
	 */
	@GuardedBy("listeners")
	private void markActiveStoreLoaded() {
		synchronized(listeners) {
			if (!isActiveStoreLoaded.get()) {
				isActiveStoreLoaded.set(true);
				LOGGER.debug("Store @{} is ready to write active store", owner.hashCode());
				for (IStoreEventsListener listener : listeners) {
					try {
						listener.notifyActiveStoreLoaded(false);
					}
					catch(Exception ignore) {}
				}
			}
		}
	}

	/**
	 * Инициализация старого хранилища. Если хранилище проинициализировать не удалось (сбой), то ругнемся, но продолжаем.
	 * @param schemaLoader Не null
	 * @return параметры старого хранилища или null, если загрузка прервана
	 */
	@Nullable
	private OldStoreParams loadOldStore(final ISchemaLoader schemaLoader) {
		// These default params are returned whenever there is no old store, the old store is
		// loaded in the background, or loading fails.
		OldStoreParams params = new OldStoreParams();
		try {
			File oldStoreFile = new File(owner.storeRoot(), StoreNames.OLD_STORE_NAME);
			if (!oldStoreFile.exists()) {
				return params;
			}
			
			// Lists entries in the root whose names end with the database extension, a sign that
			// dated stores already exist.
			String[] subDirNames = owner.storeRoot().list(
				(d, name) -> d.isDirectory() && name.toLowerCase().endsWith(StoreNames.DB_FILE_EXT)
			);
			if ((subDirNames == null) || (subDirNames.length == 0)) {
				// With no dated stores yet, the old store, kept under LocalDate.MIN, is opened
				// now, because its last event date decides whether the active date is served by
				// it.
				final DeferredLoadStoreHolder holder = loadStoreHolder(LocalDate.MIN, null);
				if (holder.getState() == StoreState.INTERRUPTED) {
					return null;
				}
				
				params = calcOldStoreParams(holder.getStore());
				if (params.exists()) { 
					submitLoadTask(schemaLoader, () -> {
						schemaLoader.loadStoreProperties(holder.getStore());
						holder.setReady();
					}, "loading old store schema");
				}
				else {
					LOGGER.warn("Store @{} has empty old store", owner.hashCode());
					holder.setDamaged();
				}
			}
			else {
				// When dated stores exist, the old store is opened in the background, and the
				// caller gets the default params.
				submitLoadTask(schemaLoader, () -> {
					final DeferredLoadStoreHolder oldHolder = loadStoreHolder(LocalDate.MIN, null);
					if (oldHolder.getState() == StoreState.INTERRUPTED) {
						return;
					}
					
					OldStoreParams oldParams = calcOldStoreParams(oldHolder.getStore());
					
					if (oldParams.exists()) {
						 schemaLoader.loadStoreProperties(oldHolder.getStore());
						 oldHolder.setReady();
					}
					else {
						LOGGER.warn("Store @{} has empty old store", owner.hashCode());
						oldHolder.setDamaged();
					}
				}, "loading old store as other");
			}			
		} catch (Exception ex) {
			LOGGER.warn("Failed to load old store for eventLog.", ex);
		}
		return params;
	}

	/**
	 * When a last event date is found, it is copied into the shared oldStoreParams. Otherwise the
	 * store is closed, and the caller marks its holder damaged.
	 */
	private OldStoreParams calcOldStoreParams(final XodusNoSqlStore oldStore) {
		OldStoreParams params = new OldStoreParams();
		
		params.lastEventDate = queryLastEventDate(oldStore);
		if (params.exists()) {
			oldStoreParams.lastEventDate = params.lastEventDate;
		}
		else {
			oldStore.close();
		}
		return params;
	}

	/**
	 * Returns null only when the Xodus error was caused by ClosedByInterruptException, meaning the
	 * opening thread was interrupted during channel I/O, as cancel(true) in stop() can cause. Any
	 * other Xodus error propagates. The entity type name is the instance name with
	 * ENTITY_TYPE_NAME_PART appended.
	 */
	@Nullable
	static XodusNoSqlStore createStore(final File storeDir, final String instanceName, 
			final EnvironmentConfig environmentConfig) {
		LOGGER.trace("Creating store {} {}", instanceName, storeDir.getAbsolutePath());
		
		XodusNoSqlStore store = null;
		try {
			store = XodusNoSqlStore.create(storeDir, environmentConfig, instanceName,
					instanceName + XodusEventLogStore.ENTITY_TYPE_NAME_PART);
			LOGGER.trace("Created store {}", instanceName);
		}
		catch (ExodusException exodusException) {
			if (exodusException.getCause() instanceof ClosedByInterruptException) {
				return null;
			} else {
				throw exodusException;
			}
		}
		return store;
	}

	static LocalDate getActiveStoreDate(final ITimeService ts) {
		// The active date is derived from the time service's instant through the owner's
		// conversion.
		return XodusEventLogStore.instantToDate(ts.now());
	}

	@Nullable
	private static LocalDate queryLastEventDate(final XodusNoSqlStore store) {
		// A query ordered on _Date that reads only the first document it returns.
		final OrderOptions order = new OrderOptions("_Date", true, true, 0, 1);
		try (final INoSqlDocumentIterator iterator = store.executeQuery(null, order)) {
			// Returns null for an empty store, a document without _Date, or a value that does not
			// convert to an Instant. The iterator is closed by try-with-resources.
			if (!iterator.hasNext()) {
				return null;
			}
			final INoSqlDocument document = iterator.next();
			final Object documentVal = document.getProperty("_Date");
			if (documentVal == null) {
				LOGGER.warn("Cannot read event date property in the old eventLog event.");
				return null;
			}
			@Nullable final Object propertyVal = ValuesConverter.convertFromNoSql("_Date", documentVal);
			if (!(propertyVal instanceof Instant)) {
				LOGGER.warn("Cannot convert event date property in the old eventLog event.");
				return null;
			}
			return XodusEventLogStore.instantToDate((Instant)propertyVal);
		}
	}

	
	void stop() {
		// The flag is set first, so submits checking it under the initFutures lock refuse new work
		// once this method holds that lock.
		isStopped.set(true);
		synchronized (nextDayCreationFutureSync) {
			if (nextDayCreationFuture != null) {
				nextDayCreationFuture.cancel(true);	
			}
		}
		synchronized (initFutures) {
			// cancel returns false for futures that already completed. For those, get returns at
			// once or throws ExecutionException, which is ignored.
			final Set<Future<?>> stillWorking = new HashSet<>();
			for (final Future<?> task : initFutures) {
				final boolean isCanceled = task.cancel(true);
				if (!isCanceled) {
					stillWorking.add(task);
				}
			}
			for (final Future<?> task : stillWorking) {
				final boolean isCanceled = task.cancel(true);
				try {
					if (!isCanceled) {
						task.get();
					}
				}
				catch (InterruptedException ex) {
					// The interrupt status is restored for the caller.
					Thread.currentThread().interrupt();
				}
				catch (ExecutionException | CancellationException ex) {
					//ignore, goal achieved
				}
			}
		}
		// Forced close applies to every store that shares this loader's environment config.
		environmentConfig.setEnvCloseForcedly(true);
	}
	
	/**
	 * Ожидает срабатывания latch с таймаутом. При прерывании бросает G5InterruptedException.
	 * 
	 * @return true - latch сработал до истечения таймаута
	 */
	static boolean await(final CountDownLatch latch) {
		try {
			// Waits up to 120 minutes.
			return latch.await(LOAD_COMPLETE_CHECK_TIMEOUT_MINUTES, TimeUnit.MINUTES);
		} catch (final InterruptedException ex) {
			// Восстанавливаем флаг прерывания
			Thread.currentThread().interrupt();
			throw new G5InterruptedException(ex);
		}
	}
		
	/**
	 * Ожидает окончания загрузки/инициализации хранилища.
	 * @return Действительно загрузилось или нет.
	 */
	boolean awaitLoadFinished() {
		// Returns false when stopped, when the pending-task latch times out, or when any holder
		// still LOADING fails its own wait. The final check catches a stop that happened during
		// the waits.
		if (isStopped.get()) {
			return false;
		}
		if (loadFinishedLatch.getCount() > 0) {
			LOGGER.debug("Waiting for initialization of store @{}", owner.hashCode());
			if (!await(loadFinishedLatch)) {
				return false;
			}
		}
		for (final Map.Entry<LocalDate, DeferredLoadStoreHolder> entry : owner.stores().entrySet()) {
			final DeferredLoadStoreHolder h = entry.getValue();
			if (h.getState() == StoreState.LOADING) {
				if (!h.await()) {
					return false;
				}
			}
		}
		return !isStopped.get();
	}
	
	/**
	 * Blocks until the start task has registered every holder. A missing date is created under
	 * this object's monitor with a double check, so two callers never open the same folder. Such a
	 * store is marked ready with no shrink reconciliation and no schema load. With throwIfLoading,
	 * a LOADING holder throws StoreNotReadyYetException instead of blocking. Xodus errors become
	 * StoreNotLoadedException.
	 */
	@Nullable XodusNoSqlStore getOrCreateStoreForDate(final LocalDate storeDate, boolean throwIfLoading) {
		if (!await(loaderInitializedLatch)) {
			throw new StoreNotLoadedException("Await initialization is timed out");
		}
		DeferredLoadStoreHolder holder;		
		try {	
			if ((holder = owner.stores().get(storeDate)) == null) {
				synchronized(this) {
					if ((holder = owner.stores().get(storeDate)) == null) {
						try {
							holder = loadStoreHolder(storeDate, null);
							holder.setReady();
						} catch(ExodusException e) {
							//сбой создания хранилища текущего дня - уведомляем
							if (timeService.localNow().toLocalDate().equals(storeDate)) {
								notifyActiveStoreCreationFail();
							}
							throw e;
						}
					}
				}
			}
			
			final StoreState state = holder.getState();
			switch (state) {
				case LOADING:
					if (throwIfLoading) {
						throw new StoreNotReadyYetException();
					}
					if (holder.await()) {
						return holder.getStore();
					}
					throw new EventLogInitializeException(IMessageList.Messages.eventLogIsNotInit());
				case READY:
					return holder.getStore();
				// A REMOVED store is reopened under the holder's own lock. A concurrent caller
				// then sees READY and reuses it. Every failure inside is reported as
				// StoreNotLoadedException.
				case REMOVED:
					final DeferredLoadStoreHolder finalHolder = holder;
					try {
						return holder.doSynchronized(() -> {
							if (finalHolder.getState() == StoreState.REMOVED) {
								loadStoreHolder(storeDate, finalHolder);
								finalHolder.setReady();
								return finalHolder.getStore();
							}
							else if (finalHolder.getState() == StoreState.READY) {
								return finalHolder.getStore();
							}
							else {
								throw new StoreNotLoadedException("Store was removed but not re-created");
							}
						});
					} catch (Exception e) {
						throw new StoreNotLoadedException("Removed process error");
					}
				default:
					throw new StoreNotLoadedException(String.format("State not LOADING/READY/REMOVED: %s", state));
			}
		}
		catch(ExodusException e) {
			throw new StoreNotLoadedException("ExodusException:" + e.getMessage());
		}
	}
	
	private void notifyActiveStoreCreationFail() {
		try {
			LOGGER.debug("Active sore creation fail notification");
			notificator.notifyFail();			
		}
		catch(Exception e) {}
	}

	/**
	 * Pre-creates tomorrow's store. A loading holder is skipped quietly, and other errors are
	 * logged rather than thrown, so a periodic run never throws out of its task.
	 */
	private void createNextActiveStore() {
		try {
			final LocalDate nextPartDate = getActiveStoreDate(timeService).plusDays(1);
			getOrCreateStoreForDate(nextPartDate, true);
		}
		catch (StoreNotReadyYetException e) {}
		catch (Exception ex) {
			LOGGER.error("Failed to create next eventLog part.", ex);
		}
	}

	private void scheduleCreateNextActiveStore() {
		final LocalDateTime now = timeService.localNow();
		// The delay is truncated to whole hours. At 21:40, HOURS.between up to 00:00 is 2, so the
		// first run is near 23:40 and later runs come every 12 hours. At 23:30 the delay is 0 and
		// the job runs at once.
		final LocalDateTime nextPeriodBegin = now.plusDays(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
		final long initDelay = ChronoUnit.HOURS.between(now, nextPeriodBegin);
		synchronized (nextDayCreationFutureSync) {
			if (isStopped.get()) {
				return;
			}
			// Not called again after stop() has set the flag under this lock, so a cancelled job
			// is not replaced.
			nextDayCreationFuture = xodusInitPool.scheduleAtFixedRate(
					this::createNextActiveStore,
					initDelay,
					NEXT_PART_CREATION_PERIOD,
					TimeUnit.HOURS);
			LOGGER.debug("Scheduled next day creation with delay {} hours", initDelay);
		}
	}

	/**
	 * Перемещает файлы хранилища ранней версии в папку oldStore (через временную папку oldStore.tmp).
	 * @param dbFile папка хранилища eventLog
	 */
	static void processOldStoreFiles(final File dbFile) {
		// Lists entries that show an old-format layout: Xodus data files, an old-store folder, or
		// a temporary old-store folder.
		final String[] oldFormatFileNames = dbFile.list(
				(final File dir, final String name) -> name.endsWith(StoreNames.XODUS_FILE_EXT) ||
						name.equals(StoreNames.OLD_STORE_NAME) ||
						name.equals(StoreNames.TEMPORARY_OLD_STORE_NAME));
		if (oldFormatFileNames == null || oldFormatFileNames.length == 0) {
			return;
		}		
		// An existing old-store folder means migration already finished.
		if (Arrays.asList(oldFormatFileNames).contains(StoreNames.OLD_STORE_NAME)) {
			return;
		}
		final File tempDir = new File(dbFile, StoreNames.TEMPORARY_OLD_STORE_NAME);
		// A temp folder left by an interrupted run is reused.
		if (!tempDir.exists()) {
			if (!tempDir.mkdir()) {
				LOGGER.debug("Cannot create temp folder in eventLog directory.");
				throw new EventLogInitializeException(IMessageList.Messages.cannotProcessedOldStoreFiles());
			}
		}
		// Every entry except the temp folder and the default schema is moved, not only Xodus
		// files. The first failed rename aborts with EventLogInitializeException.
		final File[] oldFiles = dbFile.listFiles(
				(final File dir, final String name) -> !name.equals(StoreNames.TEMPORARY_OLD_STORE_NAME) 
				&& !name.equals(StoreNames.DEFAULT_SCHEMA_NAME));
		if (oldFiles != null) {
			for (final File file : oldFiles) {
				if (!file.renameTo(new File(tempDir, file.getName()))) {
					LOGGER.debug("Cannot move old files in eventLog directory.");
					throw new EventLogInitializeException(IMessageList.Messages.cannotProcessedOldStoreFiles());
				}
			}
		}
		final File storeDir = new File(dbFile, StoreNames.OLD_STORE_NAME);
		// The temp folder gets its final name only after all moves succeed, so a partial move
		// keeps the temp name and is resumed on the next run.
		if (!tempDir.renameTo(storeDir)) {
			LOGGER.debug("Cannot rename processed old eventLog directory.");
			throw new EventLogInitializeException(IMessageList.Messages.cannotProcessedOldStoreFiles());
		}
	}
}
