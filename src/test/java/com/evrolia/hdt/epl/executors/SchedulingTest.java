/*
 * Tests for work bound to a single scheduled thread. They check ConditionallyReschedulable reusing
 * or replacing a pending run, and FutureValue passing values from an updater thread to waiting
 * callers. They also cover MoreFutures unwrapping and judging outcomes, and the executor package's
 * instance-based Cancellables. Each test uses the pool and the ScheduledThreadBound fields, and
 * the pool is closed after every test.
 */
package com.evrolia.hdt.epl.executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.xtext.service.OperationCanceledError;
import org.eclipse.xtext.util.CancelIndicator;
import org.junit.After;
import org.junit.Test;

public class SchedulingTest {

	/**
	 * JUnit 4 creates a new instance for each test method, so every test gets its own pool and
	 * bound thread.
	 */
	private final ExecutorServicesPool pool = new ExecutorServicesPool();
	private final ScheduledThreadBound bound = new ScheduledThreadBound(pool);

	@After
	public void closePool() {
		pool.close();
	}

	/**
	 * The reschedulable may only be used on the bound thread, so the steps run inside syncExec. A
	 * later request (2 h after a pending 1 h run) reuses the pending run. A sooner one (1 min)
	 * cancels it and replaces it.
	 */
	@Test
	public void reschedulableReusesOrReplacesThePendingRun() {
		AtomicBoolean fail = new AtomicBoolean();
		ConditionallyReschedulable reschedulable = new ConditionallyReschedulable(bound,
				new ConditionallyReschedulable.ScheduledFutureFactory() {
					@Override
					public ListenableFuture<?> createFuture(long delay, TimeUnit unit) {
						if (fail.get()) {
							// While fail is set, the factory returns a future that has already
							// failed with OperationCanceledError. The test uses this to get a
							// failed run.
							return Futures.immediateFailedFuture(new OperationCanceledError(new OperationCanceledException()));
						}
						return bound.schedule(() -> {}, delay, unit);
					}

					@Override
					public boolean isReusableStage() {
						return true;
					}
				});
		assertThrows(ThreadAssertionViolationError.class, reschedulable::markDirty);
		bound.syncExec(() -> {
			reschedulable.markDirty();
			ListenableFuture<?> first = reschedulable.schedule(true, 1, TimeUnit.HOURS);
			assertSame(first, reschedulable.schedule(true, 2, TimeUnit.HOURS));
			ListenableFuture<?> sooner = reschedulable.schedule(true, 1, TimeUnit.MINUTES);
			assertNotSame(first, sooner);
			assertTrue(first.isCancelled());
			// An idle reconcile with a 1-second delay returns the run that is already pending 1
			// minute ahead.
			assertSame(sooner, reschedulable.reconcileIfIdle(1, TimeUnit.SECONDS));

			// a run that failed with OperationCanceledError is replaced, not reused
			fail.set(true);
			reschedulable.markDirty();
			// Scheduling the failing run cancels the earlier sooner run. After the factory
			// recovers, the idle reconcile creates a fresh run that is not done, and a 2-hour
			// schedule reuses it.
			ListenableFuture<?> failed = reschedulable.schedule(true, 1, TimeUnit.SECONDS);
			assertTrue(sooner.isCancelled());
			fail.set(false);
			ListenableFuture<?> next = reschedulable.reconcileIfIdle(1, TimeUnit.HOURS);
			assertNotSame(failed, next);
			assertFalse(next.isDone());
			assertSame(next, reschedulable.schedule(true, 2, TimeUnit.HOURS));
		});
	}

