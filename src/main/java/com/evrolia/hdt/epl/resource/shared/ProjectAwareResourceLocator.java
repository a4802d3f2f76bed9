/*
 * Resolves URIs for one ResourceSetImpl across a cluster of resource sets. A resource already in
 * the cluster-wide map is fetched through the set that owns it, and a new load goes to the set the
 * cluster assigns to the URI. Reading the cluster requires allowed-reader status, while loading or
 * creating a resource requires allowed-writer status.
 */
package com.evrolia.hdt.epl.resource.shared;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * Resource locator that will delegate to the ResourceSetCluster.
 */
public class ProjectAwareResourceLocator
		extends ResourceSetImpl.ResourceLocator {
	private final ResourceSetCluster resourceSets;

	public ProjectAwareResourceLocator(ResourceSetImpl resourceSet,
			ResourceSetCluster resourceSets) {
		super(resourceSet);
		this.resourceSets = resourceSets;
	}

	@Override
	public Resource getResource(URI uri, boolean loadOnDemand) {

		// Reading the cluster's data is only allowed from permitted readers.
		resourceSets.assertAllowedReader();

		// resource already known to the cluster
		Resource result = resourceSets.allResources.get(uri);
		if (result != null) {
			if (!loadOnDemand) {
				return result;
			}

			// loading it requires write access
			if (!result.isLoaded()) {
				resourceSets.assertAllowedWriter();
			}

			// from the ResourceSet that owns it
			return getFromOwnResourceSet(result, uri, loadOnDemand);
		}

		if (loadOnDemand) {
			// creating a new resource requires write access
			resourceSets.assertAllowedWriter();
			ResourceSet resourceSetForProject = resourceSets.getResourceSet(uri,
					true);
			return getFromResourceSet(resourceSetForProject, uri, loadOnDemand);
		}

		// Unknown URI and no loading requested: fall back to this set's own lookup.
		return basicGetResource(uri, loadOnDemand);
	}

	private Resource getFromOwnResourceSet(Resource resource, URI uri,
			boolean loadOnDemand) {
		ResourceSet actualResourceSet = resource.getResourceSet();
		return getFromResourceSet(actualResourceSet, uri, loadOnDemand);
	}

	private Resource getFromResourceSet(ResourceSet actualResourceSet, URI uri,
			boolean loadOnDemand) {
		// Calling getResource on this locator's own set would route back here, so the inherited
		// basic lookup is used instead.
		if (actualResourceSet == resourceSet) {
			// local code to avoid recursion
			return basicGetResource(uri, loadOnDemand);
		}
		// delegate to the owning resource set
		return actualResourceSet.getResource(uri, loadOnDemand);
	}
}
