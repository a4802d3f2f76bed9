/*
 * Wraps an adapter list so that each read and write runs while holding the monitor returned by
 * getLock(), which concrete subclasses supply through ISynchronizable. Almost every member enters
 * that monitor and then forwards to the wrapped list, so changes through this view are serialized
 * with anything else locking the same object. execute lets a caller run a whole unit of work under
 * one hold of the lock, receiving this view as its argument. The stream, spliterator,
 * list-iterator and sub-list members forward without taking the lock, and iterator() holds it only
 * while the iterator is obtained.
 */
package com.evrolia.hdt.epl.resource.concurrent;

import com.evrolia.hdt.epl.resource.util.AdapterList;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl;
import org.eclipse.xtext.resource.ISynchronizable;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;

/**
 * A synchronized view on the underlying {@link AdapterList} that implements
 * the {@link ISynchronizable} interface.
 */
abstract class SynchronizedAdapterList implements AdapterList, RandomAccess,
		ISynchronizable<AdapterList> {
	/**
	 * The list every call forwards to; fixed at construction, and all list state lives there
	 * rather than in this view.
	 */
	private final AdapterList adapterList;

	/**
	 * Create a synchronized view on the given {@link AdapterList}.
	 *
	 * @param adapterList
	 *            Adapter list to create a synchronized view for.
	 */
	SynchronizedAdapterList(AdapterList adapterList) {
		this.adapterList = adapterList;
	}

	@Override
	public Adapter getAdapterForType(Object type) {
		synchronized (getLock()) {
			// Casts the wrapped list to EScannableAdapterList, so the list given at construction
			// must be of that type or this call throws ClassCastException.
			return ((BasicNotifierImpl.EScannableAdapterList) adapterList).getAdapterForType(type);
		}
	}

	@Override
	public <Result> Result execute(
			IUnitOfWork<Result, ? super AdapterList> unit) throws Exception {
		synchronized (getLock()) {
			// Passes this view, not the wrapped list, so calls the unit makes on it re-enter the
			// same monitor, which Java allows for the holding thread, and stay under one
			// continuous lock.
			return unit.exec(this);
		}
	}

	@Override
	public boolean hasListener() {
		synchronized (getLock()) {
			return adapterList.hasListener();
		}
	}

	@Override
	public void addListener(BasicNotifierImpl.EObservableAdapterList.Listener listener) {
		synchronized (getLock()) {
			adapterList.addListener(listener);
		}
	}

	@Override
	public void removeListener(BasicNotifierImpl.EObservableAdapterList.Listener listener) {
		synchronized (getLock()) {
			adapterList.removeListener(listener);
		}
	}

	@Override
	public void move(int newPosition, Adapter object) {
		synchronized (getLock()) {
			adapterList.move(newPosition, object);
		}
	}

	@Override
	public Adapter move(int newPosition, int oldPosition) {
		synchronized (getLock()) {
			return adapterList.move(newPosition, oldPosition);
		}
	}

	@Override
	public void forEach(Consumer<? super Adapter> action) {
		// The action runs while the lock is held, so it sees no concurrent change made through
		// this view.
		synchronized (getLock()) {
			adapterList.forEach(action);
		}
	}

	@Override
	public int size() {
		synchronized (getLock()) {
			return adapterList.size();
		}
	}

	@Override
	public boolean isEmpty() {
		synchronized (getLock()) {
			return adapterList.isEmpty();
		}
	}

	@Override
	public boolean contains(Object o) {
		synchronized (getLock()) {
			return adapterList.contains(o);
		}
	}

	@Override
	public Iterator<Adapter> iterator() {
		// Only creating the iterator is guarded; walking it happens after the monitor is released,
		// so a traversal that must see a stable list belongs inside execute.
		synchronized (getLock()) {
			return adapterList.iterator();
		}
	}

	@Override
	public Object[] toArray() {
		synchronized (getLock()) {
			return adapterList.toArray();
		}
	}

	@Override
	public <T> T[] toArray(T[] array) {
		synchronized (getLock()) {
			return adapterList.toArray(array);
		}
	}

	@Override
	public boolean add(Adapter e) {
		synchronized (getLock()) {
			return adapterList.add(e);
		}
	}

	@Override
	public boolean remove(Object o) {
		synchronized (getLock()) {
			return adapterList.remove(o);
		}
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		synchronized (getLock()) {
			return adapterList.containsAll(c);
		}
	}

	@Override
	public boolean addAll(Collection<? extends Adapter> c) {
		synchronized (getLock()) {
			return adapterList.addAll(c);
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends Adapter> c) {
		synchronized (getLock()) {
			return adapterList.addAll(index, c);
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		synchronized (getLock()) {
			return adapterList.removeAll(c);
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		synchronized (getLock()) {
			return adapterList.retainAll(c);
		}
	}

	@Override
	public void replaceAll(UnaryOperator<Adapter> operator) {
		synchronized (getLock()) {
			adapterList.replaceAll(operator);
		}
	}

	@Override
	public boolean removeIf(Predicate<? super Adapter> filter) {
		synchronized (getLock()) {
			return adapterList.removeIf(filter);
		}
	}

	@Override
	public void sort(Comparator<? super Adapter> c) {
		synchronized (getLock()) {
			adapterList.sort(c);
		}
	}

	@Override
	public void clear() {
		synchronized (getLock()) {
			adapterList.clear();
		}
	}

	@Override
	public boolean equals(Object o) {
		// Compares the wrapped list with the argument, so equality follows the wrapped list's
		// rules.
		synchronized (getLock()) {
			return adapterList.equals(o);
		}
	}

	@Override
	public int hashCode() {
		synchronized (getLock()) {
			return adapterList.hashCode();
		}
	}

	@Override
	public Adapter get(int index) {
		synchronized (getLock()) {
			return adapterList.get(index);
		}
	}

	@Override
	public Adapter set(int index, Adapter element) {
		synchronized (getLock()) {
			return adapterList.set(index, element);
		}
	}

	@Override
	public void add(int index, Adapter element) {
		synchronized (getLock()) {
			adapterList.add(index, element);
		}
	}

	@Override
	public Stream<Adapter> stream() {
		// Forwarded without the lock; the stream reads the wrapped list whenever it is consumed.
		return adapterList.stream();
	}

	@Override
	public Adapter remove(int index) {
		synchronized (getLock()) {
			return adapterList.remove(index);
		}
	}

	@Override
	public Stream<Adapter> parallelStream() {
		return adapterList.parallelStream();
	}

	@Override
	public int indexOf(Object o) {
		synchronized (getLock()) {
			return adapterList.indexOf(o);
		}
	}

	@Override
	public int lastIndexOf(Object o) {
		synchronized (getLock()) {
			return adapterList.lastIndexOf(o);
		}
	}

	@Override
	public ListIterator<Adapter> listIterator() {
		return adapterList.listIterator();
	}

	@Override
	public ListIterator<Adapter> listIterator(int index) {
		return adapterList.listIterator(index);
	}

	@Override
	public List<Adapter> subList(int fromIndex, int toIndex) {
		// The returned sub-list is backed by the wrapped list, not by this view, so its operations
		// do not pass through getLock().
		return adapterList.subList(fromIndex, toIndex);
	}

	@Override
	public Spliterator<Adapter> spliterator() {
		return adapterList.spliterator();
	}

	@Override
	public String toString() {
		// toString reads every element, so it is guarded like the bulk operations.
		synchronized (getLock()) {
			return adapterList.toString();
		}
	}
}