	/**
	 * The computation's waitFor either cancels the request or asks the bound thread to set "value
	 * N" from an increasing counter. setValue off the bound thread throws. A second
	 * getValue(false, true) answers "value 1" again.
	 */
	@Test
	public void futureValueWaitsForTheUpdaterThread() {
		AtomicInteger requests = new AtomicInteger();
		AtomicInteger cancelFirst = new AtomicInteger();
		AtomicReference<FutureValue<String>> holder = new AtomicReference<>();
		FutureValue<String> value = new FutureValue<>(new FutureValue.FutureValueComputation<String>() {
			@Override
			public boolean canRequestUpdateThread() {
				return true;
			}

			@Override
			public boolean isUpdaterThread() {
				return bound.isCurrentThread();
			}

			@Override
			public void assertIsUpdaterThread() {
				bound.assertCurrentThread();
			}

			@Override
			public void waitFor(SettableFuture<String> future) {
				// getAndDecrement means a count of 1 cancels exactly the next waitFor call. After
				// that it is below zero and values are set.
				if (cancelFirst.getAndDecrement() > 0) {
					future.cancel(true);
					return;
				}
				// holder is needed because the anonymous computation is created before value
				// exists.
				bound.syncExec(() -> holder.get().setValue("value " + requests.incrementAndGet()));
			}
		}, new Cancellables());
		holder.set(value);
		assertThrows(ThreadAssertionViolationError.class, () -> value.setValue("wrong thread"));
		assertEquals("value 1", value.getValue(true, true));
		assertEquals("value 1", value.getValue(false, true));

		// a cancelled request is retried unless cancellation is allowed
		cancelFirst.set(1);
		// The first waitFor cancels and the retry sets "value 2". With the second argument true,
		// the same single cancellation instead surfaces as an OperationCanceledException.
		assertEquals("value 2", value.getValue(true, false));
		cancelFirst.set(1);
		assertThrows(OperationCanceledException.class, () -> value.getValue(true, true));

		// After dispose on the bound thread, getValue(false, true) throws an
		// OperationCanceledException, while getValue(false, false) returns null.
		bound.syncExec(value::dispose);
		assertThrows(OperationCanceledException.class, () -> value.getValue(false, true));
		assertNull(value.getValue(false, false));
	}

	/**
	 * getUnchecked returns the value, throws TimeoutException for a pending future after 1 ms,
	 * wraps an IOException in UncheckedExecutionException and wraps an Error in ExecutionError.
	 * wasCompletedNormally is true only for success. Failure, an OperationCanceledError failure,
	 * cancellation and a pending future all give false.
	 */
	@Test
	public void moreFuturesUnwrapAndJudgeOutcomes() throws Exception {
		assertEquals("done", MoreFutures.getUnchecked(Futures.immediateFuture("done"), 1, TimeUnit.SECONDS));
		assertThrows(TimeoutException.class,
				() -> MoreFutures.getUnchecked(SettableFuture.create(), 1, TimeUnit.MILLISECONDS));
		assertThrows(UncheckedExecutionException.class, () -> MoreFutures
				.getUnchecked(Futures.immediateFailedFuture(new IOException()), 1, TimeUnit.SECONDS));
		assertThrows(ExecutionError.class, () -> MoreFutures
				.getUnchecked(Futures.immediateFailedFuture(new AssertionError()), 1, TimeUnit.SECONDS));

		assertTrue(MoreFutures.wasCompletedNormally(Futures.immediateFuture(null)));
		assertFalse(MoreFutures.wasCompletedNormally(Futures.immediateFailedFuture(new IOException())));
		assertFalse(MoreFutures.wasCompletedNormally(
				Futures.immediateFailedFuture(new OperationCanceledError(new OperationCanceledException()))));
		assertFalse(MoreFutures.wasCompletedNormally(Futures.immediateCancelledFuture()));
		assertFalse(MoreFutures.wasCompletedNormally(SettableFuture.create()));
	}

	/**
	 * This mirrors the static Cancellables cases with the executor package's instance methods.
	 * Here a failure with OperationCanceledError counts as cancellation.
	 */
	@Test
	public void executorCancellablesTurnCancellationFailuresIntoCancelledFutures() {
		Cancellables cancellables = new Cancellables();
		ListenableFuture<Object> failed = cancellables.catchCancellationThrowables(
				Futures.immediateFailedFuture(new OperationCanceledError(new OperationCanceledException())));
		assertTrue(failed.isCancelled());

		SettableFuture<String> original = SettableFuture.create();
		ListenableFuture<String> wrapped = cancellables.catchCancellationThrowables(original);
		assertTrue(wrapped.cancel(true));
		assertTrue(original.isCancelled());

		AtomicReference<CancelIndicator> received = new AtomicReference<>();
		ListenableFuture<String> future = cancellables.createCancellationPropagatingFuture(ci -> {
			received.set(ci);
			return SettableFuture.create();
		});
		assertFalse(received.get().isCanceled());
		future.cancel(true);
		assertTrue(received.get().isCanceled());

		AtomicBoolean outer = new AtomicBoolean();
		SettableFuture<String> work = SettableFuture.create();
		ListenableFuture<String> withOuter = cancellables.createCancellationPropagatingFuture(outer::get, ci -> {
			received.set(ci);
			return work;
		});
		outer.set(true);
		assertTrue(received.get().isCanceled());
		assertTrue(withOuter.isCancelled());
		assertTrue(work.isCancelled());
	}
}
