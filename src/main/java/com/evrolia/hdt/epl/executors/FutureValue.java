/*
 * Caches a value produced on an updater thread and lets other threads wait for a fresh copy.
 * getValue, when the computation allows it, installs a new SettableFuture if the previous one is
 * done and passes it to waitFor. The updater thread completes that future through setValue, which
 * also stores the latest value. Depending on allowCancellation and on disposal, a cancellation is
 * retried, turned into OperationCanceledException, or answered with null or the last value.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.OperationCanceledException;

public class FutureValue<V> {

	public interface FutureValueComputation<V> {

		// used to check if getValue can / must be computed
		boolean canRequestUpdateThread();

		/**
		 * <li>Implementations <em>may</em> throw an {@link UnsupportedOperationException} if they don't support thread
		 * assertions.</li>
		 * 
		 * @see IThreadAssertion#isAllowedThread()
		 */
		boolean isUpdaterThread();

		/**
		 * Throws a {@link ThreadAssertionViolationError} when called from a thread that {@link #isUpdaterThread()}
		 * returns {@code false} for.
		 * <li>Implementations <em>may</em> throw an {@link UnsupportedOperationException} if they don't support thread
		 * assertions.</li>
		 * 
		 * @throws ThreadAssertionViolationError
		 * 
		 * @see IThreadAssertion#assertAllowedThread()
		 */
		void assertIsUpdaterThread();

		/**
		 *
		 * Requests that the updater thread computes the value.
		 *
		 * @param future
		 *            if the computation is canceled the {@code future} is cancelled.
		 *
		 *            <p>
		 *            Note that this method is <strong>not</strong> responsible for ensuring that {@code future} is
		 *            set with the new value. You have to do this yourself.
		 *
		 */
		void waitFor(SettableFuture<V> future);

	}

	private final Cancellables cancellables;

	private final FutureValueComputation<V> updater;
	private volatile SettableFuture<V> awaitedValue;
	private volatile V value;
	private volatile boolean disposed;

	public FutureValue(FutureValueComputation<V> updater, Cancellables cancellables) {
		this.updater = Preconditions.checkNotNull(updater);
		this.cancellables = Preconditions.checkNotNull(cancellables);
		// The awaited future starts out cancelled, so the first update always creates a fresh one,
		// and an early setValue finds a completed future whose set call has no effect.
		this.awaitedValue = SettableFuture.create();
		this.awaitedValue.cancel(true);
	}

	public V getValue(boolean updateIfNecessary, boolean allowCancellation)
			throws UncheckedExecutionException, OperationCanceledException {
		if (disposed) {
			if (allowCancellation) {
				throw new OperationCanceledException();
			} else {
				return null;
			}
		}
		V result = value;
		// If the computation cannot request an update, the cached value is returned even when it
		// is null. Otherwise an update happens when asked for or when nothing is cached yet.
		if (updater.canRequestUpdateThread() && (updateIfNecessary || result == null)) {
			return getUpdatedValue(allowCancellation);
		}
		return result;
	}

	public V getCurrentValue() {
		return value;
	}

	protected V getUpdatedValue(boolean allowCancellation) {
		int attempt = 0;
		while (true) {
			attempt++;
			// Readers share the pending future: a new one is installed only when the last one is
			// done, so concurrent callers usually wait on the same computation.
			SettableFuture<V> awaitedValue = this.awaitedValue;
			if (awaitedValue.isDone()) {
				awaitedValue = this.awaitedValue = newAwaitedValue();
			}

			try {

				updater.waitFor(awaitedValue);
				// waitFor must leave the future done; otherwise this throws
				// IllegalArgumentException, which is not caught here.
				Preconditions.checkArgument(awaitedValue.isDone());
				return value = Futures.getUnchecked(awaitedValue);
			} catch (UncheckedExecutionException e) {
				// A cancellation-type cause is retried unless one of three things holds: the
				// caller accepts cancellation (it throws), the value was disposed (it returns
				// null), or more than 100 attempts have failed (it returns the last cached value,
				// possibly null). Any other cause is rethrown.
				if (cancellables.isThrowableIndicatingCancellation(e.getCause())) {
					if (allowCancellation) {
						throw new OperationCanceledException();
					} else if (disposed) {
						return null;
					} else if (attempt > 100) {
						return value;
					}
				} else {
					throw e;
				}
			} catch (OperationCanceledException | CancellationException e) {
				if (allowCancellation) {
					throw new OperationCanceledException();
				} else if (disposed) {
					return null;
				} else if (attempt > 100) {
					return value;
				}
			}
		}
	}

	public void dispose() {
		if (disposed) {
			return;
		}
		// disposed is set before the thread check, so a call from the wrong thread still marks the
		// value disposed before it throws.
		disposed = true;
		assertUpdaterThread();
		// Readers that then reach getUnchecked see a cancellation and, with disposed set, return
		// null or throw OperationCanceledException.
		this.awaitedValue.cancel(true);
		this.value = null;
	}

	public void setValue(V value) {
		assertUpdaterThread();
		doSetValue(this.value, Preconditions.checkNotNull(value));
	}

	protected void assertUpdaterThread() {
		updater.assertIsUpdaterThread();
	}

	protected void doSetValue(V oldValue, V newValue) {
		// set succeeds only on a pending future; when none is pending, the value is still stored
		// for later reads.
		awaitedValue.set(newValue);
		this.value = Preconditions.checkNotNull(newValue);
	}

	protected SettableFuture<V> newAwaitedValue() {
		return SettableFuture.create();
	}
	
	protected Cancellables getCancellables() {
		return cancellables;
	}
	
	protected boolean isDisposed() {
		return disposed;
	}

}
