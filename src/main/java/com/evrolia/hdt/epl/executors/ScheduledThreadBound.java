/*
 * Runs work on a single scheduling thread whose executor cancels pending work on shutdown. Each
 * submitted task that is itself a Future is wrapped in TaskCancellingScheduledFuture, so
 * cancelling the executor's queue entry also cancels that task. The schedule methods reach this
 * executor through Guava's listening decorator. The superclass receives the pool and holds
 * executorService, which is built by createExecutorService.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.util.concurrent.ForwardingFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Single-threaded threadbound whose executor intercepts
 * {@link CancellingScheduledThreadPoolExecutor#shutdownNow()} to make sure all tasks are cancelled besides rejecting
 * any new tasks.
 */
public class ScheduledThreadBound extends StandardThreadBound {

	protected static class CancellingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

		protected CancellingScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
			super(corePoolSize, threadFactory);
			// Delayed tasks still waiting at shutdown are dropped rather than run.
			setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		}

		@Override
		protected <V> RunnableScheduledFuture<V> decorateTask(final Runnable runnable,
				final RunnableScheduledFuture<V> task) {
			// When the submitted task is itself a Future, the executor's queue entry is wrapped so
			// that cancelling the entry also cancels that task.
			if (runnable instanceof Future<?>) {
				return new TaskCancellingScheduledFuture<V>(task, (Future<?>) runnable);
			}
			return super.decorateTask(runnable, task);
		}

		@Override
		protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task) {
			if (callable instanceof Future<?>) {
				return new TaskCancellingScheduledFuture<V>(task, (Future<?>) callable);
			}
			return super.decorateTask(callable, task);
		}

		@Override
		public List<Runnable> shutdownNow() {
			return shutdownAndCancel(() -> super.shutdownNow());
		}
	}

	/**
	 * Passes run, delay, ordering and periodicity to the executor's own task, while pairing that
	 * task with a second future to cancel.
	 */
	static class TaskCancellingScheduledFuture<V> extends ForwardingFuture<V> implements RunnableScheduledFuture<V> {

		private final RunnableScheduledFuture<V> delegate;
		private final Future<?> alsoCancel;

		TaskCancellingScheduledFuture(RunnableScheduledFuture<V> delegate, Future<?> alsoCancel) {
			this.delegate = delegate;
			this.alsoCancel = alsoCancel;
		}

		@Override
		public void run() {
			delegate().run();
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// The paired future is cancelled only when cancelling the executor's task succeeded,
			// so a task that already finished or was already cancelled leaves it untouched.
			if (super.cancel(mayInterruptIfRunning)) {
				alsoCancel.cancel(mayInterruptIfRunning);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return delegate().getDelay(unit);
		}

		@Override
		public int compareTo(Delayed o) {
			return delegate().compareTo(o);
		}

		@Override
		public boolean isPeriodic() {
			return delegate().isPeriodic();
		}

		@Override
		protected RunnableScheduledFuture<? extends V> delegate() {
			return delegate;
		}
	}

	@Inject
	public ScheduledThreadBound(ExecutorServicesPool servicesPool) {
		super(servicesPool);
	}

	@Override
	protected ListeningScheduledExecutorService createExecutorService(ThreadFactory actualThreadFactory) {
		// A single core thread keeps all scheduled work on one thread, run in order of due time.
		ScheduledThreadPoolExecutor base = new CancellingScheduledThreadPoolExecutor(1, actualThreadFactory);
		return MoreExecutors.listeningDecorator(base);
	}

	public ListenableScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
		// The cast holds when executorService is the service returned by createExecutorService
		// above.
		return ((ListeningScheduledExecutorService) executorService).schedule(runnable, delay, timeUnit);
	}

	public <Result> ListenableScheduledFuture<Result> schedule(
			Callable<Result> task, long delay, TimeUnit timeUnit) {
		return ((ListeningScheduledExecutorService) executorService).schedule(task, delay, timeUnit);
	}

}
