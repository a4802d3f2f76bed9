/*
 * Exercises the two-pass incremental build request and the LocalDescriptions overlay using two
 * one-rule Xtext grammars. build() obtains a StandardIncrementalBuildRequest from the injector and
 * collects every description it hands to the acceptor, in order. The first test checks that copies
 * come first and final descriptions after them, and how cancellation cuts this sequence short. The
 * second test checks that descriptions added to or removed from a LocalDescriptions hide those of
 * its parent index, and that a thread assertion can block writes.
 */
package com.evrolia.hdt.epl.resource.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.executors.IThreadAssertion;
import com.evrolia.hdt.epl.executors.ThreadAssertionViolationError;
import com.evrolia.hdt.epl.resource.cache.XtextGrammars;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.XtextPackage;
import org.eclipse.xtext.builder.clustering.CopiedResourceDescription;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.impl.ResourceDescriptionsData;
import org.eclipse.xtext.util.CancelIndicator;
import org.junit.Test;

public class BuildRequestAndDescriptionsTest {

	private static final String A = "memory:/p/a.xtext";
	private static final String B = "memory:/p/b.xtext";

	/**
	 * Each grammar is loaded into a fresh resource set, so A and B never see each other. For the
	 * name "A", the text declares "grammar test.A".
	 */
	private static XtextResource grammar(String uri, String name) throws Exception {
		return XtextGrammars.load(XtextGrammars.newResourceSet(), uri, ResourceSetClusterTest.grammar(name));
	}

	/**
	 * Computes the description with the resource's own description manager, the same way a builder
	 * would.
	 */
	private static IResourceDescription describe(XtextResource resource) {
		return resource.getResourceServiceProvider().getResourceDescriptionManager().getResourceDescription(resource);
	}

	/**
	 * The acceptor appends in arrival order; the first test asserts on that order.
	 */
	private static List<IResourceDescription> build(ImmutableList<Resource> resources, CancelIndicator cancelIndicator) {
		List<IResourceDescription> accepted = new ArrayList<>();
		XtextGrammars.INJECTOR.getInstance(StandardIncrementalBuildRequest.StandardFactory.class)
				.newRequest(resources, cancelIndicator).doBuild(accepted::add);
		return accepted;
	}

	@Test
	public void buildRequestHandsOnCopiesThenFinalDescriptions() throws Exception {
		ImmutableList<Resource> resources = ImmutableList.of(grammar(A, "A"), grammar(B, "B"));
		List<IResourceDescription> accepted = build(resources, CancelIndicator.NullImpl);
		// Two resources give four descriptions. The first two are CopiedResourceDescription
		// instances for A and B, and the final descriptions then follow in the same A, B order.
		assertEquals(4, accepted.size());
		assertTrue(accepted.get(0) instanceof CopiedResourceDescription);
		assertTrue(accepted.get(1) instanceof CopiedResourceDescription);
		assertFalse(accepted.get(2) instanceof CopiedResourceDescription);
		assertEquals(List.of(A, B, A, B), accepted.stream().map(d -> d.getURI().toString()).toList());
		// Even the copies already export the grammar under the name test.A, which comes from the
		// grammar header.
		assertEquals(QualifiedName.create("test", "A"), accepted.get(0).getExportedObjectsByType(XtextPackage.Literals.GRAMMAR)
				.iterator().next().getName());

		// An indicator that always reports cancelled yields no descriptions at all.
		assertTrue(build(resources, () -> true).isEmpty());
		List<IResourceDescription> firstPassOnly = new ArrayList<>();
		XtextGrammars.INJECTOR.getInstance(StandardIncrementalBuildRequest.StandardFactory.class)
				.newRequest(resources, () -> firstPassOnly.size() == 2).doBuild(firstPassOnly::add);
		assertEquals(2, firstPassOnly.size());
	}

	@Test
	public void localDescriptionsShadowTheParent() throws Exception {
		// oldA and newA share URI A but declare different grammar names, so adding newA replaces
		// oldA by URI.
		IResourceDescription oldA = describe(grammar(A, "A"));
		IResourceDescription b = describe(grammar(B, "B"));
		IResourceDescription newA = describe(grammar(A, "Renamed"));
		// The parent index holds oldA and b; IThreadAssertion.any() lets the test thread write.
		LocalDescriptions local = new LocalDescriptions(new ResourceDescriptionsData(List.of(oldA, b)), IThreadAssertion.any());
		assertSame(oldA, local.getResourceDescription(URI.createURI(A)));
		// Before anything is overlaid, no name is shadowed.
		assertFalse(local.isShadowed(XtextPackage.Literals.GRAMMAR, QualifiedName.create("test", "A"), false));

		// After adding newA, lookups by URI return it and test.A counts as shadowed, while test.B
		// does not. A name lookup finds only newA's test.Renamed, and a lookup by type finds 2
		// exports: Renamed and B.
		local.addDescription(newA);
		assertSame(newA, local.getResourceDescription(URI.createURI(A)));
		assertTrue(local.isShadowed(XtextPackage.Literals.GRAMMAR, QualifiedName.create("test", "A"), false));
		assertFalse(local.isShadowed(XtextPackage.Literals.GRAMMAR, QualifiedName.create("test", "B"), false));
		assertTrue(Iterables.isEmpty(local.getExportedObjects(XtextPackage.Literals.GRAMMAR, QualifiedName.create("test", "A"), false)));
		assertEquals(1, Iterables.size(local.getExportedObjects(XtextPackage.Literals.GRAMMAR, QualifiedName.create("test", "Renamed"), false)));
		assertEquals(2, Iterables.size(local.getExportedObjectsByType(XtextPackage.Literals.GRAMMAR)));

		// Removing b hides the parent's entry as well, so only newA is left.
		local.removeDescription(b);
		assertNull(local.getResourceDescription(URI.createURI(B)));
		assertEquals(List.of(newA), ImmutableList.copyOf(local.getAllResourceDescriptions()));
		assertTrue(local.isAdapterForType(LocalDescriptions.class));

		// IThreadAssertion.none() rejects the writing thread. The add throws
		// ThreadAssertionViolationError and leaves the descriptions empty.
		LocalDescriptions guarded = new LocalDescriptions(new ResourceDescriptionsData(List.of()), IThreadAssertion.none());
		assertThrows(ThreadAssertionViolationError.class, () -> guarded.addDescription(newA));
		assertTrue(guarded.isEmpty());
	}
}
