/*
 * Contract for an incremental build over a fixed, immutable list of resources: the Factory creates
 * a request bound to a cancel indicator, and doBuild passes each resulting resource description to
 * an acceptor.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.collect.ImmutableList;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.util.IAcceptor;

public interface IncrementalBuildRequest {

	/**
	 * Runs the build, passing the resulting resource descriptions to the
	 * acceptor.
	 */
	void doBuild(IAcceptor<IResourceDescription> newDeltaAcceptor);

	interface Factory {
		IncrementalBuildRequest newRequest(ImmutableList<Resource> resources,
				CancelIndicator canceled);
	}
}
