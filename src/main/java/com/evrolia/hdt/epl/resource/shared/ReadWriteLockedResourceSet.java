/*
 * Makes an EMF resource set usable from several threads. One read/write lock pair guards both the
 * URI-to-resource map and the resources list. Each resource placed in the map gets a one-shot
 * loader, so demand loading runs at most once per tracked resource. The URI map wrapper registers
 * a loader on put and drops it on remove, replace or clear. getResource and demandLoadHelper look
 * the loader up and run it, while demandCreateResource serializes creation under the write lock
 * and checks that the new resource became tracked.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.collect.ForwardingMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * A version of {@link XtextResourceSet} which uses a {@link ReentrantReadWriteLock} to guard the list of resources and
 * the URI resource map against concurrent changes, and which loads each tracked resource at most once.
 * <p>
 * Loading uses double-checked locking on a per-resource loader, so a thread asking for a resource that another thread
 * is loading blocks until that load has finished, while later requests return immediately.
 * </p>
 */
public class ReadWriteLockedResourceSet extends XtextResourceSet {

	/**
	 * Both views come from the one lock built in the constructor and are shared with
	 * ReadWriteLockedResourcesList. A thread holding the write lock may also take the read lock,
	 * but a thread holding only the read lock cannot take the write lock.
	 */
	final ReentrantReadWriteLock.ReadLock readLock;
	final ReentrantReadWriteLock.WriteLock writeLock;

	/**
	 * Holds one loader per tracked resource and is filled only by URIResourceMap.put. As a
	 * ConcurrentHashMap, it is read in demandLoadHelper without either lock.
	 */
	private final Map<Resource, Runnable> loadingTracker;

	protected static class ReadWriteLockedResourceSetError extends Error {

		private static final long serialVersionUID = 1L;

	}

	/**
	 * A {@link ForwardingMap} which guards access to the underlying URI resource map with the resource set's locks and
	 * keeps the loading tracker in sync with the map's content.
	 */
	private class URIResourceMap extends ForwardingMap<URI, Resource> {
		private final Map<URI, Resource> delegate;
		/**
		 * Whether the delegate was supplied from outside through {@link #setURIResourceMap(Map)}.
		 */
		private final boolean externalMap;

		/**
		 * Every map passed through setURIResourceMap is wrapped with externalMap true, the
		 * constructor's own map included, since that call reaches the override; the nested
		 * wrappers re-enter the reentrant locks.
		 */
		private URIResourceMap(Map<URI, Resource> delegate, boolean externalMap) {
			this.delegate = delegate;
			this.externalMap = externalMap;
		}

		@Override
		protected Map<URI, Resource> delegate() {
			return delegate;
		}

		@Override
		public Resource remove(Object object) {
			writeLock.lock();
			try {
				/*
				 * abort removal if the resource belongs to another resource set
				 */
				Resource toBeRemoved = super.get(object);
				// super.get reads the delegate directly because the write lock is already held. A
				// resource whose set is null counts as removable, while one owned by another set
				// makes the call return null and leaves the entry in place.
				if (toBeRemoved == null || (toBeRemoved.getResourceSet() != null && toBeRemoved.getResourceSet() != ReadWriteLockedResourceSet.this)) {
					return null;
				}
				super.remove(object);

				loadingTracker.remove(toBeRemoved);

				return toBeRemoved;
			} finally {
				writeLock.unlock();
			}
		}

		@Override
		public Resource get(Object key) {
			/* lock everything, even the reading */
			readLock.lock();
			try {
				return super.get(key);
			} finally {
				readLock.unlock();
			}
		}

		@Override
		public Resource put(URI key, Resource value) {
			writeLock.lock();
			try {
				if (value != null) {
					// putIfAbsent keeps the existing loader when the same resource is put under a
					// second URI, so its load-once state is not reset.
					loadingTracker.putIfAbsent(value, blockingDemandLoader(value));
				}

				Resource old = super.put(key, value);
				if (old != null && old != value) {
					loadingTracker.remove(old);
				}
				return old;

			} finally {
				writeLock.unlock();
			}
		}

		@Override
		public void clear() {
			writeLock.lock();
			try {
				loadingTracker.clear();
				// The tracker is emptied before the map. With an external map, a map holding one
				// resource of this set, one detached and one of another set keeps only the last.
				if (externalMap) {
					/* only remove the resources which don't belong to another resource set */
					values().removeIf(r -> r.getResourceSet() == null || r.getResourceSet() == ReadWriteLockedResourceSet.this);
				} else {
					super.clear();
				}
			} finally {
				writeLock.unlock();
			}
		}

	}

