package com.evrolia.hdt.epl.resource.concurrent;

import com.google.common.collect.ForwardingMap;
import com.evrolia.hdt.epl.resource.shared.LoggingUriConverter;
import com.evrolia.hdt.epl.resource.shared.XtextResourceLocator;
import com.evrolia.hdt.epl.resource.util.AdapterList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * A {@link XtextResourceSet} with concurrent editor support.
 *
 * Loading is principally non-blocking, only waiting for loading/linking once.
 * Locks are used to read/write resources/eobjects.
 *
 * If a lock is needed for your own operations, use <code>synchronized(getResourceSet().adapterLock())</code>.
 *
 */
public class ReadWriteLockedResourceSet extends XtextResourceSet {

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    final ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
    final ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();

    /**
     * Track if the resources are loaded.
     *
     * <p>
     * Note this map is guarded by the {@link ReadWriteLockedResourceSet#readWriteLock}
     * </p>
     */
    private final Map<Resource, Runnable> loadingTracker;

    /**
     * Guards the underlying map by locks on writing or reading/modifying it.
     */
    private class URIResourceMap extends ForwardingMap<URI, Resource> {
        private final Map<URI, Resource> delegate;
        private final boolean externalMap;

        private URIResourceMap(Map<URI, Resource> delegate, boolean externalMap) {
            this.delegate = delegate;
            this.externalMap = externalMap;
        }

        @Override
        protected Map<URI, Resource> delegate() {
            return delegate;
        }

        @Override
        public Resource remove(Object object) {
            writeLock.lock();
            try {
                Resource toBeRemoved = super.get(object);
                if (toBeRemoved != null && (toBeRemoved.getResourceSet() == null || toBeRemoved.getResourceSet() == ReadWriteLockedResourceSet.this)) {
                    super.remove(object);
                    loadingTracker.remove(toBeRemoved);
                    return toBeRemoved;
                }
            } finally {
                writeLock.unlock();
            }
            return null;
        }

