/*
 * Tests ResourceSetCluster, which assigns each URI to a project and keeps one
 * ReadWriteLockedResourceSet per project. newCluster sets up two projects by URI prefix, binds
 * access to the calling thread, and serves three grammar texts from memory. The first test goes
 * through configuration, resource creation, loads across sets, an incremental build and sealing,
 * in that order, because configuration is rejected once resources exist. The second test checks
 * that closing the Reset returned by enforceThread restores the previous thread rule.
 */
package com.evrolia.hdt.epl.resource.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.executors.BiThreadAssertion;
import com.evrolia.hdt.epl.executors.IThreadAssertion;
import com.evrolia.hdt.epl.executors.ThreadAssertionViolationError;
import com.evrolia.hdt.epl.resource.cache.XtextGrammars;
import com.evrolia.hdt.epl.workspace.IProjectLookup;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.Grammar;
import org.eclipse.xtext.resource.ExternalContentSupport;
import org.eclipse.xtext.resource.IExternalContentSupport;
import org.eclipse.xtext.resource.impl.ResourceDescriptionsData;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.workspace.FileProjectConfig;
import org.eclipse.xtext.workspace.IProjectConfig;
import org.junit.Test;

public class ResourceSetClusterTest {

	/**
	 * The trailing slash makes appendSegment produce URIs such as memory:/p1/a.xtext, and it keeps
	 * the startsWith checks in the lookup from confusing the two project prefixes.
	 */
	static final URI P1 = URI.createURI("memory:/p1/");
	static final URI P2 = URI.createURI("memory:/p2/");

	static String grammar(String name) {
		return "grammar test." + name + "\ngenerate " + name.toLowerCase() + " \"http://test/" + name + "\"\n" + name
				+ ": {" + name + "} '" + name.toLowerCase() + "';\n";
	}

	/**
	 * Projects by URI prefix; the external content provider holds the grammar texts. The calling
	 * thread is the only one that may read or write.
	 */
	static ResourceSetCluster newCluster() {
		IProjectConfig first = new FileProjectConfig(P1, "p1");
		IProjectConfig second = new FileProjectConfig(P2, "p2");
		// Chooses a project by string prefix; a URI under neither prefix maps to null.
		IProjectLookup lookup = uri -> uri.toString().startsWith(P1.toString()) ? first
				: uri.toString().startsWith(P2.toString()) ? second : null;
		// The test later asserts that the two projects get different sets, so this factory yields
		// a distinct set for each project.
		ResourceSetCluster cluster = new ResourceSetCluster(lookup,
				project -> XtextGrammars.INJECTOR.getInstance(ReadWriteLockedResourceSet.class),
				new ResourceDescriptionsData(List.of()), new ExternalContentSupport());
		Thread caller = Thread.currentThread();
		cluster.enforceThread(new BiThreadAssertion(() -> Thread.currentThread() == caller));
		// Three texts are served: a in p1, and b and c in p2. Only a and b are created in advance,
		// so c exercises loading a resource that does not exist yet.
		Map<URI, String> texts = Map.of(P1.appendSegment("a.xtext"), grammar("A"), P2.appendSegment("b.xtext"),
				grammar("B"), P2.appendSegment("c.xtext"), grammar("C"));
		cluster.setExternalContentProvider(new IExternalContentSupport.IExternalContentProvider() {
			@Override
			public String getContent(URI uri) {
				return texts.get(uri);
			}

			@Override
			public boolean hasContent(URI uri) {
				return texts.containsKey(uri);
			}

			@Override
			public IExternalContentSupport.IExternalContentProvider getActualContentProvider() {
				return this;
			}
		});
		return cluster;
	}

