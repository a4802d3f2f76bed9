/*
 * Covers several helpers in the shared package. CompositeAdapter keeps one sub-adapter per type on
 * a notifier, creates it only once under a concurrent race, and supports merge semantics. A
 * Tripwire installed on a set allows only certain changes and only from the permitted thread.
 * LinkingLockAdapter makes the resources of a set share a single lock. The remaining checks cover
 * the cancellation checkers and FileListAdapter's merged file list. Each test builds its own
 * resource set.
 */
package com.evrolia.hdt.epl.resource.shared;

import static com.evrolia.hdt.epl.resource.TestModel.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.resource.TestModel;
import com.evrolia.hdt.epl.resource.cache.XtextGrammars;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xtext.resource.OutdatedStateManager;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.service.OperationCanceledError;
import org.junit.Test;

public class SharedAdaptersTest {

	/**
	 * Empty adapter type that serves as the sub-adapter key.
	 */
	static class Sub extends AdapterImpl {
	}

	@Test
	public void compositeAdapterKeepsOneSubAdapterPerType() throws Exception {
		ResourceSetImpl set = new ResourceSetImpl();
		// find without a supplier throws MandatoryAdapterMissingError while no composite is
		// installed. Calling addIfMissing twice still leaves just one adapter on the set.
		assertThrows(CompositeAdapter.MandatoryAdapterMissingError.class, () -> CompositeAdapter.find(set, Sub.class));
		CompositeAdapter.addIfMissing(set);
		CompositeAdapter.addIfMissing(set);
		assertEquals(1, set.eAdapters().size());

		AtomicInteger created = new AtomicInteger();
		// The latch releases both tasks at the same moment, so they race into find. The supplier
		// must run once, and both tasks must get the same Sub.
		CountDownLatch start = new CountDownLatch(1);
		List<CompletableFuture<Sub>> finds = List.of(1, 2).stream().map(i -> CompletableFuture.supplyAsync(() -> {
			try {
				start.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return CompositeAdapter.find(set, Sub.class, () -> {
				created.incrementAndGet();
				return new Sub();
			});
		})).toList();
		start.countDown();
		Sub found = finds.get(0).get(10, TimeUnit.SECONDS);
		assertSame(found, finds.get(1).get(10, TimeUnit.SECONDS));
		assertEquals(1, created.get());

		// add rejects a type that is already present. merge stores whatever the function returns:
		// a new Sub replaces the old one, null removes it, and when nothing is present the
		// function receives null, which lets merge add a new one.
		assertThrows(CompositeAdapter.DuplicateAdapterError.class, () -> CompositeAdapter.add(set, Sub.class, new Sub()));
		Sub merged = CompositeAdapter.merge(set, Sub.class, old -> new Sub());
		assertNotSame(found, merged);
		assertSame(merged, CompositeAdapter.find(set, Sub.class));
		assertNull(CompositeAdapter.merge(set, Sub.class, old -> null));
		assertNull(CompositeAdapter.find(set, Sub.class));
		Sub added = CompositeAdapter.merge(set, Sub.class, old -> old == null ? new Sub() : old);
		assertSame(added, CompositeAdapter.find(set, Sub.class));

		// contained notifiers get a composite of their own, without the sub-adapters
		Resource resource = set.createResource(URI.createURI("memory:/composite.xmi"));
		// A resource's own composite does not expose the set's Sub, and creating the resource
		// leaves the set's entry unchanged.
		assertNull(CompositeAdapter.find(resource, Sub.class));
		assertSame(added, CompositeAdapter.find(set, Sub.class));
	}

	@Test
	public void sharedTripwireRejectsOtherThreadsAndUnlistedChanges() throws Exception {
		ResourceSetImpl set = TestModel.withXmi(new ResourceSetImpl());
		Resource resource = set.createResource(URI.createURI("memory:/guarded.xmi"));
		EObject top = new DynamicEObjectImpl(TestModel.NODE);
		resource.getContents().add(top);
		Thread test = Thread.currentThread();
		// The tripwire is installed on the set, yet findIn on the resource returns it, so it also
		// covers the set's existing resources.
		Tripwire tripwire = Tripwire.installOn(set, () -> Thread.currentThread() == test);
		assertSame(tripwire, Tripwire.findIn(resource));

		// On the permitted thread, the modified flag and the error list may change, but feature
		// sets and adapter additions are still rejected. On any other thread, even setModified is
		// rejected.
		resource.setModified(true);
		resource.getErrors().add(TestModel.diagnostic("broken"));
		assertThrows(CaughtByTripwireError.class, () -> top.eSet(TestModel.NAME, "renamed"));
		assertThrows(CaughtByTripwireError.class, () -> top.eAdapters().add(new AdapterImpl()));
		Throwable elsewhere = CompletableFuture.supplyAsync(() -> {
			try {
				resource.setModified(false);
				return null;
			} catch (Throwable t) {
				return t;
			}
		}).get(10, TimeUnit.SECONDS);
		assertTrue(elsewhere instanceof CaughtByTripwireError);

		tripwire.disable();
		// remove returning true shows the tripwire sits directly in the resource's adapter list;
		// once it is removed, findIn no longer finds it.
		assertTrue(resource.eAdapters().remove(tripwire));
		assertNull(Tripwire.findIn(resource));
	}

	@Test
	public void linkingLockAwareResourcesShareTheLockOfTheirSet() throws Exception {
		ResourceSetImpl set = new ResourceSetImpl();
		// Because the adapter is on the set before the resources are added, both resources share
		// one lock object that is neither of them, and contained objects resolve to that same
		// lock.
		set.eAdapters().add(new LinkingLockAdapter());
		LinkingLockAwareResource first = new LinkingLockAwareResource();
		LinkingLockAwareResource second = new LinkingLockAwareResource();
		first.setURI(URI.createURI("memory:/first.res"));
		second.setURI(URI.createURI("memory:/second.res"));
		set.getResources().addAll(List.of(first, second));
		assertSame(first.getLock(), second.getLock());
		assertNotSame(first, first.getLock());
		EObject content = node("content");
		first.getContents().add(content);
		assertSame(first.getLock(), LinkingLockAccess.lock(content));

		assertFalse(LinkingLockAccess.isLockedByCurrentThread(second));
		// Holding first's lock inside execute means the thread also holds second's lock, since the
		// two are the same object.
		assertTrue(first.execute(r -> LinkingLockAccess.isLockedByCurrentThread(second)));

		// Without the adapter, whether the resource is in a plain set, removed from the linked
		// set, or a detached object, each is its own lock.
		LinkingLockAwareResource alone = new LinkingLockAwareResource();
		alone.setURI(URI.createURI("memory:/alone.res"));
		new ResourceSetImpl().getResources().add(alone);
		assertSame(alone, alone.getLock());
		set.getResources().remove(second);
		assertSame(second, second.getLock());
		EObject free = node("free");
		assertSame(free, LinkingLockAccess.lock(free));
	}

	@Test
	public void cancellationCheckersAndFileLists() {
		AtomicInteger forwarded = new AtomicInteger();
		// The assertion forwarded == call / 4 means the delegate runs only on calls 4 and 8: calls
		// 1 to 3 give 0, calls 4 to 7 give 1, and call 8 gives 2. A second argument of 0 is
		// rejected.
		SampledCancellationChecker sampled = new SampledCancellationChecker(forwarded::incrementAndGet, 2);
		for (int call = 1; call <= 8; call++) {
			sampled.checkCancelled();
			assertEquals(call / 4, forwarded.get());
		}
		assertThrows(IllegalArgumentException.class, () -> new SampledCancellationChecker(forwarded::incrementAndGet, 0));
		new NeverCanceledCancellationChecker().checkCancelled();

		XtextResourceSet set = new XtextResourceSet();
		// The check passes until the set is marked outdated, after which it throws
		// OperationCanceledError.
		ResourceCancellationChecker checker = new ResourceCancellationChecker(
				XtextGrammars.INJECTOR.getInstance(OutdatedStateManager.class), set);
		checker.checkCancelled();
		set.markOutdated();
		assertThrows(OperationCanceledError.class, checker::checkCancelled);

		URI a = URI.createURI("memory:/a.vhd");
		URI b = URI.createURI("memory:/b.vhd");
		URI c = URI.createURI("memory:/c.vhd");
		// Explicit files {a, b} and implicit files {b, c} merge to a, b, c in that order, with b
		// appearing once.
		FileListAdapter files = new FileListAdapter() {
			@Override
			public ImmutableSet<URI> getExplicitFiles() {
				return ImmutableSet.of(a, b);
			}

			@Override
			public ImmutableSet<URI> getImplicitFiles() {
				return ImmutableSet.of(b, c);
			}
		};
		assertEquals(List.of(a, b, c), List.copyOf(files.getFiles()));
	}
}
