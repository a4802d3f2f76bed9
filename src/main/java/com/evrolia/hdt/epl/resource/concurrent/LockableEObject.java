package com.evrolia.hdt.epl.resource.concurrent;

import com.evrolia.hdt.epl.resource.tripwire.SealableEObject;
import com.evrolia.hdt.epl.resource.util.AdapterList;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Base class for EObjects whose locking follows their containing resource.
 *
 */
public abstract class LockableEObject extends SealableEObject {
	
	protected ReentrantReadWriteLock lockObject() {
		final Resource resource = eResource();
		if (resource == null) {
			// Unattached objects deliberately do not share a common lock; each
			// call hands out a fresh one.
			return new ReentrantReadWriteLock(true);
		}
		return LockObjectAccess.readWriteLock(resource);
	}
	
	/**
	 * The lock used to synchronize access to the adapters of this object.
	 */
	Object adapterLock() {
		return this;
	}
	
	@Override
	public EList<Adapter> eAdapters() {
		final AdapterList adapterList = (AdapterList) super.eAdapters();
		return new SynchronizedAdapterList(adapterList) {

			@Override
			public Object getLock() {
				return LockableEObject.this.adapterLock();
			}
		};
	}
}
