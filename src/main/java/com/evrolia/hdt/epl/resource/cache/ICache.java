package com.evrolia.hdt.epl.resource.cache;

import java.io.IOException;
import java.util.function.Consumer;

import org.eclipse.xtext.resource.XtextResource;

/**
 * A cache of the serialized EMF and node model content of resources, keyed by
 * the digest of the resource.
 */
public interface ICache {

	/**
	 * Removes all entries from the cache.
	 */
	void clear() throws IOException;

	/**
	 * Must be called immediately after construction to allow lightweight
	 * initialization requiring I/O, e.g. checking if the cache needs clearing.
	 */
	void init() throws IOException;

	/**
	 * @return the resource loaded from the entry for the digest of the given
	 *         resource, or null if the cache holds no such entry
	 */
	XtextResource load(XtextResource xr, DigestCalculator digestCalculator) throws IOException;

	/**
	 * Stores the content of the given loaded resource under its digest.
	 */
	void add(XtextResource xr, DigestCalculator digestCalculator) throws IOException;

	/**
	 * Adds a handler to be called when the cache is hit.
	 */
	void addHitHandler(Consumer<XtextResource> hitHandler);

	/**
	 * Adds a handler to be called when the resource is not found in cache.
	 */
	void addMissHandler(Consumer<XtextResource> missHandler);
}
