/*
 * Keeps one CompositeAdapter per EMF notifier and stores typed sub-adapters inside it, so
 * find-or-create runs under the composite's monitor instead of racing on the live eAdapters list.
 * The static helpers locate the composite through isAdapterForType and delegate to the
 * synchronized instance methods, which scan and update a small array of sub-adapters. A composite
 * must first be installed with addIfMissing. Being an EContentAdapter, it then puts a separate,
 * empty composite on each contained notifier. Sub-adapters are never copied to children, and
 * removals never take composites off.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helper to overcome a common bug pattern when using Notifier.eAdapters():
 * 
 * <pre>
 * <code>
 * EList<Adapter> adapters = notifier.eAdapters();
 * Adapter existing = EcoreUtil.getAdapter(adapters, MyAdapter.class);
 * if (existing == null) {
 *     adapters.add(new MyAdapter());
 * }
 * </code>
 * </pre>
 * 
 * Unfortunately, as eAdapters() is a "live" list, this approach can "miss" an
 * adapter. If another thread is currently calling this code, then it can add an
 * adapter after the current thread has found the list without an adapter, and
 * before it add its own adapter.
 * 
 * This problem is solved by installing a single CompositeAdapter. This
 * composite will offer a thread safe access method to any sub-adapter.
 */
public class CompositeAdapter extends EContentAdapter {

	/**
	 * Thrown when the composite adapter is not found on a notifier where it was
	 * expected.
	 */
	public static class MandatoryAdapterMissingError extends Error {
		private static final long serialVersionUID = 1L;

