/*
 * Keeps at most one pending run, created by a ScheduledFutureFactory, and decides on each request
 * whether that run can serve or must be replaced. markDirty sets a flag meaning new work needs a
 * fresh run. schedule and reconcileIfIdle then either reuse the current future, when it is due
 * soon enough and has not failed, or cancel it and create a new one, which clears the flag. Every
 * public method must run on the scheduling thread given to the constructor.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class ConditionallyReschedulable {

	public interface ScheduledFutureFactory {

		ListenableFuture<?> createFuture(long delay, TimeUnit unit);

		boolean isReusableStage();

	}

	private final IThreadBound schedulingThread;

	private final ScheduledFutureFactory futureFactory;

	private volatile ListenableFuture<?> scheduledProcessChanges;
	private volatile boolean shouldSchedule;

	public ConditionallyReschedulable(IThreadBound schedulingThread, ScheduledFutureFactory factory) {
		this.schedulingThread = Preconditions.checkNotNull(schedulingThread);
		this.futureFactory = Preconditions.checkNotNull(factory);
		// Starting from a completed future makes the first reconcileIfIdle schedule a run rather
		// than return this placeholder.
		scheduledProcessChanges = Futures.immediateFuture(null);
	}

	public void markDirty() {
		assertIsSchedulingThread();
		shouldSchedule = true;
	}

	public ListenableFuture<?> reconcileIfIdle(long delay, TimeUnit timeUnit) {
		assertIsSchedulingThread();
		// A run that is still pending is returned as is, without marking dirty, so repeated calls
		// while busy do not pile up runs.
		if (!scheduledProcessChanges.isDone()) {
			return scheduledProcessChanges;
		}
		markDirty();
		return schedule(true, delay, timeUnit);
	}

	public ListenableFuture<?> schedule(boolean reuseExisting, long delay, TimeUnit timeUnit) {
		assertIsSchedulingThread();
		if (delay <= 0) {
			// A zero or negative delay skips the reuse rules. With delay 0 and threshold 2 ms, a
			// clean run due within 2 ms is kept; otherwise a new run is created at once.
			return doSchedule(0, 2);
		} else {
			return doSchedule(reuseExisting, delay, timeUnit);
		}
	}

	private void assertIsSchedulingThread() {
		schedulingThread.assertCurrentThread();
	}

	private ListenableFuture<?> doSchedule(boolean reuseExisting, long delay, TimeUnit timeUnit) {
		long delayMillis = timeUnit.toMillis(delay);
		ListenableFuture<?> current = scheduledProcessChanges;
		// When dirty, reuse needs the caller's consent, a factory that allows it, and a pending
		// future due no later than the requested delay. For example, a 500 ms request keeps a run
		// due in 300 ms but not one due in 800 ms. The flag stays set when the run is reused.
		if (shouldSchedule && reuseExisting && futureFactory.isReusableStage()
				&& isCurrentFutureGoodEnough(current, delayMillis)) {
			if (!scheduledProcessChanges.isDone()) {
				return current;
			}
		}
		return doSchedule(delayMillis, delayMillis);
	}

	private boolean isCurrentFutureGoodEnough(ListenableFuture<?> scheduledProcessChanges, long thresholdMillis) {
		// Only futures that expose a delay are compared; any other future passes this test.
		if (scheduledProcessChanges instanceof Delayed) {
			long currentDelay = ((Delayed) scheduledProcessChanges).getDelay(TimeUnit.MILLISECONDS);
			if (currentDelay > thresholdMillis) {
				return false;
			}
		}

		// A future that finished with an exception or a cancellation is never good enough, while
		// one that completed normally is.
		if (scheduledProcessChanges.isDone() && !MoreFutures.wasCompletedNormally(scheduledProcessChanges)) {
			return false;
		}
		return true;
	}

	private ListenableFuture<?> doSchedule(long delayMillis, long thresholdMillis) {
		ListenableFuture<?> current = scheduledProcessChanges;
		// When not dirty, a current future that is due soon enough, or that completed normally, is
		// returned even if it is already done.
		if (!shouldSchedule) {
			if (isCurrentFutureGoodEnough(current, thresholdMillis)) {
				return current;
			}
		}

		// cancel(false) lets a run that is already executing finish; cancelling a future that has
		// already completed has no effect.
		current.cancel(false);
		shouldSchedule = false;

		return scheduledProcessChanges = futureFactory.createFuture(delayMillis, TimeUnit.MILLISECONDS);
	}

}