	@Test
	public void clusterKeepsOneSetPerProjectOverOneUriMap() throws Exception {
		ResourceSetCluster cluster = newCluster();
		// The load option and the adapter are registered before any resource exists, and the loop
		// below shows both reach each set. Once resources exist, addLoadOption throws
		// IllegalStateException.
		cluster.addLoadOption("test.option", "on");
		Adapter shared = new AdapterImpl();
		cluster.addAdapterToAllResourceSets(shared);

		URI a = P1.appendSegment("a.xtext");
		URI b = P2.appendSegment("b.xtext");
		// Resources come back in the given order, with a in p1's set and b in p2's set.
		List<Resource> created = cluster.createResources(ImmutableSet.of(a, b));
		ResourceSet first = created.get(0).getResourceSet();
		ResourceSet second = created.get(1).getResourceSet();
		assertNotSame(first, second);
		assertSame(created.get(0), cluster.findResource(a));
		assertSame(created.get(1), cluster.findResource(b));
		// The first set finds b even though the second set owns it, because all sets use one URI
		// map.
		assertSame(created.get(1), first.getResource(b, false));
		// findResource never creates anything: an unknown URI under p1 gives null.
		assertNull(cluster.findResource(P1.appendSegment("unknown.xtext")));
		for (ResourceSet set : List.of(first, second)) {
			assertEquals("on", set.getLoadOptions().get("test.option"));
			assertTrue(set.eAdapters().contains(shared));
		}
		assertThrows(IllegalStateException.class, () -> cluster.addLoadOption("late", "off"));

		// loads asked through the first set land in the owning set, with the external content
		Resource loaded = first.getResource(b, true);
		// Loading b through the first set returns the very resource created earlier, now filled
		// from the external text.
		assertSame(created.get(1), loaded);
		assertEquals("test.B", ((Grammar) loaded.getContents().get(0)).getName());
		// c was never created. Asking for it through the first set puts it into p2's set, and the
		// cluster can find it afterwards.
		Resource fresh = first.getResource(P2.appendSegment("c.xtext"), true);
		assertSame(second, fresh.getResourceSet());
		assertEquals("test.C", ((Grammar) fresh.getContents().get(0)).getName());
		assertSame(fresh, cluster.findResource(P2.appendSegment("c.xtext")));
		Resource own = first.getResource(a, true);
		assertEquals("test.A", ((Grammar) own.getContents().get(0)).getName());

		// After a build over both loaded resources, the cluster can answer description lookups for
		// each of their URIs.
		cluster.incrementalBuild(XtextGrammars.INJECTOR.getInstance(StandardIncrementalBuildRequest.StandardFactory.class)
				.newRequest(ImmutableList.of(own, loaded), CancelIndicator.NullImpl));
		assertEquals(b, cluster.getResourceDescription(b).getURI());
		assertNotNull(cluster.getResourceDescription(a));

		// After sealing, model edits throw CaughtByTripwireError and createResources throws
		// ThreadAssertionViolationError even on the test thread. Another thread can still find
		// resources, but it cannot create them.
		cluster.seal(true);
		Grammar grammar = (Grammar) own.getContents().get(0);
		assertThrows(CaughtByTripwireError.class, () -> grammar.setName("test.Changed"));
		assertThrows(ThreadAssertionViolationError.class, () -> cluster.createResources(ImmutableSet.of(a)));
		// Runs on a pool thread and returns any thrown error instead of propagating it, so the
		// test can check its type.
		CompletableFuture<Throwable> elsewhere = CompletableFuture.supplyAsync(() -> {
			assertSame(created.get(0), cluster.findResource(a));
			try {
				cluster.createResources(ImmutableSet.of(a));
				return null;
			} catch (Throwable t) {
				return t;
			}
		});
		assertTrue(elsewhere.get(10, TimeUnit.SECONDS) instanceof ThreadAssertionViolationError);
	}

	@Test
	public void resetRestoresTheEarlierThreadRules() throws Exception {
		ResourceSetCluster cluster = newCluster();
		Thread test = Thread.currentThread();
		IThreadAssertion onTest = () -> Thread.currentThread() == test;
		// While the Reset is open, a pool thread is allowed to read; P1 is a folder URI, so the
		// lookup gives null. After close, the rule from newCluster applies again, and the same
		// read fails with a ThreadAssertionViolationError as its cause.
		try (ResourceSetCluster.Reset reset = cluster.enforceThread(new BiThreadAssertion(IThreadAssertion.any(), onTest))) {
			assertNull(CompletableFuture.supplyAsync(() -> cluster.findResource(P1)).get(10, TimeUnit.SECONDS));
		}
		CompletableFuture<Resource> read = CompletableFuture.supplyAsync(() -> cluster.findResource(P1));
		assertThrows(Exception.class, () -> read.get(10, TimeUnit.SECONDS));
		assertTrue(read.handle((r, t) -> t.getCause() instanceof ThreadAssertionViolationError).get());
		// Setting the external content provider a second time, here to null, throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> cluster.setExternalContentProvider(null));
	}
}
