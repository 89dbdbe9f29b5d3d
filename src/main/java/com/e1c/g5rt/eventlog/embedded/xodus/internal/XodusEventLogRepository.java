/*
 * Event log repository that saves events into a XodusEventLogStore and queries it, keeping a
 * schema info up to date on each save. openOrCreate builds a schema loader from a separate schema
 * store, opens the main store with that loader and closes the loader if opening fails. The
 * constructor registers the repository as a store listener; the store's notifyActiveStoreLoaded
 * call opens writeLatch, and registerImpl blocks on that latch for at most 20 seconds. Searches
 * and exports turn FindOptions into date-sorted OrderOptions and filters into store expressions.
 * close stops schema computation, closes the store, saves the schema and then closes the schema
 * info.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.OrderOptions;
import com.e1c.annotations.Nonnull;
import com.e1c.g5.treesql.execution.NoSqlStoreInfo;
import com.e1c.g5rt.datalayer.eapi.INoSqlStoreInfo;
import com.e1c.g5rt.eventlog.clientapi.EventLogException;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventExporter;
import com.e1c.g5rt.eventlog.clientapi.IParallelEventImporter;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.eventlog.common.CommonFilterVisitor;
import com.e1c.g5rt.eventlog.common.EventLogRepositoryBase;
import com.e1c.g5rt.eventlog.common.EventsSearchResult;
import com.e1c.g5rt.eventlog.common.ISchemaInfo;
import com.e1c.g5rt.eventlog.common.SchemaInfo;
import com.e1c.g5rt.eventlog.embedded.xodus.IFailedLoadNotificator;
import com.e1c.g5rt.eventlog.embedded.xodus.IMessageList;
import com.e1c.g5rt.eventlog.embedded.xodus.IXodusEventLogRepository;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.log.TooBigLoggableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.LocalDate;

/**
 * Репозиторий журнала регистрации, основанный на {@link XodusEventLogStore}.
 */
public final class XodusEventLogRepository extends EventLogRepositoryBase implements IXodusEventLogRepository {

	/** Writes messages to log file. */
	private static final Logger LOGGER = LoggerFactory.getLogger(XodusLogger.LOGGER_NAME);
	/**
	 * One shared visitor converts filter expressions for both find and getExportData.
	 */
	private static final CommonFilterVisitor FILTER_VISITOR = new CommonFilterVisitor(false, true);

	/**
	 * Used only in the too-big-event message; for example a log file size of 8388608 gives 8192.
	 */
	private static final long MAX_EVENT_SIZE = StoreLoader.ENV_CFG.getLogFileSize() / 1024;

	/**
	 * Opens or creates the repository with a store at the given location.
	 *
	 * @param xodusInitPool {@link ScheduledExecutorService} to delegate long-running blocking calls to
	 * @param importExportPool the import export pool
	 * @param dbFile {@link File} to open store at
	 * @param notificator the notificator of failed store loads
	 * @param timeService the time service
	 * @return {@link XodusEventLogRepository} created repository
	 */
	public static XodusEventLogRepository openOrCreate(ScheduledExecutorService xodusInitPool, ExecutorService importExportPool,
			File dbFile, IFailedLoadNotificator notificator, ITimeService timeService) {
		LOGGER.trace("EventLog xodus repository starting.");
		// The loader is created first because the store is opened with it.
		SchemaLoader loader = SchemaLoader.createSchemaLoader(dbFile);
		try {
			XodusEventLogStore store = XodusEventLogStore.openOrCreateStore(xodusInitPool, dbFile, loader, notificator,
					timeService);
			XodusEventLogRepository result = new XodusEventLogRepository(store, importExportPool, loader.getSchemaInfo());
			LOGGER.trace("EventLog xodus repository started with store @{}.", store.hashCode()); //$NON-NLS-1$
			return result;
		} catch (Exception e) {
			loader.close();
			LOGGER.trace("EventLog xodus repository failed.");
			throw e;
		}
	}

	private final XodusEventLogStore store;
	private final NoSqlStoreInfo noSqlConnectionInfo;
	private final ExecutorService importExportPool;
	private final ISchemaInfo schemaInfo;

	/**
	 * Count 1, released once by notifyActiveStoreLoaded and never reset, so after release every
	 * write passes at once.
	 */
	private final CountDownLatch writeLatch = new CountDownLatch(1);

	/**
	 * Instantiates a new xodus event log repository.
	 *
	 * @param store the store
	 * @param importExportPool the import export pool
	 * @param schemaInfo the schema info
	 */
	/* package */ XodusEventLogRepository(XodusEventLogStore store, ExecutorService importExportPool,
			ISchemaInfo schemaInfo) {
		this.store = store;
		this.noSqlConnectionInfo = new NoSqlStoreInfo(store);
		this.importExportPool = importExportPool;
		this.schemaInfo = schemaInfo;

		// Lets the store call notifyActiveStoreLoaded, which is what releases writeLatch.
		store.addListener(this);
	}

	@Override
	protected void registerImpl(IEvent event) {
		G5Preconditions.checkArgumentNotNull(event);

		// Blocks until the active store has loaded, or fails after the timeout.
		awaitWriteReady();

		schemaInfo.beforeEventSave(event.getProperties());
		try {
			store.save(event.getProperties());
		} catch (TooBigLoggableException tooBigLoggableException) {
			String msg = IMessageList.Messages.cannotRegisterBigEvent(event.name().name(), MAX_EVENT_SIZE);

			throw new IllegalArgumentException(msg, tooBigLoggableException);
		}
		LOGGER.trace("Event pushed in xodus store {}", event.name());
	}

