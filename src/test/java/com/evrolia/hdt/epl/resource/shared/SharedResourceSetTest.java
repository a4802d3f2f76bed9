/*
 * Tests ReadWriteLockedResourceSet's shared-use behaviour. Concurrent requests load one URI only
 * once into a ReadWriteLockedResourcesList. Putting a resource back under its own URI keeps its
 * load-once loading. When two sets share one URI map, each set removes only the entries of
 * resources it owns.
 */
package com.evrolia.hdt.epl.resource.shared;

import static com.evrolia.hdt.epl.resource.TestModel.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.resource.TestModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedResourceSetTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void concurrentRequestsLoadOnceIntoTheLockedList() throws Exception {
		URI uri = TestModel.saveXmi(folder.getRoot(), "shared.xmi", node("shared"));
		ReadWriteLockedResourceSet set = new ReadWriteLockedResourceSet();
		// The counter must stay at 1 through both concurrent rounds and the later unload and
		// demand load.
		AtomicInteger loads = TestModel.countLoads(set);
		Resource resource = TestModel.getConcurrently(set, uri).iterator().next();
		assertEquals(1, TestModel.getConcurrently(set, uri).size());
		assertEquals(1, loads.get());
		assertTrue(set.getResources() instanceof ReadWriteLockedResourcesList);
		assertEquals(List.of(resource), set.getResources());
		assertEquals("shared", resource.getContents().get(0).eGet(TestModel.NAME));

		// putting the resource again under its own URI keeps its load-once loader
		set.getURIResourceMap().put(uri, resource);
		// Unloading and then requesting the resource with loadOnDemand true is the check:
		// afterwards the load count still reads 1.
		resource.unload();
		set.getResource(uri, true);
		assertEquals(1, loads.get());
	}

	@Test
	public void theUriMapKeepsEntriesOfResourcesOwnedByAnotherSet() {
		// One plain HashMap serves as the URI map of both sets. The resource is created in the
		// second set and registered under its URI.
		Map<URI, Resource> shared = new HashMap<>();
		ReadWriteLockedResourceSet first = TestModel.withXmi(new ReadWriteLockedResourceSet());
		ReadWriteLockedResourceSet second = TestModel.withXmi(new ReadWriteLockedResourceSet());
		first.setURIResourceMap(shared);
		second.setURIResourceMap(shared);
		URI uri = URI.createURI("memory:/owned.xmi");
		Resource owned = second.createResource(uri);
		second.getURIResourceMap().put(uri, owned);

		assertSame(owned, first.getResource(uri, false));
		// The first set can find the entry but not remove it: its remove returns null and the
		// entry stays. Only the owning second set's remove deletes it.
		assertNull(first.getURIResourceMap().remove(uri));
		assertSame(owned, shared.get(uri));
		assertSame(owned, second.getURIResourceMap().remove(uri));
		assertNull(shared.get(uri));
	}
}
