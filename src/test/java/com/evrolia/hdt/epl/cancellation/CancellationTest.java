/*
 * Tests for the cancellation helpers. They check how CancelIndicators wraps, combines and listens
 * to plain indicators, and how it derives indicators from futures, resource sets, resources and
 * progress monitors. They cover logging of cancellation queries and the Cancellables helpers.
 * Those helpers hand a CancelIndicator to a future factory and tie its state to the returned
 * future. They also turn cancellation throwables into cancelled futures. Each test builds its own
 * indicators and futures.
 */
package com.evrolia.hdt.epl.cancellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.util.CancelIndicator;
import org.junit.Test;

public class CancellationTest {

	/**
	 * A combination reads as canceled when either side does. NEVER combined with plain follows the
	 * flag, and ALWAYS combined with plain is canceled at once.
	 */
	@Test
	public void cancelIndicatorsWrapCombineAndListen() {
		AtomicBoolean flag = new AtomicBoolean();
		CancelIndicator plain = flag::get;
		FluentCancelIndicator wrapped = CancelIndicators.from(plain);
		FluentCancelIndicator combined = CancelIndicators.from(CancelIndicators.NEVER, plain);
		assertFalse(wrapped.isCanceled());
		assertFalse(combined.isCanceled());
		assertFalse(CancelIndicators.NEVER.combine(plain).isCanceled());
		assertTrue(CancelIndicators.ALWAYS.combine(plain).isCanceled());
		flag.set(true);
		assertTrue(wrapped.isCanceled());
		assertTrue(combined.isCanceled());
		assertTrue(CancelIndicators.NEVER.combine(plain).isCanceled());
		assertTrue(wrapped.combine(CancelIndicators.NEVER).isCanceled());
		// A plain lambda indicator does not accept listeners: addListener answers false.
		assertFalse(CancelIndicators.addListener(plain, () -> {}));
	}

	/**
	 * All four future-based indicators accept a listener, but the listeners run only on
	 * cancellation. Completing two futures leaves runs at 0, and cancelling the other two brings
	 * it to 2.
	 */
	@Test
	public void futureIndicatorsRunListenersOnCancellationOnly() {
		AtomicInteger runs = new AtomicInteger();
		SettableFuture<String> cancelled = SettableFuture.create();
		SettableFuture<String> completed = SettableFuture.create();
		CompletableFuture<String> cancelledCf = new CompletableFuture<>();
		CompletableFuture<String> completedCf = new CompletableFuture<>();
		assertTrue(CancelIndicators.from(cancelled).addListener(runs::incrementAndGet));
		assertTrue(CancelIndicators.from(completed).addListener(runs::incrementAndGet));
		assertTrue(CancelIndicators.from(cancelledCf).addListener(runs::incrementAndGet));
		assertTrue(CancelIndicators.from(completedCf).addListener(runs::incrementAndGet));
		completed.set("done");
		completedCf.complete("done");
		assertEquals(0, runs.get());
		cancelled.cancel(false);
		cancelledCf.cancel(false);
		assertEquals(2, runs.get());
		assertTrue(CancelIndicators.from(cancelled).isCanceled());
		assertTrue(CancelIndicators.from(cancelledCf).isCanceled());
		assertFalse(CancelIndicators.from(completedCf).isCanceled());

		// a combined indicator registers with both sides
		SettableFuture<String> other = SettableFuture.create();
		// Only the future side of this combination can fire, and cancelling it raises runs from 2
		// to 3.
		CancelIndicators.from(CancelIndicators.from(other), () -> false).addListener(runs::incrementAndGet);
		other.cancel(false);
		assertEquals(3, runs.get());
	}

