/*
 * Attaches a fair read-write lock to an EMF notifier as an adapter and looks up that lock again
 * for a given notifier.
 */
package com.evrolia.hdt.epl.resource.concurrent;

import com.evrolia.hdt.epl.resource.util.AbstractAdapter;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Notifier;

public class LinkingLockAdapter implements AbstractAdapter {
    private static final Logger logger = Logger.getLogger(LinkingLockAdapter.class);
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    final ReentrantReadWriteLock getReadWriteLock() {
        return rwLock;
    }

    static ReentrantReadWriteLock findReadWriteLock(Notifier notifier) {
        final LinkingLockAdapter adapter = AbstractAdapter.findFirst(notifier, LinkingLockAdapter.class);
        if (adapter == null) {
            if (notifier instanceof ReadWriteLockedResourceSet) {
                return ((ReadWriteLockedResourceSet) notifier).getReadWriteLock();
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Missing LinkingLockAdapter, returning a dummy lock", new IllegalStateException());
            }
            // Falls back to a new fair lock on every call, so a caller that reaches this branch
            // shares its lock with no one; the trace entry records the caller's stack.
            return new ReentrantReadWriteLock(true);
        }
        return adapter.getReadWriteLock();
    }
}
