/*
 * Cache that stores nothing: load returns null for every resource, add and the lifecycle calls do
 * nothing, and hit or miss handlers are dropped without being kept.
 */
package com.evrolia.hdt.epl.resource.cache;

import java.io.IOException;
import java.util.function.Consumer;

import org.eclipse.xtext.resource.XtextResource;

public class AlwaysMissCache implements ICache {

	@Override
	public void clear() {
	}

	@Override
	public void init() throws IOException {
	}

	@Override
	public XtextResource load(XtextResource xr, DigestCalculator digestCalculator) throws IOException {
		return null;
	}

	@Override
	public void add(XtextResource xr, DigestCalculator digestCalculator) throws IOException {
	}

	@Override
	public void addHitHandler(Consumer<XtextResource> handler) {
	}

	@Override
	public void addMissHandler(Consumer<XtextResource> handler) {
	}
}
