/*
 * Links Guava futures with Eclipse and Xtext cancellation in both directions.
 * createCancellationPropagatingFuture gives the factory a CancelIndicator that reads the cancelled
 * state of a SettableFuture, and that SettableFuture is then made to follow the returned future.
 * As a result, cancelling the result makes the indicator report true. catchCancellationThrowables
 * turns failures caused by OperationCanceledException, OperationCanceledError or
 * CancellationException into a cancelled result, and wraps that result so that cancelling it also
 * cancels the original.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.xtext.service.OperationCanceledError;
import org.eclipse.xtext.util.CancelIndicator;

public class Cancellables {

	protected static class CancellationForwardingScheduledFuture<T> extends CancellationForwardingFuture<T>
			implements ListenableScheduledFuture<T> {

		protected CancellationForwardingScheduledFuture(ListenableFuture<T> delegate,
				ListenableScheduledFuture<T> forwardTo) {
			super(delegate, forwardTo);
		}

		/**
		 * The cast holds because the constructor only accepts a ListenableScheduledFuture as
		 * forwardTo.
		 */
		ListenableScheduledFuture<T> getScheduledDelegate() {
			return (ListenableScheduledFuture<T>) forwardTo;
		}

		@Override
		public long getDelay(final TimeUnit unit) {
			return getScheduledDelegate().getDelay(unit);
		}

		@Override
		public int compareTo(final Delayed o) {
			return getScheduledDelegate().compareTo(o);
		}
	}

	public <T> ListenableFuture<T> createCancellationPropagatingFuture(final CancellableFutureFactory<T> factory) {
		// The indicator must exist before the work does, so delegate starts empty and the
		// indicator reports false until delegate is linked to the result below.
		final SettableFuture<T> delegate = SettableFuture.create();
		final CancelIndicator cancelIndicator = () -> delegate.isCancelled();
		final ListenableFuture<T> result = catchCancellationThrowables(factory.create(cancelIndicator));
		// From here on, delegate completes along with result, so cancelling result leaves delegate
		// cancelled and the indicator returns true.
		delegate.setFuture(result);
		return result;
	}

	public <T> ListenableFuture<T> createCancellationPropagatingFuture(final CancelIndicator other,
			final CancellableFutureFactory<T> factory) {
		final SettableFuture<T> delegate = SettableFuture.create();
		// Also honours an outer indicator: when other reports cancellation, delegate is cancelled,
		// and setFuture passes that cancellation on to result, so the returned future ends up
		// cancelled too.
		final CancelIndicator cancelIndicator = () -> {
			if (delegate.isCancelled()) {
				return true;
			} else if (other.isCanceled()) {
				delegate.cancel(true);
				return true;
			} else {
				return false;
			}

		};
		final ListenableFuture<T> result = catchCancellationThrowables(factory.create(cancelIndicator));
		delegate.setFuture(result);
		return result;
	}

	public <T> ListenableFuture<T> catchCancellationThrowables(final ListenableFuture<T> original) {
		final SettableFuture<T> result = SettableFuture.create();
		// A value passes straight through; a cancellation-type failure cancels result, so callers
		// see isCancelled instead of an exception; any other failure becomes result's exception.
		Futures.addCallback(original, new FutureCallback<T>() {

			@Override
			public void onSuccess(final T value) {
				result.set(value);
			}

			@Override
			public void onFailure(final Throwable t) {
				if (isThrowableIndicatingCancellation(t)) {
					result.cancel(true);
				} else {
					result.setException(t);
				}
			}
		}, MoreExecutors.directExecutor());

		// The scheduled wrapper keeps getDelay and compareTo available, which
		// ConditionallyReschedulable reads through Delayed to judge a pending run.
		if (original instanceof ListenableScheduledFuture) {
			return new CancellationForwardingScheduledFuture<>(result, (ListenableScheduledFuture) original);
		} else {
			return new CancellationForwardingFuture<>(result, original);
		}
	}

	public boolean isThrowableIndicatingCancellation(final Throwable t) {
		// Guava hands a cancelled original to onFailure as a CancellationException, so this check
		// also turns a cancelled original into a cancelled result.
		if (t instanceof OperationCanceledException || t instanceof OperationCanceledError
				|| t instanceof CancellationException) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads state from the wrapped delegate but sends cancellation on to forwardTo, the future
	 * actually doing the work.
	 */
	protected static class CancellationForwardingFuture<T>
			extends ForwardingListenableFuture.SimpleForwardingListenableFuture<T> {

		protected final ListenableFuture<T> forwardTo;

		protected CancellationForwardingFuture(final ListenableFuture<T> delegate,
				final ListenableFuture<T> forwardTo) {
			super(delegate);
			this.forwardTo = forwardTo;
		}

		@Override
		public boolean cancel(final boolean mayInterruptIfRunning) {
			// Returns true only when the wrapper itself was cancelled and forwardTo had either
			// already finished or accepted the cancel. If the wrapper was already done, the
			// short-circuit leaves forwardTo alone.
			if ((super.cancel(mayInterruptIfRunning)
					&& (forwardTo.isDone() || forwardTo.cancel(mayInterruptIfRunning)))) {
				return true;
			} else {
				return false;
			}
		}
	}

}
