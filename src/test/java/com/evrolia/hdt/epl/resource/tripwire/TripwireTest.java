/*
 * Tests sealing through Tripwire. On a set holding a SealableResource, sealing marks the resource
 * and its contents sealed. Feature changes, containment adds, adapter adds and new root objects
 * then throw CaughtByTripwireError, while errors, the modified flag and the sneaky setters still
 * pass. disable lifts the seal and enable restores it. The second test does the same for a plain
 * XMI set with dynamic objects, and shows that resources loaded after sealing are sealed too.
 */
package com.evrolia.hdt.epl.resource.tripwire;

import static com.evrolia.hdt.epl.resource.TestModel.children;
import static com.evrolia.hdt.epl.resource.TestModel.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.resource.TestModel;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TripwireTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sealedResourcesRejectChangesUntilDisabled() {
		ResourceSetImpl set = new ResourceSetImpl();
		SealableResource resource = new SealableResource();
		resource.setURI(URI.createURI("memory:/sealed.res"));
		set.getResources().add(resource);
		// TestModel.Node supplies the sneaky setter and adapter methods used below.
		TestModel.Node top = node("top");
		TestModel.Node child = node("child");
		children(top).add(child);
		resource.getContents().add(top);

		Tripwire.seal(set);
		// seal installs the tripwire on the set, and findIn retrieves it so it can be checked,
		// disabled and enabled.
		Tripwire tripwire = Tripwire.findIn(set);
		assertTrue(tripwire.isEnabled());
		assertTrue(resource.eIsSealed());
		assertTrue(child.eIsSealed());
		assertThrows(CaughtByTripwireError.class, () -> child.eSet(TestModel.NAME, "renamed"));
		assertThrows(CaughtByTripwireError.class, () -> children(top).add(node("late")));
		assertThrows(CaughtByTripwireError.class, () -> child.eAdapters().add(new AdapterImpl()));
		assertThrows(CaughtByTripwireError.class, () -> resource.getContents().add(node("root")));

		// These four changes are allowed while sealed; the sneaky set really changes the value.
		resource.getErrors().add(TestModel.diagnostic("broken"));
		resource.setModified(true);
		child.eSneakySet(TestModel.NAME, "sneaky");
		assertEquals("sneaky", child.eGet(TestModel.NAME));
		child.sneakyAddAdapter(new AdapterImpl());

		// Disabling clears the sealed flag so ordinary edits pass. Enabling again seals the
		// contents, including objects added while it was disabled.
		tripwire.disable();
		assertFalse(tripwire.isEnabled());
		assertFalse(resource.eIsSealed());
		child.eSet(TestModel.NAME, "renamed");
		children(top).add(node("late"));
		tripwire.enable();
		assertTrue(child.eIsSealed());
		assertThrows(CaughtByTripwireError.class, () -> top.eSet(TestModel.NAME, "again"));
	}

	@Test
	public void adapterTripwireOnAPlainSetGuardsObjectsUntilDisabled() throws Exception {
		ResourceSetImpl set = TestModel.withXmi(new ResourceSetImpl());
		// A plain XMI resource with a dynamic object, in contrast to the SealableResource of the
		// first test.
		Resource resource = set.createResource(URI.createURI("memory:/plain.xmi"));
		EObject top = new DynamicEObjectImpl(TestModel.NODE);
		resource.getContents().add(top);
		Tripwire.seal(set);
		assertTrue(Tripwire.findIn(set).isEnabled());
		assertThrows(CaughtByTripwireError.class, () -> top.eAdapters().add(new AdapterImpl()));
		assertThrows(CaughtByTripwireError.class, () -> top.eSet(TestModel.NAME, "renamed"));
		resource.setModified(true);

		// loading into the sealed set passes and seals what was loaded
		URI saved = TestModel.saveXmi(folder.getRoot(), "loaded.xmi", node("loaded"));
		// A resource loaded after sealing is guarded as well: its root rejects eSet.
		EObject loaded = set.getResource(saved, true).getContents().get(0);
		assertThrows(CaughtByTripwireError.class, () -> loaded.eSet(TestModel.NAME, "renamed"));

		// Once disabled, the same object accepts both the adapter and the feature set.
		Tripwire.findIn(set).disable();
		assertFalse(Tripwire.findIn(set).isEnabled());
		top.eAdapters().add(new AdapterImpl());
		top.eSet(TestModel.NAME, "renamed");
	}
}
