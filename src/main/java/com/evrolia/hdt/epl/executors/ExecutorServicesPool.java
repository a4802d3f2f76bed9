/*
 * Registers executor services under keys so they can be looked up and shut down together. A
 * service added directly gets a random UUID key, while getOrAddService uses a key the caller
 * chooses. Once close has run, every lookup or addition fails with IllegalStateException.
 * removeAndClose and close shut services down, waiting at most one second for each.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

@Singleton
public class ExecutorServicesPool {

	/**
	 * Equality and hashing use only ident, so two keys built from the same string find the same
	 * service.
	 */
	public static class Key {
		private final String ident;

		private Key(String ident) {
			this.ident = ident;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (ident == null ? 0 : ident.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (ident == null) {
				if (other.ident != null)
					return false;
			} else if (!ident.equals(other.ident))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "PoolEntry [ident=" + ident + "]";
		}
	}

	public static Key key(String ident) {
		return new Key(ident);
	}

	public static Key uniqueKey() {
		return key(UUID.randomUUID().toString());
	}

	private final Map<Key, ListeningExecutorService> pool = new ConcurrentHashMap<>();
	private final AtomicBoolean closed = new AtomicBoolean(false);


	public <E extends ListeningExecutorService> E createService(final Supplier<E> supplier) {
		final E result = supplier.get();
		addService(result);
		return result;
	}

	public synchronized Key addService(final ListeningExecutorService service) {
		if (closed.get()) {
			throw new IllegalStateException("Cannot add a service of a closed pool");
		}
		final Key result = uniqueKey();
		// putIfAbsent keeps any service already stored under the key, and the exception reports
		// the clash instead of silently replacing that service.
		final ListeningExecutorService wasService = pool.putIfAbsent(result, service);
		if (wasService != null) {
			throw new IllegalStateException("Duplicate entry: " + result);
		}
		return result;
	}



	public Optional<ListeningExecutorService> getService(final Key key) {
		if (closed.get()) {
			throw new IllegalStateException("Cannot get a service of a closed pool");
		}
		return Optional.ofNullable(pool.get(key));
	}

	public synchronized ListeningExecutorService getOrAddService(final Key key, final Supplier<ListeningExecutorService> defaultValue) {
		if (closed.get()) {
			throw new IllegalStateException("Cannot get or add a service of a closed pool");
		}
		// ConcurrentHashMap computes the default at most once for an absent key, so concurrent
		// callers with the same key share one service. If the supplier returns null, nothing is
		// stored and null is returned.
		return pool.computeIfAbsent(key, ignore -> defaultValue.get());
	}


	public boolean removeAndClose(final Key key) {
		final ListeningExecutorService service;
		// After close, the map is only read, never changed. Any entry still present is a service
		// that close could not terminate, and this call tries to shut it down again.
		if (closed.get()) {
			service = pool.get(key);
		} else {
			service = pool.remove(key);
		}
		if (service != null) {
			// Returns false when the service has not terminated within one second; a missing key
			// counts as success.
			return MoreExecutors.shutdownAndAwaitTermination(service, 1, TimeUnit.SECONDS);
		} else {
			return true;
		}
	}

	public synchronized void close() {
		// compareAndSet makes only the first call do the shutdown; later calls return at once.
		if (closed.compareAndSet(false, true)) {
			// Each service that terminates within one second is removed. Those that do not stay in
			// the map and are counted in the exception.
			pool.values().removeIf(service -> MoreExecutors.shutdownAndAwaitTermination(service, 1, TimeUnit.SECONDS));
			if (!pool.isEmpty()) {
				throw new IllegalStateException("Could not terminate " + pool.size() + " services.");
			}
		}
	}


}
