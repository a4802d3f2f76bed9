/*
 * Waits for futures and reports their outcome as unchecked exceptions. getUnchecked with a timeout
 * waits without being interrupted and rewraps a failure cause, as ExecutionError for an Error or
 * as UncheckedExecutionException otherwise, while TimeoutException stays checked.
 * wasCompletedNormally tells a successful future apart from one that failed, was cancelled or is
 * still pending.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MoreFutures {
	/**
	 * Waits for the given future to complete.
	 *
	 * <p>
	 * The peculiarity of this method is that like {@link Futures#getUnchecked} it turns checked exceptions into
	 * unchecked ones. That is, if the {@link Future} fails with an {@link ExecutionException} it gets unwrapped and
	 * wrapped in an unchecked exception instead. The rules for determining which unchecked exception to throw are the
	 * same as in {@link Futures#getUnchecked}
	 *
	 *
	 * <p>
	 * Note that the future is <strong>not</strong> guaranteed to be complete once the method returns. The most notable
	 * example is the {@link TimeoutException}.
	 *
	 * @param <V>
	 *            The return type of the future.
	 * @param future
	 *            The future to retrieve the value for.
	 * @param timeout
	 *            The maximum amount of time to wait for the future. See {@link Future#get(long, TimeUnit)}.
	 * @param unit
	 *            The unit that {@code timeout} is specified in.
	 * @return If the future was succesful, returns the result of the completed future.
	 * @throws TimeoutException
	 *             if the wait timed out before the {@code future} could be completed. This is a checked exception,
	 *             since it is quite common/expected.
	 * @see Futures#getUnchecked(Future).
	 *
	 */
	public static <V> V getUnchecked(final Future<V> future, final long timeout, final TimeUnit unit)
			throws TimeoutException {
		Preconditions.checkNotNull(future);
		try {
			// getUninterruptibly keeps waiting through interrupts and restores the interrupt flag
			// afterwards; a cancelled future surfaces as CancellationException, which passes
			// through untouched.
			return Uninterruptibles.getUninterruptibly(future, timeout, unit);
		} catch (final ExecutionException e) {
			// this will throw some unchecked exception. There
			// is (apparently) no better way to do this in guava.
			wrapAndThrowUnchecked(e.getCause());
			// This line is unreachable because wrapAndThrowUnchecked always throws; Java still
			// requires the branch to end in a return or a throw.
			throw new AssertionError(); // we should never get here.
		}
	}

	public static boolean wasCompletedNormally(final Future<?> future) {
		if (future.isDone()) {
			try {
				// A failed or cancelled future throws here and counts as not normal.
				Futures.getUnchecked(future);
				return true;
			} catch (Exception | ExecutionError e) {
				return false;
			}
		} else {
			return false;
		}
	}

	private static void wrapAndThrowUnchecked(Throwable cause) {
		// Errors are kept apart because ExecutionError is itself an Error, matching how
		// Futures.getUnchecked treats them.
		if (cause instanceof Error) {
			throw new ExecutionError((Error) cause);
		}
		throw new UncheckedExecutionException(cause);
	}

}