	public ReadWriteLockedResourceSet() {
		ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
		readLock = rwLock.readLock();
		writeLock = rwLock.writeLock();

		setURIResourceMap(new URIResourceMap(new ConcurrentHashMap<>(), false));
		normalizationMap = new ConcurrentHashMap<>();
		loadingTracker = new ConcurrentHashMap<>();

		new XtextResourceLocator(this);
	}

	@Override
	public void setURIResourceMap(Map<URI, Resource> uriResourceMap) {
		if (uriResourceMap != null) {
			super.setURIResourceMap(new URIResourceMap(uriResourceMap, true));
		} else {
			super.setURIResourceMap(uriResourceMap);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <em>This implementation makes sure a found resource is loaded through the tracked loader when
	 * {@code loadOnDemand} is set.</em>
	 * </p>
	 */
	@Override
	public Resource getResource(URI uri, boolean loadOnDemand) {
		Resource result = super.getResource(uri, loadOnDemand);
		if (result != null && loadOnDemand) {
			/* make sure the resource is loaded, at most once */
			demandLoadHelper(result);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Also checks if the Resource is currently being loaded in a different thread and blocks till the resource is free
	 * to continue.
	 * </p>
	 */
	@Override
	protected void demandLoadHelper(Resource resource) {
		// A resource with no loader, because it was never put in the URI map or has been removed
		// from it, is loaded directly with no once-only guarantee.
		Runnable runnable = loadingTracker.get(resource);
		if (runnable == null) {
			basicDemandLoadHelper(resource);
		} else {
			/* run and block if already running */
			runnable.run();
		}
	}

	/**
	 * Non-tracked {@link XtextResourceSet#demandLoadHelper(Resource)}
	 */
	protected void basicDemandLoadHelper(Resource resource) {
		super.demandLoadHelper(resource);
	}

	/**
	 * Creates a Runnable which loads the given resource exactly once, using double-checked locking on the Runnable
	 * itself. Calls made while the loading is in progress block; calls made after it has finished return immediately.
	 * 
	 * @param resource
	 *        to performs the operation on
	 * @return a locked Runnable for the single operation to load a {@link Resource}
	 */
	protected Runnable blockingDemandLoader(Resource resource) {
		// Locking on the Runnable instance lets loads of different resources proceed in parallel.
		// If basicDemandLoadHelper throws, initialized stays false and the next call tries the
		// load again.
		return new Runnable() {
			/**
			 * Whether the resource has been loaded.
			 */
			volatile boolean initialized = false;

			@Override
			public void run() {

				if (initialized) {
					return;
				}

				synchronized (this) {

					if (initialized) {
						/* internal recheck */
						return;
					}

					basicDemandLoadHelper(resource);
					initialized = true;
				}
			}

		};
	}

	@Override
	protected Resource demandCreateResource(URI uri) {
		// Holding the write lock keeps two threads from creating a resource for the same URI.
		// getResource below takes the URI map's read lock, which the write-lock holder is allowed
		// to acquire.
		writeLock.lock();
		try {
			/* another thread may have created it while we waited for the lock */
			Resource maybeCreatedInTheMeantime = getResource(uri, false);
			if (maybeCreatedInTheMeantime != null) {
				if (loadingTracker.containsKey(maybeCreatedInTheMeantime)) {
					return maybeCreatedInTheMeantime;
				}
				/* this means there is a logical flaw in the locking */
				throw new ReadWriteLockedResourceSetError();
			}

			Resource result = super.demandCreateResource(uri);
			/* asserts the post condition to be fulfilled. */
			if (!loadingTracker.containsKey(result)) {
				throw new ReadWriteLockedResourceSetError();
			}
			return result;
		} finally {
			writeLock.unlock();
		}

	}

	/**
	 * Makes the protected {@link XtextResourceSet.ResourcesList} available to {@link ReadWriteLockedResourcesList}.
	 */
	class ResourcesListBase extends ResourcesList {

		private static final long serialVersionUID = 1L;

	}

	protected XtextResourceSet.ResourcesList createResourceList() {
		return new ReadWriteLockedResourcesList(this, this);
	}

}
