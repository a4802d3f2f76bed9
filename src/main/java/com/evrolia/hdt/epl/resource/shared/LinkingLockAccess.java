/*
 * Static helpers that select the monitor guarding EMF objects: a resource's ISynchronizable lock
 * when it offers one, otherwise the resource itself.
 */
package com.evrolia.hdt.epl.resource.shared;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.resource.ISynchronizable;

public interface LinkingLockAccess {
	/** Gets the lock that is required to do any operation on an EObject. */
	public static Object lock(EObject eObject) {
		// An object that is not contained in any resource is locked on itself.
		Resource r = eObject.eResource();
		if (r == null) {
			return eObject;
		}
		return (r instanceof ISynchronizable<?>)
				? ((ISynchronizable<?>) r).getLock()
				: r;
	}

	/**
	 * Returns whether the current thread is holding the lock on a resource.
	 */
	public static boolean isLockedByCurrentThread(Resource eResource) {
		// Resolves the same object that lock chooses for a resource, so this check agrees with
		// what callers synchronize on.
		if (eResource instanceof ISynchronizable<?>) {
			return Thread.holdsLock(((ISynchronizable<?>) eResource).getLock());
		}
		return Thread.holdsLock(eResource);
	}
}
