package com.evrolia.hdt.epl.resource.shared;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * Resolves a URI the way {@link XtextResourceSet#getResource(URI, boolean)}
 * does without a locator, without detaching itself from the resource set:
 * the URI map, then the normalized URI, then the delegated lookup, and on
 * demand the set's own creation and loading.
 */
public class XtextResourceLocator extends ResourceSetImpl.ResourceLocator {

	public XtextResourceLocator(XtextResourceSet resourceSet) {
		super(resourceSet);
	}

	@Override
	public Resource getResource(URI uri, boolean loadOnDemand) {
		Map<URI, Resource> map = resourceSet.getURIResourceMap();
		Resource resource = map.get(uri);
		if (resource == null) {
			resource = map.get(resourceSet.getURIConverter().normalize(uri));
		}
		if (resource == null) {
			resource = delegatedGetResource(uri, loadOnDemand);
		}
		if (resource == null && loadOnDemand) {
			resource = demandCreateResource(uri);
			if (resource == null) {
				throw new RuntimeException("Cannot create a resource for '" + uri
						+ "'; a registered resource factory is needed");
			}
		}
		if (resource != null && loadOnDemand && !resource.isLoaded()) {
			demandLoadHelper(resource);
		}
		return resource;
	}
}
