/*
 * Describes an adapter that reports its files as two immutable sets, explicit and implicit, and
 * combines them on request.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.evrolia.hdt.epl.resource.util.AbstractAdapter;

import org.eclipse.emf.common.util.URI;

public interface FileListAdapter extends AbstractAdapter {

	/**
	 * @return Explicit list of files associated with this adapter.
	 */
	ImmutableSet<URI> getExplicitFiles();

	/**
	 * @return Implicit list of files associated with this adapter.
	 */
	ImmutableSet<URI> getImplicitFiles();

	default Sets.SetView<URI> getFiles() {
		// Live union view; a URI present in both sets appears once, with explicit files iterated
		// first.
		return Sets.union(getExplicitFiles(), getImplicitFiles());
	}
}
