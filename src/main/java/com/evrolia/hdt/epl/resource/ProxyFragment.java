package com.evrolia.hdt.epl.resource;

import org.eclipse.emf.common.util.URI;

/**
 * Creates proxy URIs that point into a newly loaded resource.
 */
public final class ProxyFragment {

	private ProxyFragment() {
		// static helper methods only
	}

	/**
	 * @return the URI of the object with the given fragment inside the resource
	 *         with the given URI
	 */
	public static URI create(URI newResourceUri, String fragment) {
		return newResourceUri.appendFragment(fragment);
	}
}