        @Override
        public Resource get(Object key) {
            readLock.lock();
            try {
                return super.get(key);
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public Resource put(URI key, Resource value) {
            writeLock.lock();
            try {
                if (value != null) {
                    // Insert or keep existing value.
                    loadingTracker.putIfAbsent(value, blockingDemandLoader(value));
                }

                Resource old = super.put(key, value);
                if (old != null && old != value) {
                    loadingTracker.remove(old);
                }
                return old;
            } finally {
                writeLock.unlock();
            }
        }

        @Override
        public void clear() {
            writeLock.lock();
            try {
                loadingTracker.clear();

                if (externalMap) {
                    // Be good citizens and only remove our resources.
                    values().removeIf(r -> r.getResourceSet() == null || r.getResourceSet() == ReadWriteLockedResourceSet.this);
                } else {
                    super.clear();
                }
            } finally {
                writeLock.unlock();
            }
        }

    }

    protected static class ReadWriteLockedResourceSetError extends Error {
        private static final long serialVersionUID = 1L;
    }

    public ReadWriteLockedResourceSet() {
        // Own map, guarded by the read/write lock.
        super.setURIResourceMap(new URIResourceMap(new ConcurrentHashMap<>(), false));
        normalizationMap = new ConcurrentHashMap<>();
        this.loadingTracker = new ConcurrentHashMap<>();

        new XtextResourceLocator(this);

        // Replace the adapter list and the lock as well.
        initEAdapters();
    }

    ReentrantReadWriteLock getReadWriteLock() {
        return this.readWriteLock;
    }

    @Override
    public void setURIResourceMap(Map<URI, Resource> uriResourceMap) {
        if (uriResourceMap != null) {
            super.setURIResourceMap(new URIResourceMap(uriResourceMap, true));
        } else {
            // No map to guard.
            super.setURIResourceMap(uriResourceMap);
        }
    }

    @Override
    public Resource getResource(URI uri, boolean loadOnDemand) {
        Resource result = super.getResource(uri, loadOnDemand);
        if (result != null && loadOnDemand) {
            demandLoadHelper(result);
        }
        return result;
    }

    /**
     * Overridden to support the LinkingLockAwareResource interface.
     *
     *  {@link LinkingLockAwareResource}
     */
    public EObject getEObject(URI uri, boolean loadOnDemand) {
        Resource resource = getResource(uri.trimFragment(), loadOnDemand);
        if (resource != null) {
            if (resource instanceof LinkingLockAwareResource) {
                return ((LinkingLockAwareResource) resource).getEObject(uri);
            }
            return resource.getEObject(uri.fragment());
        }
        return null;
    }

    @Override
    public EList<Adapter> eAdapters() {
        AdapterList delegate = (AdapterList) super.eAdapters();
        return new SynchronizedAdapterList(delegate) {
            @Override
            public Object getLock() {
                return delegate;
            }
        };
    }

    /**
     * Hack to access the same lock as when modifying adapters.
     */
    Object adapterLock() {
        return super.eAdapters();
    }

    private void initEAdapters() {
        /**
         * Make sure this is an instance of an AdapterList
         */
        class EAdapterListAsAdapterList extends BasicNotifierImpl.EAdapterList<Adapter> implements AdapterList {
            private static final long serialVersionUID = 1L;

            EAdapterListAsAdapterList(Notifier notifier) {
                super(notifier);
            }

            @Override
            public boolean hasListener() {
                if (listeners != null) {
                    return true;
                }
                return false;
            }

            @Override
            protected void didSet(int index, Adapter newObject, Adapter oldObject) {
                // Report a replacement as a removal followed by an addition.
                didRemove(index, oldObject);
                didAdd(index, newObject);
            }
        }
        eAdapters = new EAdapterListAsAdapterList(this);
    }

    @Override
    protected void demandLoadHelper(Resource resource) {
        /**
         * Resources registered in the map are loaded at most once through their tracked loader;
         * other resources are loaded directly.
         */
        Runnable runnable = loadingTracker.get(resource);
        if (runnable == null) {
            // Use normal loading; might have a null resource set
            basicDemandLoadHelper(resource);
        } else {
            // Use custom loading
            runnable.run();
        }
    }

    protected void basicDemandLoadHelper(Resource resource) {
        // Use normal loading; might have a null resource set
        super.demandLoadHelper(resource);
    }

    /**
     * Returns a new blocking runnable that attempts to load the resource once,
     * blocking all other threads on loading.
     *
     */
    protected Runnable blockingDemandLoader(Resource resource) {
        return new Runnable() {
            volatile boolean initialized = false;

            @Override
            public void run() {
                if (!initialized) {
                    synchronized (this) {
                        // Double checked locking.
                        if (!initialized) {
                            basicDemandLoadHelper(resource);
                            initialized = true;
                        }
                    }
                }
            }
        };
    }

    @Override
    protected Resource demandCreateResource(URI uri) {
        writeLock.lock();
        try {
            Resource maybeCreatedInTheMeantime = getResource(uri, false);
            if (maybeCreatedInTheMeantime != null) {
                if (!loadingTracker.containsKey(maybeCreatedInTheMeantime)) {
                    throw new ReadWriteLockedResourceSetError();
                }
                return maybeCreatedInTheMeantime;
            }

            Resource result = super.demandCreateResource(uri);
            if (result != null && !loadingTracker.containsKey(result)) {
                throw new ReadWriteLockedResourceSetError();
            }
            return result;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Makes the protected {@link XtextResourceSet.ResourcesList} available to {@link ReadWriteLockedResourcesList}.
     */
    class ResourcesListBase extends ResourcesList {
        private static final long serialVersionUID = 1L;
    }

    protected ResourcesList createResourceList() {
        return new ReadWriteLockedResourcesList(this, this);
    }

    @Override
    public URIConverter getURIConverter() {
        return new LoggingUriConverter(super.getURIConverter());
    }

}