	@Override
	public void importData(List<Map<String, Object>> eventProperties) {
		// Unlike registerImpl this does not wait on writeLatch; the schema is updated for every
		// event before the whole list is saved in one call.
		for (Map<String, Object> eventData : eventProperties) {
			schemaInfo.beforeEventSave(eventData);
		}
		LOGGER.trace("import {} events in xodus store.", Integer.valueOf(eventProperties.size()));
		store.save(eventProperties);
	}

	@Override
	public boolean bulkInsert(@Nonnull List<Map<String, Object>> eventProperties) {
		// Here the schema is updated only after a successful save; a not-ready store yields false
		// with nothing saved to the schema.
		try {
			store.save(eventProperties, true);
		} catch (StoreNotReadyYetException e) {
			return false;
		}
		for (Map<String, Object> eventData : eventProperties) {
			schemaInfo.beforeEventSave(eventData);
		}
		return true;
	}

	private void awaitWriteReady() {
		// Logs only while still waiting; await returns at once if the latch is already open.
		if (writeLatch.getCount() > 0) {
			LOGGER.debug("Waiting for write ready");
		}

		try {
			if (!writeLatch.await(20000L, TimeUnit.MILLISECONDS)) {
				throw new EventLogException(IMessageList.Messages.eventLogIsNotInit());
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the interruption.
			Thread.currentThread().interrupt();
			throw new EventLogException(IMessageList.Messages.writeInterrupted(), e);
		}
	}

	@Override
	public void shrink(ShrinkSettings filters) {
		store.shrink(filters);
	}

	@Override
	public void trim(LocalDate safePointDate) {
		store.trim(safePointDate);
	}

	@Override
	public IEventsSearchResult getExportData(IEventsFilterExpression filter, FindOptions findOptions) {
		return new EventsSearchResult(this.store.getExportEvents(
				filter != null ? filter.accept(FILTER_VISITOR) : null, convertToOrderOptions(findOptions)));
	}

	@Override
	public IEventsSearchResult find(IEventsFilterExpression filter, FindOptions findOptions) {
		return new EventsSearchResult(this.store.executeQuery(
				filter != null ? filter.accept(FILTER_VISITOR) : null, convertToOrderOptions(findOptions)));
	}

	private static OrderOptions convertToOrderOptions(FindOptions findOptions) {
		// The sort is always on _Date ascending, so in XodusEventLogLazyIterator the day direction
		// follows the reverse flag alone.
		return new OrderOptions("_Date", true, findOptions.reverse(), findOptions.skip(), findOptions.limit());
	}

	@Override
	public void clear() {
		// Schema info is reset before the store is emptied.
		schemaInfo.onClear();
		store.clear();
	}

	@Override
	public ISchemaInfo getSchemaInfo() {
		return schemaInfo;
	}

	@Override
	public void computeSchema() {
		//do nothing
	}

	@Override
	public INoSqlStoreInfo getNoSqlConnectionInfo() {
		return this.noSqlConnectionInfo;
	}

	@Override
	public void close() {
		try {
			// The store is closed before the schema is saved; an ExodusException is only logged,
			// and the schema info is closed in every case.
			this.schemaInfo.stopComputeSchemaOperations();
			this.store.close();
			this.schemaInfo.saveToStore();
		} catch (ExodusException e) {
			LOGGER.warn("closing", e); //$NON-NLS-1$
		} finally {
			this.schemaInfo.close();
		}
	}

	@Override
	public void notifyActiveStoreLoaded(boolean isAlreadyStopped) {
		// When the store is already stopped the latch stays closed, so writers time out with
		// EventLogException.
		if (isAlreadyStopped) {
			return;
		}

		LOGGER.debug("Repository is ready to write events");

		writeLatch.countDown();
	}

	@Override
	public boolean isReadyToWrite() {
		return writeLatch.getCount() == 0;
	}

	/* package */ boolean awaitLoadFinished() {
		return store.awaitLoadFinished();
	}

	@Override
	public IParallelEventImporter getParallelImporter() {
		// The importer is given this repository rather than the store, so imports pass through its
		// schema updates.
		return new ParallelEventImporter(importExportPool, this);
	}

	@Override
	public IParallelEventExporter getParallelExporter() {
		// The exporter reads straight from the store.
		return new ParallelEventExporter(importExportPool, store);
	}

	@Override
	public String toString() {
		return "XodusEventLogRepository{" + //$NON-NLS-1$
				"store=" + store.storeRoot().getAbsolutePath() + //$NON-NLS-1$
				'}';
	}

	/**
	 * Pairs a SchemaInfo with whether it loaded from the schema store, so the opened store can
	 * fill in properties only when that load did not succeed.
	 */
	private static final class SchemaLoader implements ISchemaLoader {

		private final SchemaInfo schema;
		private final boolean loaded;

		private SchemaLoader(SchemaInfo schema, boolean loaded) {
			this.schema = schema;
			this.loaded = loaded;

		}

		static SchemaLoader createSchemaLoader(File dbDir) {
			// The schema store is created through a supplier, and the load attempt's result is
			// kept as loaded.
			SchemaInfo schemaInfo = SchemaInfo.create(() -> XodusEventLogStore.createSchemaStore(dbDir));
			return new SchemaLoader(schemaInfo, schemaInfo.tryLoadSchema());
		}

		SchemaInfo getSchemaInfo() {
			return this.schema;
		}

		@Override
		public void loadStoreProperties(INoSqlStore store) {
			// A schema that already loaded is not rebuilt from the store's event properties.
			if (loaded) {
				return;
			}

			this.schema.saveStoreEventProperties(store);

		}

		@Override
		public void markAsReady() {
			this.schema.markAsReady();
		}

		void close() {
			if (schema != null) {
				schema.close();
			}
		}

	}
}
