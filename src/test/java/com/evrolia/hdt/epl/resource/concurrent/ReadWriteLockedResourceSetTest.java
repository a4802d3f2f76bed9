/*
 * Checks that ReadWriteLockedResourceSet loads a resource only once under concurrent requests,
 * including requests made through an alias in the URI map. It also checks that loads appear in
 * PerfMark trace output, that a LinkingLockAwareResource takes over the set's read-write lock once
 * it is added, and that AbstractAdapter helpers find adapters on the set and on plain model
 * objects. Each test builds its own set and writes any XMI fixture into the per-test temporary
 * folder.
 */
package com.evrolia.hdt.epl.resource.concurrent;

import static com.evrolia.hdt.epl.resource.TestModel.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.perfmark.PerfMarkLogging;
import com.evrolia.hdt.epl.resource.TestModel;
import com.evrolia.hdt.epl.resource.util.AbstractAdapter;
import com.google.common.io.CharSink;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadWriteLockedResourceSetTest {

	/**
	 * JUnit creates a new directory before each test and deletes it afterwards, so saved XMI files
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Empty adapter type that serves only as the lookup key for the AbstractAdapter helpers.
	 */
	static class Marker implements AbstractAdapter {
	}

	@Test
	public void concurrentRequestsLoadEachResourceOnce() throws Exception {
		URI uri = TestModel.saveXmi(folder.getRoot(), "top.xmi", node("top"));
		ReadWriteLockedResourceSet set = new ReadWriteLockedResourceSet();
		// This counter is the proof of load-once: it must still read 1 after two rounds of
		// concurrent requests and two alias lookups.
		AtomicInteger loads = TestModel.countLoads(set);
		// The first concurrent round loads the file and supplies the resource to compare against.
		// The second round must still produce a single distinct resource without triggering
		// another load.
		Resource resource = TestModel.getConcurrently(set, uri).iterator().next();
		assertEquals(1, TestModel.getConcurrently(set, uri).size());
		assertEquals(1, loads.get());
		assertEquals(List.of(resource), set.getResources());
		// The fragment "/" addresses the root object. The assertSame below shows it resolves
		// inside the already loaded resource rather than in a new copy.
		EObject top = set.getEObject(uri.appendFragment("/"), true);
		assertEquals("top", top.eGet(TestModel.NAME));
		assertSame(resource, top.eResource());

		// found under an alias that normalizes to its URI
		URI alias = URI.createURI("alias:/top.xmi");
		set.getURIConverter().getURIMap().put(alias, uri);
		// Both flags are tested. With false, the alias can only succeed if it is normalized before
		// the lookup; with true, the load counter still reading 1 shows no second copy was loaded.
		assertSame(resource, set.getResource(alias, false));
		assertSame(resource, set.getResource(alias, true));
		assertEquals(1, loads.get());
	}

	@Test
	public void loadsAreTracedThroughTheLoggingConverter() throws Exception {
		URI uri = TestModel.saveXmi(folder.getRoot(), "traced.xmi", node("traced"));
		ReadWriteLockedResourceSet set = TestModel.withXmi(new ReadWriteLockedResourceSet());
		// Tracing starts before the load so the load's marks are recorded. The finally block stops
		// tracing even when an assertion fails, so later tests never run with it on.
		PerfMarkLogging.start();
		try {
			set.getResource(uri, true);
			StringWriter trace = new StringWriter();
			// The sink hands back the same StringWriter each time, so the written trace can be
			// searched afterwards; an empty map is passed as the second argument.
			PerfMarkLogging.writeTraceData(new CharSink() {
				@Override
				public Writer openStream() {
					return trace;
				}
			}, Map.of());
			// The trace must contain both the task name and the loaded URI, which ties the mark to
			// this particular load.
			assertTrue(trace.toString().contains("Resource InputStream"));
			assertTrue(trace.toString().contains(uri.toString()));
		} finally {
			PerfMarkLogging.stop();
		}
	}

	@Test
	public void linkingLockAwareResourcesShareTheSetsLockAndLockTheirErrors() {
		ReadWriteLockedResourceSet set = new ReadWriteLockedResourceSet();
		LinkingLockAwareResource resource = new LinkingLockAwareResource();
		resource.setURI(URI.createURI("memory:/linked.res"));
		// Before joining the set, the resource has a lock of its own. Adding it to the resource
		// list is what switches both the resource and its error list to the set's lock.
		assertFalse(LockObjectAccess.readWriteLock(resource) == set.getReadWriteLock());
		set.getResources().add(resource);
		assertSame(set.getReadWriteLock(), LockObjectAccess.readWriteLock(resource));
		assertSame(set.getReadWriteLock(), LockObjectAccess.readWriteLock(resource.getErrors()));

		List<Notification> seen = new ArrayList<>();
		List<Boolean> writeLocked = new ArrayList<>();
		// Records each notification together with whether the current thread held the set's write
		// lock at that moment.
		resource.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification notification) {
				seen.add(notification);
				writeLocked.add(set.getReadWriteLock().isWriteLockedByCurrentThread());
			}
		});
		// Adding one diagnostic must produce exactly one notification, on the resource's ERRORS
		// feature, raised while the write lock is held. The last assertion shows the lock is
		// released again once the add returns.
		resource.getErrors().add(TestModel.diagnostic("broken"));
		assertEquals(1, resource.getErrors().size());
		assertEquals(1, seen.size());
		assertSame(resource, seen.get(0).getNotifier());
		assertEquals(Resource.RESOURCE__ERRORS, seen.get(0).getFeatureID(Resource.class));
		assertEquals(List.of(true), writeLocked);
		assertFalse(LockObjectAccess.isWriteLockedByCurrentThread(resource));
	}

	@Test
	public void adaptersOfTheSetAndOfLockableObjectsAreFound() {
		ReadWriteLockedResourceSet set = new ReadWriteLockedResourceSet();
		// A second getOrInstall returns the first instance and never calls the supplier.
		Marker onSet = AbstractAdapter.getOrInstall(set, Marker.class, Marker::new);
		assertSame(onSet, AbstractAdapter.findFirst(set, Marker.class));
		assertSame(onSet, AbstractAdapter.getOrInstall(set, Marker.class, Marker::new));
		EObject lockable = node("lockable");
		// Because the adapter list is empty after this one removal, install added exactly one
		// adapter to the plain object.
		Marker onObject = AbstractAdapter.install(lockable, new Marker());
		assertEquals(List.of(onObject), AbstractAdapter.findAll(lockable, Marker.class));
		assertTrue(lockable.eAdapters().remove(onObject));
		assertTrue(lockable.eAdapters().isEmpty());
	}
}