		public MandatoryAdapterMissingError(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when a duplicate sub-adapter is added.
	 */
	public static class DuplicateAdapterError extends Error {
		private static final long serialVersionUID = 1L;

		public DuplicateAdapterError(String message) {
			super(message);
		}
	}

	/**
	 * Make sure the notifier has a CompositeAdapter listener. Does not affect
	 * sub-adapters.
	 */
	public static void addIfMissing(Notifier notifier) {
		// instanceof also accepts subclasses here, unlike isAdapterForType, which matches only the
		// exact CompositeAdapter class.
		EList<Adapter> adapters = notifier.eAdapters();
		for (Adapter adapter : adapters) {
			if (adapter instanceof CompositeAdapter) {
				return;
			}
		}
		adapters.add(new CompositeAdapter());
	}

	/**
	 * Add or update a sub-adapter for the given notifier.
	 * 
	 * @param notifier
	 *            notifier
	 * @param type
	 *            type to search for
	 * @param updater
	 *            function to compute the new sub-adapter, new sub-adapter will
	 *            be created if not found, old sub-adapter is removed if {@code
	 *            null} is returned
	 * @return the new sub-adapter
	 */
	public static <T extends Adapter> T merge(Notifier notifier, Class<T> type,
			Function<? super T, ? extends T> updater) {

		// Throws MandatoryAdapterMissingError when no composite has been installed on this
		// notifier, as do all the static helpers below.
		CompositeAdapter composite = findCompositeAdapter(notifier);
		return composite.merge(type, updater);
	}

	/**
	 * Find, or create, the sub-adapter for the given notifier.
	 * 
	 * @param notifier
	 *            notifier
	 * @param type
	 *            type to search for
	 * @param defaultSupplier
	 *            supplier for the adapter instance
	 * @return existing sub-adapter, or new one if previous was non existing
	 */
	public static <T extends Adapter> T find(Notifier notifier, Class<T> type,
			Supplier<? extends T> defaultSupplier) {

		CompositeAdapter composite = findCompositeAdapter(notifier);
		return composite.find(type, defaultSupplier);
	}

	/**
	 * Find (but do not create) the sub-adapter for the given notifier.
	 * 
	 * @param notifier
	 *            notifier
	 * @param type
	 *            type to search for
	 * @return existing sub-adapter, or {@code null} if not found
	 */
	public static <T extends Adapter> T find(Notifier notifier, Class<T> type) {

		CompositeAdapter composite = findCompositeAdapter(notifier);
		return composite.find(type);
	}

	/**
	 * Add a new sub-adapter to the given notifier.
	 * 
	 * @param notifier
	 *            notifier to add the sub-adapter to
	 * @param type
	 *            type of adapter to look for, throws {@code
	 *            DuplicateAdapterError} if an adapter of the given type already
	 *            exists
	 * @param newAdapter
	 *            new sub-adapter to add to the composite
	 * @return reference to the new sub-adapter
	 */
	public static <T extends Adapter> T add(Notifier notifier, Class<T> type,
			Supplier<? extends T> newAdapter) {

		CompositeAdapter composite = findCompositeAdapter(notifier);
		return composite.add(type, newAdapter);
	}

	/**
	 * Add a new sub-adapter to the given notifier.
	 * 
	 * @param notifier
	 *            notifier to add the sub-adapter to
	 * @param type
	 *            type of adapter to look for, throws {@code
	 *            DuplicateAdapterError} if an adapter of the given type already
	 *            exists
	 * @param newAdapter
	 *            new sub-adapter to add to the composite
	 * @return reference to the new sub-adapter
	 */
	public static <T extends Adapter> T add(Notifier notifier, Class<T> type,
			T newAdapter) {

		CompositeAdapter composite = findCompositeAdapter(notifier);
		// A null newAdapter is not stored and comes back as null, because the supplier-based
		// addAdapter skips null results.
		return composite.add(type, () -> newAdapter);
	}

	private static CompositeAdapter findCompositeAdapter(Notifier notifier) {
		// getExistingAdapter selects through isAdapterForType, so only an adapter answering true
		// for CompositeAdapter.class itself is found.
		CompositeAdapter composite = (CompositeAdapter) EcoreUtil
				.getExistingAdapter(notifier, CompositeAdapter.class);

		if (composite == null) {
			throw new MandatoryAdapterMissingError(
					"Cannot find CompositeAdapter on " + notifier);
		}

		return composite;
	}

	/**
	 * Shared zero-length array for the empty state; sharing is harmless since no element can be
	 * written into it.
	 */
	private static final Adapter[] EMPTY = new Adapter[0];

	/**
	 * Sub-adapters in insertion order, read and written only inside methods synchronized on this
	 * composite; adding and removing replace the whole array rather than resizing it.
	 */
	private Adapter[] adapters;

	{
		adapters = EMPTY;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		// Exact class comparison: asking for any other class, including a subclass of
		// CompositeAdapter, finds nothing.
		return CompositeAdapter.class.equals(type);
	}

	@Override
	protected void addAdapter(Notifier notifer) {
		EList<Adapter> adapters = notifer.eAdapters();
		if (EcoreUtil.getAdapter(adapters, CompositeAdapter.class) == null) {
			adapters.add(new CompositeAdapter());
		}
	}

	@Override
	protected void removeAdapter(Notifier notifer) {
		// ignore the removal of the adapter
	}

	@Override
	protected void removeAdapter(Notifier notifer, boolean checkContainer,
			boolean checkResource) {
		// ignore the removal of the adapter
	}

	/**
	 * Merge method, this operation is thread safe.
	 * 
	 * @param type
	 *            type to search for
	 * @param updater
	 *            function to compute the new value, will be used to add the
	 *            adapter if not found
	 * @return the new sub-adapter, or {@code null} if it was removed
	 */
	public synchronized <T extends Adapter> T merge(Class<T> type,
			Function<? super T, ? extends T> updater) {

		// Only the first sub-adapter that is an instance of type is offered to the updater. Trace
		// with [A, B, C] where B matches: a null result copies A, then C into slot 1, giving [A,
		// C]. A different non-null result overwrites slot 1 in place. Returning the same instance
		// changes nothing.
		int length = adapters.length;
		for (int i = 0; i < length; i++) {
			Adapter adapter = adapters[i];
			if (type.isInstance(adapter)) {
				T current = type.cast(adapter);
				T result = updater.apply(current);
				if (result != current) {
					if (result == null) {
						if (length == 1) {
							adapters = EMPTY;
						} else {
							Adapter[] newAdapters = new Adapter[length - 1];
							System.arraycopy(adapters, 0, newAdapters, 0, i);
							System.arraycopy(adapters, i + 1, newAdapters, i,
									(length - i) - 1);
							adapters = newAdapters;
						}
					} else {
						adapters[i] = result;
					}
				}
				return result;
			}
		}

		// No match: the updater receives null, and a null answer adds nothing and is returned as
		// null.
		return addAdapter((Supplier<? extends T>) () -> updater.apply(null));
	}

	/**
	 * Find, or create, the sub-adapter for the given notifier. This operation
	 * is thread safe.
	 * 
	 * @param type
	 *            type to search for
	 * @param defaultSupplier
	 *            supplier for the adapter instance
	 * @return existing sub-adapter, or new one if previous was non existing
	 */
	public synchronized <T extends Adapter> T find(Class<T> type,
			Supplier<? extends T> defaultSupplier) {

		// The first instance of type wins, so a sub-adapter registered under a subtype is also
		// returned when its supertype is asked for.
		for (Adapter adapter : adapters) {
			if (type.isInstance(adapter)) {
				return type.cast(adapter);
			}
		}

		// defaultSupplier runs while this composite's monitor is held, so two threads cannot both
		// create a sub-adapter for the same missing type.
		return addAdapter(defaultSupplier);
	}

	/**
	 * Find (but do not create) the sub-adapter for the given notifier. This
	 * operation is thread safe.
	 * 
	 * @param type
	 *            type to search for
	 * @return existing sub-adapter, or {@code null} if not found
	 */
	public synchronized <T extends Adapter> T find(Class<T> type) {

		// Read-only scan, still synchronized so it sees the array as last replaced or modified by
		// merge and add.
		for (Adapter adapter : adapters) {
			if (type.isInstance(adapter)) {
				return type.cast(adapter);
			}
		}

		return null;
	}

	/**
	 * Add a new adapter for the given type. This operation is thread safe.
	 * 
	 * @param type
	 *            type of adapter to look for, throws {@code
	 *            DuplicateAdapterError} if an adapter of the given type already
	 *            exists
	 * @param newAdapter
	 *            new sub-adapter to add to the composite
	 * @return reference to the new sub-adapter
	 */
	private synchronized <T extends Adapter> T add(Class<T> type,
			Supplier<? extends T> newAdapter) {
		// Unlike find, an existing instance of type is an error here rather than a result.
		for (Adapter prev : adapters) {
			if (type.isInstance(prev)) {
				throw new DuplicateAdapterError(
						"Attempt to add duplicate adapter for type "
								+ type.getName());
			}
		}

		return addAdapter(newAdapter);
	}

	/**
	 * Adds adapter, and returns. Must be called begin the synchronized block of
	 * CompositeAdapter.
	 */
	private <T extends Adapter> T addAdapter(Supplier<? extends T> f) {
		// The supplier runs under the caller's lock. A null result is returned without touching
		// the array.
		T result = f.get();
		if (result != null) {
			// Resolves to the array-appending overload below, not to the EContentAdapter
			// addAdapter(Notifier) override, since the argument is statically an Adapter.
			addAdapter(result);
		}
		return result;
	}

	/**
	 * Adds adapter. Must be called begin the synchronized block of
	 * CompositeAdapter.
	 */
	private <T extends Adapter> void addAdapter(T adapter) {
		int len = adapters.length;
		// Copies into an array one slot longer, e.g. length 2 becomes 3 with the new entry at
		// index 2, then publishes it by replacing the field.
		Adapter[] newAdapters = Arrays.copyOf(adapters, len + 1);

		newAdapters[len] = Preconditions.checkNotNull(adapter);
		adapters = newAdapters;
	}

}
