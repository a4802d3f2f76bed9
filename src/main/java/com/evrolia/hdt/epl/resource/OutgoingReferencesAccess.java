/*
 * Reports the URIs of other resources that a resource's objects refer to. A resource that
 * implements the interface reports them itself. Any other resource is scanned by an EMF external
 * cross-referencer that does not resolve proxies, so no further resource gets loaded. Each URI
 * goes to a consumer, or into an insertion-ordered set without duplicates.
 */
package com.evrolia.hdt.epl.resource;

import com.evrolia.hdt.epl.perfmark.PerfMarkLogging;

import io.perfmark.TaskCloseable;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Resource specific expansion: allows to expose the outgoing references of a
 * resource.
 * 
 */
public interface OutgoingReferencesAccess {
	/**
	 * Calls the {@code acceptor} for every {@link URI} of a {@link Resource} we
	 * have referenced.
	 */
	void collectReferencedResources(Consumer<URI> acceptor);

	/**
	 * Gathers into a LinkedHashSet, so a resource referenced many times appears once, in the order
	 * it was first seen.
	 */
	static Set<URI> getReferencedResourceURIs(Resource localResource) {
		Set<URI> result = new LinkedHashSet<>();
		collectReferencedResources(localResource, result::add);
		return result;
	}

	static void collectReferencedResources(Resource localResource, Consumer<URI> acceptor) {
		if (localResource instanceof OutgoingReferencesAccess) {
			((OutgoingReferencesAccess) localResource).collectReferencedResources(acceptor);
		} else {
			Logger logger = Logger.getLogger(OutgoingReferencesAccess.class);
			collectReferencedResourcesViaCrossReferencer(localResource, logger, acceptor);
		}
	}

	/**
	 * The acceptor is called once per external reference found, so the same URI can arrive many
	 * times; only getReferencedResourceURIs removes the duplicates.
	 */
	static void collectReferencedResourcesViaCrossReferencer(Resource localResource, Logger logger, Consumer<URI> acceptor) {
		try (TaskCloseable task = PerfMarkLogging.traceTask("Collect referenced resources via EcoreUtil")) {
			PerfMarkLogging.attachStringTag("URI", localResource, r -> r.getURI().toString());
			new EcoreUtil.ExternalCrossReferencer(localResource) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean resolve() {
					return false; // do not resolve, i.e., do not load any
									// resource
				}

				@Override
				protected boolean crossReference(EObject eObject, EReference eReference, EObject crossReferencedEObject) {
					// filter proxies: unresolved targets are not reported
					if (!crossReferencedEObject.eIsProxy()) {
						// A detached target has no resource and is skipped.
						Resource target = crossReferencedEObject.eResource();
						if (target != null && target != localResource) {
							// no self reference - only externals
							acceptor.accept(target.getURI());
						}
					}
					// Returning false tells the cross-referencer not to record the reference, so
					// its result map stays empty and the acceptor is the only output.
					return false;
				}

				@Override
				protected Map<EObject, Collection<EStructuralFeature.Setting>> findExternalCrossReferences() {
					return super.findExternalCrossReferences();
				}
			}.findExternalCrossReferences();
		}
	}
}
