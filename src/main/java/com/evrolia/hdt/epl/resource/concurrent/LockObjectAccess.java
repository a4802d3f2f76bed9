/*
 * Static helpers that pick, for an EMF object, resource or list, either the monitor that guards
 * adapter access or the read-write lock that guards linking. They do this by checking for the
 * known lock-aware types and falling back when none matches.
 */
package com.evrolia.hdt.epl.resource.concurrent;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.NotifyingList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.resource.Resource;

public final class LockObjectAccess {
	private static final Logger logger = Logger.getLogger(LockObjectAccess.class);
	private LockObjectAccess() {
		// static helper methods only
	}

	public static Object adapterLock(Notifier notifier) {
		if (notifier instanceof LockableEObject) {
			LockableEObject lockableEObject = (LockableEObject) notifier;
			return lockableEObject.adapterLock();
		} else if (notifier instanceof LinkingLockAwareResource) {
			LinkingLockAwareResource linkingLockAwareResource = (LinkingLockAwareResource) notifier;
			return linkingLockAwareResource.adapterLock();
		} else if (notifier instanceof ReadWriteLockedResourceSet) {
			ReadWriteLockedResourceSet readWriteLockedResourceSet = (ReadWriteLockedResourceSet) notifier;
			return readWriteLockedResourceSet.adapterLock();
		}
		// Any other notifier serves as its own monitor.
		return notifier;
	}

	public static ReentrantReadWriteLock readWriteLock(Resource resource) {
		if (resource instanceof LinkingLockAwareResource) {
			LinkingLockAwareResource linkingLockAwareResource = (LinkingLockAwareResource) resource;
			return linkingLockAwareResource.getReadWriteLock();
		}
		// Any other resource goes through the adapter lookup, which can return a fresh, unshared
		// lock.
		return LinkingLockAdapter.findReadWriteLock(resource);
	}

	public static ReentrantReadWriteLock readWriteLock(EList<?> list) {
		if (list instanceof ReadWriteLockedNotifyingList) {
			ReadWriteLockedNotifyingList<?> readWriteLockedNotifyingList = (ReadWriteLockedNotifyingList<?>) list;
			return readWriteLockedNotifyingList.getReadWriteLock();
		} else if (list instanceof NotifyingList) {
			NotifyingList<?> notifyingList = (NotifyingList<?>) list;
			// For a plain notifying list the lock is the owning resource's lock; a list owned by
			// anything other than a Resource falls through to the fresh lock below.
			final Object notifier = notifyingList.getNotifier();
			if (notifier instanceof Resource) {
				Resource resource = (Resource) notifier;
				return readWriteLock(resource);
			} else {
				logger.debug(
						"Unrecognized notifier. Expected Resource but got "
								+ notifier.getClass().getName(),
						new IllegalStateException());
			}
		} else {
			logger.debug("Unrecognized list type, returning a dummy lock. List was of type "
					+ list.getClass().getName(), new IllegalStateException());
		}
		// A new fair lock on every call, so lists that are not recognized share no lock with any
		// other caller.
		return new ReentrantReadWriteLock(true);
	}

	public static boolean isWriteLockedByCurrentThread(Resource resource) {
		// When the lookup yields a fresh lock, no thread holds it, so this returns false.
		return readWriteLock(resource).isWriteLockedByCurrentThread();
	}
}
