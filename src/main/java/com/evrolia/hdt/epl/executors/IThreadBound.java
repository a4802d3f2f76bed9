/*
 * Ties work to one thread: the thread check becomes isCurrentThread, and all execution funnels
 * into the abstract asyncExec(Callable). The Runnable forms wrap the task with Executors.callable.
 * The synchronous forms block on the asynchronous future with Futures.getUnchecked, so failures
 * arrive as UncheckedExecutionException or ExecutionError and cancellation as
 * CancellationException.
 */
package com.evrolia.hdt.epl.executors;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;

public interface IThreadBound extends com.evrolia.hdt.epl.executors.IThreadAssertion {

	/**
	 * @return is the current thread the bound thread
	 */
	boolean isCurrentThread();

	@Override
	default boolean isAllowedThread() {
		return isCurrentThread();
	}

	/**
	 * Asserts that code is being executed in the {@link IThreadBound#isCurrentThread() current} thread.
	 */
	default void assertCurrentThread() {
		assertAllowedThread();
	}

	default void syncExec(Runnable runnable) throws UncheckedExecutionException, CancellationException {
		syncExec(Executors.callable(runnable));
	}

	default ListenableFuture<?> asyncExec(Runnable runnable) throws CancellationException {
		// The future returned for a Runnable completes with null.
		return asyncExec(Executors.callable(runnable, null));
	}

	default <Result> Result syncExec(Callable<Result> callable) throws UncheckedExecutionException, CancellationException {
		return Futures.getUnchecked(asyncExec(callable));
	}

	<Result> ListenableFuture<Result> asyncExec(Callable<Result> callable) throws CancellationException;

}
