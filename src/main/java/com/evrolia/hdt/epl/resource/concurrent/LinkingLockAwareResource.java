/*
 * A resource that takes the write side of a shared read-write lock around fragment lookup and lazy
 * cross-reference resolution. It takes the lock from each resource set it is attached to and keeps
 * a private lock until the first attach. Its error and warning lists are lock-aware lists. Its
 * adapter access synchronizes on the underlying adapter list, which is also the object adapterLock
 * gives to LockObjectAccess.
 */
package com.evrolia.hdt.epl.resource.concurrent;

import com.google.common.base.Preconditions;
import com.evrolia.hdt.epl.resource.tripwire.SealableResource;
import com.evrolia.hdt.epl.resource.util.AdapterList;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.util.CancelIndicator;

public class LinkingLockAwareResource extends SealableResource {
    private ReentrantReadWriteLock rwLinkingLock = new ReentrantReadWriteLock();
    private Throwable removedFromResourceSetTrace;

    public LinkingLockAwareResource() {
        // Creating the adapter, error and warning lists here means the null checks in the getters
        // are already settled when other code first calls them.
        super.eAdapters(); // make sure this is initialized
        getErrors(); // make sure this is initialized
        getWarnings(); // make sure this is initialized
    }

    @Override
    public EList<Diagnostic> getErrors() {
        if (errors == null) {
            // ReadWriteLockedNotifyingList is the list type that
            // LockObjectAccess.readWriteLock(EList) recognizes directly; it reports changes under
            // the RESOURCE__ERRORS feature.
            errors = new ReadWriteLockedNotifyingList<>(this, Resource.RESOURCE__ERRORS);
        }
        return errors;
    }

    @Override
    public EList<Diagnostic> getWarnings() {
        if (warnings == null) {
            warnings = new ReadWriteLockedNotifyingList<>(this, Resource.RESOURCE__WARNINGS);
        }
        return warnings;
    }

    Object adapterLock() {
        return super.eAdapters();
    }

    @Override
    public final EList<Adapter> eAdapters() {
        final AdapterList delegate = (AdapterList) super.eAdapters();
        // Each call builds a new wrapper, but all wrappers lock on the same delegate list, so
        // callers holding different wrappers still exclude each other.
        return new SynchronizedAdapterList(delegate) {
            @Override
            public Object getLock() {
                // synchronize on the underlying adapter list
                return delegate;
            }
        };
    }

    @Override
    public NotificationChain basicSetResourceSet(ResourceSet resourceSet, NotificationChain notifications) {
        try {
            if (resourceSet == null) {
                // A detach records the current stack so that later code can show where the
                // resource left its set; a re-attach clears the record.
                removedFromResourceSetTrace = new Throwable();
            } else {
                removedFromResourceSetTrace = null;
            }
            return super.basicSetResourceSet(resourceSet, notifications);
        } finally {
            // This runs in finally, so the lock is switched even if the superclass call throws; a
            // detach (null set) keeps the previous lock, so rwLinkingLock stays non-null.
            final ReentrantReadWriteLock newLock;
            if (resourceSet == null) {
                newLock = null;
            } else {
                newLock = LinkingLockAdapter.findReadWriteLock(resourceSet);
            }
            if (newLock != null) {
                rwLinkingLock = newLock;
            }
            Preconditions.checkNotNull(rwLinkingLock);
        }
    }

    public final Throwable getRemovedFromResourceSetTrace() {
        return removedFromResourceSetTrace;
    }

    protected final ReentrantReadWriteLock getReadWriteLock() {
        return rwLinkingLock;
    }

    protected EObject getEObject(URI proxyURI) {
        return getEObject(proxyURI.fragment());
    }

    @Override
    public EObject getEObject(String uriFragment) {
        // The exclusive write lock serializes fragment lookups and lazy linking across resources
        // that share this lock; because the lock is reentrant, a nested lookup on the same thread
        // does not block itself.
        final Lock lock = rwLinkingLock.writeLock();
        lock.lock();
        try {
            return super.getEObject(uriFragment);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected EObject getEObject(List<String> uriFragmentPath) {
        final Lock lock = rwLinkingLock.writeLock();
        lock.lock();
        try {
            return super.getEObject(uriFragmentPath);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void resolveLazyCrossReferences(CancelIndicator mon) {
        final Lock lock = rwLinkingLock.writeLock();
        lock.lock();
        try {
            super.resolveLazyCrossReferences(mon);
        } finally {
            lock.unlock();
        }
    }
}
