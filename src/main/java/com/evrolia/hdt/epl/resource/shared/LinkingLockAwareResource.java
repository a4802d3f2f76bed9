/*
 * Lazy linking resource that runs getEObject and execute units under a lock chosen from its
 * resource set. The lock is the set's LinkingLockAdapter lock when one is present, otherwise the
 * resource itself. It is chosen again whenever the resource moves between sets, so resources in
 * one set share a single monitor, and ISynchronizable callers receive that same object through
 * getLock.
 */
package com.evrolia.hdt.epl.resource.shared;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.linking.lazy.LazyLinkingResource;
import org.eclipse.xtext.resource.ISynchronizable;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;

/**
 * Lazy linking resource whose lock is shared with the other resources of its
 * ResourceSet when that set carries a LinkingLockAdapter.
 */
public class LinkingLockAwareResource extends LazyLinkingResource
		implements ISynchronizable<LinkingLockAwareResource> {
	/**
	 * Lock guarding linking operations on this resource.
	 */
	Object linkingLock = new Object();

	@Override
	public NotificationChain basicSetResourceSet(ResourceSet resourceSet,
			NotificationChain notifications) {
		// The lock is based on the ResourceSet in which this resource
		// currently resides, so it is recomputed whenever the set changes.
		try {
			return super.basicSetResourceSet(resourceSet, notifications);
		} finally {
			// Does the resource set provide a shared lock?
			Object newLock = null;
			// Runs in finally, so the lock is chosen again even if the superclass throws. Leaving
			// a set (null) always falls back to this resource as its own lock.
			if (resourceSet != null) {
				newLock = LinkingLockAdapter.findLockObject(resourceSet);
			}
			// if not, the resource itself serves as lock
			if (newLock == null) {
				linkingLock = this;
			} else {
				linkingLock = newLock;
			}
		}
	}

	@Override
	public final Object getLock() {
		return linkingLock;
	}

	@Override
	public EObject getEObject(String uriFragment) {
		// Fragment resolution runs under the shared lock, so it never overlaps with other work
		// holding the same lock on any resource of the set.
		synchronized (linkingLock) {
			return super.getEObject(uriFragment);
		}
	}

	@Override
	public <Result> Result execute(
			IUnitOfWork<Result, ? super LinkingLockAwareResource> unit)
			throws Exception {
		synchronized (linkingLock) {
			return unit.exec(this);
		}
	}
}
