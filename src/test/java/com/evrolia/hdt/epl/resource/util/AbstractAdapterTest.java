/*
 * Tests the AbstractAdapter static helpers against two notifier kinds. getOrInstall creates an
 * adapter only once. replace, install and installOrReplace each leave exactly one adapter of the
 * type. update maps the old adapter to a new one, removes it when the function returns null, and
 * passes null when none is present. findAll over the interface type counts every helper adapter,
 * and delete removes all adapters of a type. findAll on a null notifier returns null.
 */
package com.evrolia.hdt.epl.resource.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evrolia.hdt.epl.resource.TestModel;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.junit.Test;

public class AbstractAdapterTest {

	static class Marker implements AbstractAdapter {
		/**
		 * Distinguishes instances and is the value that update derives from.
		 */
		final int version;

		Marker(int version) {
			this.version = version;
		}
	}

	static class Other implements AbstractAdapter {
	}

	@Test
	public void helpersKeepOneAdapterPerType() {
		// an object's array-backed adapter list and a resource's plain one
		for (Notifier notifier : List.of(TestModel.node("n"), new ResourceImpl())) {
			AtomicInteger created = new AtomicInteger();
			// The counter proves the second call reuses the first Marker without calling the
			// supplier.
			Marker first = AbstractAdapter.getOrInstall(notifier, Marker.class, () -> new Marker(created.incrementAndGet()));
			assertSame(first, AbstractAdapter.getOrInstall(notifier, Marker.class, () -> new Marker(created.incrementAndGet())));
			assertEquals(1, created.get());

			Marker replacement = new Marker(2);
			AbstractAdapter.replace(notifier, replacement);
			assertEquals(List.of(replacement), AbstractAdapter.findAll(notifier, Marker.class));
			Marker installed = AbstractAdapter.install(notifier, new Marker(3));
			assertEquals(List.of(installed), AbstractAdapter.findAll(notifier, Marker.class));
			Marker both = new Marker(4);
			AbstractAdapter.installOrReplace(notifier, both);
			assertEquals(List.of(both), AbstractAdapter.findAll(notifier, Marker.class));

			// The current Marker has version 4, so this produces version 5.
			Marker updated = AbstractAdapter.update(notifier, Marker.class, old -> new Marker(old.version + 1));
			assertEquals(5, updated.version);
			assertSame(updated, AbstractAdapter.findFirst(notifier, Marker.class));
			assertEquals(Integer.valueOf(5), AbstractAdapter.findFirst(notifier, Marker.class, m -> m.version));
			// A null result removes the Marker, after which findFirst finds nothing.
			assertNull(AbstractAdapter.update(notifier, Marker.class, old -> null));
			assertNull(AbstractAdapter.findFirst(notifier, Marker.class));

			// No Marker is left, so old is null and the new one gets version 6; the -1 branch is
			// not taken.
			Marker last = AbstractAdapter.update(notifier, Marker.class, old -> new Marker(old == null ? 6 : -1));
			Other other = AbstractAdapter.install(notifier, new Other());
			// Adding directly to the list bypasses the helpers, leaving two Markers plus Other, 3
			// in all.
			notifier.eAdapters().add(new Marker(7));
			assertEquals(3, AbstractAdapter.findAll(notifier, AbstractAdapter.class).size());
			// delete returns the Marker installed by update and removes both Markers, leaving only
			// Other.
			assertSame(last, AbstractAdapter.delete(notifier, Marker.class));
			assertEquals(List.of(other), AbstractAdapter.findAll(notifier, AbstractAdapter.class));
		}
		// A null notifier gives null, not an empty list.
		assertNull(AbstractAdapter.findAll(null, Marker.class));
	}
}
