/*
 * Iterates one query lazily across day stores, opening the next day's result only when the current
 * day's iterator runs dry. create builds the iterator and consumes the requested skip count, and
 * hasNext checks the limit, then the current iterator, then asks setNextActualIterator to step to
 * the next available day in the sort direction while that day lies within range. Each day store is
 * queried with the same expression and order options, and next counts the returned elements so the
 * limit can end iteration. The current day iterator is the only open one: it is closed when
 * replaced and on close.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com.e1c.annotations.Nullable;

import java.util.NoSuchElementException;

import org.threeten.bp.LocalDate;

public final class XodusEventLogLazyIterator implements INoSqlDocumentIterator {

	/**
	 * Создаёт ленивый итератор.
	 * 
	 * @param iterableStore хранилище, по которому идёт обход
	 * @param initialIterator первоначальный итератор, соответствующий дате, переданной {@code actualStoreDate}
	 * @param actualStoreDate дата, в хранилище которой лежит первоначальный итератор
	 * @param iNoSqlExpression условие из выражения запроса
	 * @param orderOptions настройки сортировки из выражения запроса
	 * @param range диапазон в запросе
	 */
	public static XodusEventLogLazyIterator create(XodusEventLogStore iterableStore, INoSqlDocumentIterator initialIterator,
			LocalDate actualStoreDate, INoSqlExpression iNoSqlExpression, @Nullable OrderOptions orderOptions,
			@Nullable DateFilterHelper.Bounds range) {
		// Skipping runs after construction and goes through hasNext, so skipped elements may span
		// several days before the first element is returned.
		XodusEventLogLazyIterator iterator = new XodusEventLogLazyIterator(iterableStore, initialIterator,
				actualStoreDate, iNoSqlExpression, orderOptions, range);
		iterator.skipElements();
		return iterator;
	}

	private final XodusEventLogStore iterableStore;
	private final INoSqlExpression iNoSqlExpression;
	@Nullable
	private final OrderOptions orderOptions;
	@Nullable
	private final DateFilterHelper.Bounds range;
	/**
	 * Any value of zero or below, such as the -1 used without order options, means no limit.
	 */
	private final int limit;
	//false,если читаем date в orderOptions 
	//true,если читаем date в orderOptions.reverse()
	private final boolean isReverse;

	private INoSqlDocumentIterator actual;
	private LocalDate actualStoreDate;
	/**
	 * Elements still to discard, counted down to 0 by skipElements.
	 */
	private int skip;
	/**
	 * Only elements returned by next are counted here, not skipped ones.
	 */
	private int countElements;

	private XodusEventLogLazyIterator(XodusEventLogStore iterableStore, INoSqlDocumentIterator actual, LocalDate actualStoreDate,
			INoSqlExpression iNoSqlExpression, @Nullable OrderOptions orderOptions, @Nullable DateFilterHelper.Bounds range) {
		this.iterableStore = iterableStore;
		this.actual = actual;
		this.actualStoreDate = actualStoreDate;
		this.iNoSqlExpression = iNoSqlExpression;
		this.orderOptions = orderOptions;
		this.range = range;
		if (orderOptions != null) {
			skip = orderOptions.getSkip();
			limit = orderOptions.getLimit();
			// True when exactly one of reverse and ascending is set: reverse=true with
			// ascending=true gives true, reverse=false with ascending=false gives true, any other
			// pair gives false.
			isReverse = orderOptions.isReverse() && orderOptions.isAscending()
					|| !orderOptions.isReverse() && !orderOptions.isAscending();
		} else {
			skip = 0;
			limit = -1;
			isReverse = false;
		}
	}

	@Override
	public long size() {
		// Always 0; the total across days is never computed.
		return 0;
	}

	@Override
	public void close() {
		// Earlier day iterators were already closed when they were replaced, so only the current
		// one remains to close.
		actual.close();
	}

	@Override
	public boolean hasNext() {
		// Checked first so no further day store is queried once the limit is reached.
		if (isLimitComplete()) {
			return false;
		}
		if (actual.hasNext()) {
			return true;
		}
		// If no later day has results, actual stays exhausted and this returns false.
		setNextActualIterator();
		return actual.hasNext();

	}

	private void setNextActualIterator() {
		// Walks dates from actualStoreDate, stopping at a null date or at one outside range; empty
		// days are closed and passed over, but actualStoreDate moves only when a day with results
		// is found, so a later call searches again from the same day.
		for (LocalDate nextStoreDate = iterableStore.getNextAvailableDay(this.actualStoreDate, this.isReverse);
				nextStoreDate != null && XodusEventLogStore.isDateInRange(nextStoreDate, range);
				nextStoreDate = iterableStore.getNextAvailableDay(nextStoreDate, this.isReverse)) {
			INoSqlDocumentIterator iterator = iterableStore.executeOnDayStore(nextStoreDate, iNoSqlExpression, orderOptions);
			if (iterator.hasNext()) {
				actual.close();
				this.actual = iterator;
				this.actualStoreDate = nextStoreDate;
				break;
			} else {
				iterator.close();
			}
		}
	}

	@Override
	public INoSqlDocument next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		INoSqlDocument elem = actual.next();
		countElements++;
		return elem;
	}

	private void skipElements() {
		// Uses actual.next directly, so countElements stays 0: with skip 5 and limit 10, elements
		// 6 to 15 are returned.
		while (skip > 0 && hasNext()) {
			actual.next();
			--skip;
		}
	}

	private boolean isLimitComplete() {
		return limit > 0 && limit <= countElements;
	}

}