	/**
	 * With the logger at WARN, withLogging at DEBUG returns the same indicator unchanged. At WARN,
	 * two canceled queries log exactly one message.
	 */
	@Test
	public void withLoggingLogsOnceAndOnlyWhenEnabled() {
		Logger logger = Logger.getLogger("cancellation-test");
		List<String> messages = new ArrayList<>();
		// The appender collects the rendered messages so the test can count them and read their
		// text.
		logger.addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		logger.setLevel(Level.WARN);
		FluentCancelIndicator indicator = CancelIndicators.from((CancelIndicator) () -> true);
		assertSame(indicator, indicator.withLogging(logger, Level.DEBUG));

		FluentCancelIndicator logging = indicator.withLogging(logger, Level.WARN);
		assertTrue(logging.isCanceled());
		assertTrue(logging.isCanceled());
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains("queried and answered true"));
	}

	/**
	 * The set-based indicator follows the set's outdated flag. The resource-based indicator, made
	 * before markOutdated, stays canceled after markSynced, while a fresh indicator from the
	 * synced set is not canceled.
	 */
	@Test
	public void derivedIndicatorsFollowResourceSetsAndMonitors() {
		XtextResourceSet set = new XtextResourceSet();
		FluentCancelIndicator outdated = CancelIndicators.from(set);
		ResourceImpl resource = new ResourceImpl();
		set.getResources().add(resource);
		FluentCancelIndicator stamped = CancelIndicators.from(resource);
		assertFalse(outdated.isCanceled());
		set.markOutdated();
		assertTrue(outdated.isCanceled());
		set.markSynced();
		assertFalse(set.isOutdated());
		assertTrue(stamped.isCanceled());
		assertFalse(CancelIndicators.from(set).isCanceled());

		// A plain ResourceSetImpl, which is not an XtextResourceSet, yields the shared NEVER
		// instance.
		assertSame(CancelIndicators.NEVER, CancelIndicators.from(new ResourceSetImpl()));

		NullProgressMonitor monitor = new NullProgressMonitor();
		FluentCancelIndicator fromMonitor = ProgressMonitorBasedCancellation.from(monitor);
		AtomicBoolean flag = new AtomicBoolean();
		// This indicator reads as canceled when either the flag or the monitor says so. Here only
		// the flag is later set.
		FluentCancelIndicator either = ProgressMonitorBasedCancellation.from(flag::get, new NullProgressMonitor());
		assertFalse(fromMonitor.isCanceled());
		monitor.setCanceled(true);
		assertTrue(fromMonitor.isCanceled());
		assertFalse(either.isCanceled());
		flag.set(true);
		assertTrue(either.isCanceled());
	}

	/**
	 * The factory runs during createCancellationPropagatingFuture, so received is set before the
	 * first assertion. Cancelling the returned future cancels that indicator. With ALWAYS as the
	 * outer indicator, the factory is never called and the result is already cancelled.
	 */
	@Test
	public void cancellingTheFutureCancelsTheFactorysIndicator() throws Exception {
		AtomicReference<CancelIndicator> received = new AtomicReference<>();
		ListenableFuture<String> future = Cancellables.createCancellationPropagatingFuture(ci -> {
			received.set(ci);
			return SettableFuture.create();
		});
		assertFalse(received.get().isCanceled());
		future.cancel(true);
		assertTrue(received.get().isCanceled());
		// Once the indicator is canceled, checkCancelled throws a CancellationException.
		assertThrows(CancellationException.class, () -> Cancellables.checkCancelled(received.get()));

		AtomicBoolean called = new AtomicBoolean();
		ListenableFuture<String> skipped = Cancellables.createCancellationPropagatingFuture(CancelIndicators.ALWAYS, ci -> {
			called.set(true);
			return Futures.immediateFuture("never");
		});
		assertFalse(called.get());
		assertTrue(skipped.isCancelled());
	}

	/**
	 * Only the outer flag changes here. Afterwards the indicator, the returned future and the
	 * factory's own work future all read as cancelled.
	 */
	@Test
	public void outerCancellationReachesTheIndicatorAndTheFuture() throws Exception {
		AtomicBoolean outer = new AtomicBoolean();
		SettableFuture<String> work = SettableFuture.create();
		AtomicReference<CancelIndicator> received = new AtomicReference<>();
		ListenableFuture<String> future = Cancellables.createCancellationPropagatingFuture(outer::get, ci -> {
			received.set(ci);
			return work;
		});
		assertFalse(received.get().isCanceled());
		// While nothing is canceled, checkCancelled returns normally.
		Cancellables.checkCancelled(received.get());
		outer.set(true);
		assertTrue(received.get().isCanceled());
		assertTrue(future.isCancelled());
		assertTrue(work.isCancelled());
	}

	@Test
	public void checkCancelledInsideTheFactoryThrowsAtOnce() throws Exception {
		AtomicBoolean outer = new AtomicBoolean();
		// Running the call on a pool thread lets the 10-second get fail the test instead of
		// blocking it if the call never returns. Any throwable is captured as the result.
		CompletableFuture<Throwable> thrown = CompletableFuture.supplyAsync(() -> {
			try {
				Cancellables.createCancellationPropagatingFuture(outer::get, ci -> {
					// The outer flag turns true inside the factory, so checkCancelled throws
					// before the factory returns a future. That exception then escapes
					// createCancellationPropagatingFuture itself.
					outer.set(true);
					Cancellables.checkCancelled(ci);
					return Futures.immediateFuture("unreached");
				});
				return null;
			} catch (Throwable t) {
				return t;
			}
		});
		assertTrue(thrown.get(10, TimeUnit.SECONDS) instanceof CancellationException);
	}

	/**
	 * A failure with OperationCanceledException turns into a cancelled future whose get methods,
	 * with or without a timeout, throw CancellationException. Any other failure stays an
	 * ExecutionException.
	 */
	@Test
	public void cancellationThrowablesReadAsCancelled() throws Exception {
		ListenableFuture<String> cancelledByException = Cancellables
				.catchCancellationThrowables(Futures.immediateFailedFuture(new OperationCanceledException()));
		assertTrue(cancelledByException.isCancelled());
		assertThrows(CancellationException.class, () -> cancelledByException.get());
		assertThrows(CancellationException.class, () -> cancelledByException.get(1, TimeUnit.SECONDS));

		ListenableFuture<String> failed = Cancellables
				.catchCancellationThrowables(Futures.immediateFailedFuture(new IllegalStateException()));
		assertFalse(failed.isCancelled());
		assertThrows(ExecutionException.class, () -> failed.get());

		SettableFuture<String> original = SettableFuture.create();
		ListenableFuture<String> wrapped = Cancellables.catchCancellationThrowables(original);
		// Wrapping an already wrapped future returns that same wrapper, and cancelling the wrapper
		// cancels the original.
		assertSame(wrapped, Cancellables.catchCancellationThrowables(wrapped));
		assertTrue(wrapped.cancel(false));
		assertTrue(original.isCancelled());

		IllegalStateException cause = new IllegalStateException();
		// A cause that is not a CancellationException is kept as the first suppressed exception. A
		// CancellationException is returned unchanged.
		assertSame(cause, Cancellables.toCancellationException(cause).getSuppressed()[0]);
		CancellationException cancellation = new CancellationException();
		assertSame(cancellation, Cancellables.toCancellationException(cancellation));
		Cancellables.checkCancelled(CancelIndicators.NEVER);
	}
}
