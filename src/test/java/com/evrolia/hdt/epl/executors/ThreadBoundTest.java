/*
 * Tests for thread-bound executors and their pool. StandardThreadBound runs work on its own named
 * thread and cancels queued tasks on close. ScheduledThreadBound keeps its delays and cancels
 * pending work when it or the pool closes. ExecutorServicesPool shares keyed services and refuses
 * every use after close. BiThreadAssertion checks readers and writers separately.
 */
package com.evrolia.hdt.epl.executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class ThreadBoundTest {

	private final ExecutorServicesPool pool = new ExecutorServicesPool();

	@After
	public void closePool() {
		pool.close();
	}

	/**
	 * The test thread is not the bound thread. Work passed to syncExec or asyncExec runs on the
	 * bound thread, and syncExec returns the callable's result.
	 */
	@Test
	public void standardThreadBoundRunsWorkOnItsThread() throws Exception {
		StandardThreadBound bound = new StandardThreadBound(pool);
		assertFalse(bound.isCurrentThread());
		assertThrows(ThreadAssertionViolationError.class, bound::assertCurrentThread);
		assertTrue(bound.syncExec(() -> {
			bound.assertCurrentThread();
			return bound.isCurrentThread();
		}));
		AtomicInteger runs = new AtomicInteger();
		bound.asyncExec(() -> {
			bound.assertCurrentThread();
			runs.incrementAndGet();
		}).get(5, TimeUnit.SECONDS);
		assertEquals(1, runs.get());
		assertEquals("StandardThreadBound", bound.asyncExec(() -> Thread.currentThread().getName())
				.get(5, TimeUnit.SECONDS).replaceAll("-\\d+$", ""));
		// A checked IOException thrown inside syncExec reaches the caller as an
		// UncheckedExecutionException whose cause is that IOException.
		UncheckedExecutionException failure = assertThrows(UncheckedExecutionException.class,
				() -> bound.syncExec(() -> {
					throw new IOException("failed");
				}));
		assertTrue(failure.getCause() instanceof IOException);
	}

	@Test
	public void shutdownNowCancelsTasksThatNeverStarted() throws Exception {
		StandardThreadBound bound = new StandardThreadBound(pool);
		CountDownLatch started = new CountDownLatch(1);
		bound.asyncExec(() -> {
			started.countDown();
			// A latch that is never counted down blocks this task forever, so the next task stays
			// queued behind it.
			new CountDownLatch(1).await();
			return null;
		});
		ListenableFuture<?> queued = bound.asyncExec(() -> {});
		// Waiting here ensures the first task is running, so queued has definitely not started.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// the blocked task keeps the executor from terminating, so close ends in shutdownNow
		bound.close();
		assertTrue(queued.isCancelled());
	}

	@Test
	public void scheduledThreadBoundSchedulesAndCancelsOnClose() throws Exception {
		ScheduledThreadBound bound = new ScheduledThreadBound(pool);
		// isCurrentThread answers true inside the task, showing that scheduled work runs on the
		// bound thread.
		ListenableScheduledFuture<Boolean> soon = bound.schedule(bound::isCurrentThread, 10, TimeUnit.MILLISECONDS);
		assertTrue(soon.get(5, TimeUnit.SECONDS));
		ListenableScheduledFuture<?> later = bound.schedule(() -> {}, 1, TimeUnit.HOURS);
		// A remaining delay above 30 minutes shows that the 1-hour delay was kept.
		assertTrue(later.getDelay(TimeUnit.MINUTES) > 30);
		bound.close();
		assertTrue(later.isCancelled());

		ScheduledThreadBound pooled = new ScheduledThreadBound(pool);
		ListenableScheduledFuture<?> pending = pooled.schedule(() -> "never", 1, TimeUnit.HOURS);
		// Closing the pool, not the bound, also cancels pending scheduled work of a bound created
		// on it.
		pool.close();
		assertTrue(pending.isCancelled());
	}

	@Test
	public void poolSharesServicesByKeyAndRefusesUseAfterClose() {
		AtomicInteger created = new AtomicInteger();
		ExecutorServicesPool.Key key = ExecutorServicesPool.key("shared");
		ListeningExecutorService first = pool.getOrAddService(key, () -> {
			created.incrementAndGet();
			return MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
		});
		// An equal key made anew returns the first service, and the second supplier is not called,
		// so created stays 1.
		assertSame(first, pool.getOrAddService(ExecutorServicesPool.key("shared"), () -> null));
		assertEquals(1, created.get());
		assertSame(first, pool.getService(key).get());
		// removeAndClose answers true and shuts the service down, and the key then maps to an
		// empty Optional.
		assertTrue(pool.removeAndClose(key));
		assertTrue(first.isShutdown());
		assertFalse(pool.getService(key).isPresent());

		ListeningExecutorService added = pool.createService(MoreExecutors::newDirectExecutorService);
		// Closing the pool shuts down services added without a key too. Afterwards every lookup or
		// addition throws IllegalStateException.
		pool.close();
		assertTrue(added.isShutdown());
		assertThrows(IllegalStateException.class, () -> pool.getService(key));
		assertThrows(IllegalStateException.class, () -> pool.getOrAddService(key, () -> null));
		assertThrows(IllegalStateException.class, () -> pool.addService(MoreExecutors.newDirectExecutorService()));
		assertThrows(IllegalStateException.class, () -> pool.createService(MoreExecutors::newDirectExecutorService));
	}

	@Test
	public void threadAssertionsSeparateReadersAndWriters() throws Exception {
		Thread main = Thread.currentThread();
		IThreadAssertion onMain = () -> Thread.currentThread() == main;
		// The first assertion governs readers and the second governs writers. The one-argument
		// form applies onMain to readers as well.
		BiThreadAssertion both = new BiThreadAssertion(IThreadAssertion.any(), onMain);
		BiThreadAssertion single = new BiThreadAssertion(onMain);
		both.assertAllowedWriterThread();
		both.assertAllowedReaderThread();
		single.assertAllowedReaderThread();
		IThreadAssertion.any().assertAllowedThread();
		// none() rejects every thread, including the test thread.
		assertThrows(ThreadAssertionViolationError.class, () -> IThreadAssertion.none().assertAllowedThread());

		StandardThreadBound other = new StandardThreadBound(pool);
		// On another thread, both allows reading but rejects writing, and single rejects reading.
		other.syncExec(() -> {
			assertTrue(both.isAllowedReaderThread());
			assertTrue(both.reader().isAllowedThread());
			assertFalse(both.isAllowedWriterThread());
			assertThrows(ThreadAssertionViolationError.class, both::assertAllowedWriterThread);
			assertFalse(single.isAllowedReaderThread());
			assertThrows(ThreadAssertionViolationError.class, single::assertAllowedReaderThread);
		});
	}
}
