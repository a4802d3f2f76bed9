/*
 * Wraps every query and change of a resource set's resource list in the read or write half of that
 * set's fair ReentrantReadWriteLock. The same lock guards the set's URI-to-resource map, so list
 * changes, map changes and lookups on different threads exclude one another. Queries take the
 * shared read lock, so many readers can run together. Mutations, including the basic and unique
 * variants and backing-array resizes, take the exclusive write lock. The lock is reentrant, so a
 * locked method that reaches another overridden method or the map on the same thread takes the
 * lock again instead of blocking. The two inner iterators lock each call separately, so a whole
 * traversal is not atomic.
 */
package com.evrolia.hdt.epl.resource.concurrent;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.AbstractEList;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * <p>
 * All write operations are locked by a {@link WriteLock}; read operations by a {@link ReadLock}.
 * </p>
 *
 * This is based on {@link org.eclipse.xtext.resource.XtextResourceSet.ResourcesList XtextResourceSet.ResourcesList}.
 *
 */
class ReadWriteLockedResourcesList extends ReadWriteLockedResourceSet.ResourcesListBase {
    private static final long serialVersionUID = 123L;

    /**
     * Owning set; its readLock and writeLock fields are two halves of one lock, so holding the
     * write lock here also stalls map lookups on other threads.
     */
    final ReadWriteLockedResourceSet resourceSet;

    /**
     * Iterator behind basicIterator and basicListIterator; each call holds the lock only for
     * itself, so another thread may change the list between hasNext and next.
     */
    class ReadWriteLockedNonResolvingEListIterator extends AbstractEList<Resource>.NonResolvingEListIterator<Resource> {
        /**
         * Starts before the first element, which needs no bounds check, so basicListIterator()
         * builds it without taking the lock.
         */
        public ReadWriteLockedNonResolvingEListIterator() {
            super();
        }

        /**
         * The index is not validated here; basicListIterator(int) checks it against size under the
         * read lock first.
         */
        public ReadWriteLockedNonResolvingEListIterator(int index) {
            super(index);
        }

        /**
         * The base iterator changes the enclosing list through its overridden methods, which take
         * the write lock again; reentrancy lets this thread hold it twice instead of blocking
         * itself.
         */
        @Override
        public void add(Resource object) {
            resourceSet.writeLock.lock();
            try {
                super.add(object);
            } finally {
                resourceSet.writeLock.unlock();
            }
        }

        /**
         * Compares the cursor with the current size; the read lock keeps a concurrent add or
         * remove from changing the size during the check.
         */
        @Override
        public boolean hasNext() {
            resourceSet.readLock.lock();
            try {
                return super.hasNext();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        @Override
        public boolean hasPrevious() {
            resourceSet.readLock.lock();
            try {
                return super.hasPrevious();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        /**
         * Holding the read lock across the fetch stops a writer from shrinking the list between
         * the base iterator's bounds check and the element access.
         */
        @Override
        public Resource next() {
            resourceSet.readLock.lock();
            try {
                return super.next();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        @Override
        public Resource previous() {
            resourceSet.readLock.lock();
            try {
                return super.previous();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        /**
         * Returns the cursor minus one, so -1 before the first element.
         */
        @Override
        public int previousIndex() {
            resourceSet.readLock.lock();
            try {
                return super.previousIndex();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        /**
         * Removes the element last returned by next or previous; the base iterator still fails if
         * neither was called since the last add or remove.
         */
        @Override
        public void remove() {
            resourceSet.writeLock.lock();
            try {
                super.remove();
            } finally {
                resourceSet.writeLock.unlock();
            }
        }

        @Override
        public void set(Resource object) {
            resourceSet.writeLock.lock();
            try {
                super.set(object);
            } finally {
                resourceSet.writeLock.unlock();
            }
        }
    }

    /**
     * Resolving counterpart returned by iterator and listIterator, locked call by call exactly
     * like the non-resolving iterator.
     */
    class ReadWriteLockedEListIterator extends AbstractEList<Resource>.EListIterator<Resource> {
        public ReadWriteLockedEListIterator() {
            super();
        }

        public ReadWriteLockedEListIterator(int index) {
            super(index);
        }

        @Override
        public void add(Resource object) {
            resourceSet.writeLock.lock();
            try {
                super.add(object);
            } finally {
                resourceSet.writeLock.unlock();
            }
        }

        @Override
        public boolean hasNext() {
            resourceSet.readLock.lock();
            try {
                return super.hasNext();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        @Override
        public boolean hasPrevious() {
            resourceSet.readLock.lock();
            try {
                return super.hasPrevious();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        @Override
        public Resource next() {
            resourceSet.readLock.lock();
            try {
                return super.next();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        @Override
        public Resource previous() {
            resourceSet.readLock.lock();
            try {
                return super.previous();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        @Override
        public int previousIndex() {
            resourceSet.readLock.lock();
            try {
                return super.previousIndex();
            } finally {
                resourceSet.readLock.unlock();
            }
        }

        @Override
        public void remove() {
            resourceSet.writeLock.lock();
            try {
                super.remove();
            } finally {
                resourceSet.writeLock.unlock();
            }
        }

        @Override
        public void set(Resource object) {
            resourceSet.writeLock.lock();
            try {
                super.set(object);
            } finally {
                resourceSet.writeLock.unlock();
            }
        }
    }

    ReadWriteLockedResourcesList(ReadWriteLockedResourceSet resourceSet, XtextResourceSet xtextResourceSet) {
        // ResourcesListBase is an inner class of the set, so its constructor needs the set as
        // enclosing instance; this qualified super call supplies it.
        resourceSet.super();
        this.resourceSet = resourceSet;
    }

    /**
     * The action runs while the read lock is held. ReentrantReadWriteLock cannot upgrade a read
     * lock to the write lock, so an action that changes this list or writes the set's URI map on
     * this thread blocks forever.
     */
    @Override
    public void forEach(Consumer<? super Resource> action) {
        resourceSet.readLock.lock();
        try {
            super.forEach(action);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * The whole filter pass runs under one write lock, so readers never see a half-filtered list,
     * but every other thread waits while the predicate runs.
     */
    @Override
    public boolean removeIf(Predicate<? super Resource> filter) {
        resourceSet.writeLock.lock();
        try {
            return super.removeIf(filter);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * As with removeIf, the operator runs with the write lock held and other threads wait until
     * every element is replaced.
     */
    @Override
    public void replaceAll(UnaryOperator<Resource> operator) {
        resourceSet.writeLock.lock();
        try {
            super.replaceAll(operator);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Readers wait until the sort completes, so none sees a partly ordered list.
     */
    @Override
    public void sort(Comparator<? super Resource> c) {
        resourceSet.writeLock.lock();
        try {
            super.sort(c);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Inverse bookkeeping for an added resource counts as a write; when called from an add that
     * already holds the write lock, the reentrant lock just adds one more hold.
     */
    @Override
    protected NotificationChain inverseAdd(Resource object, NotificationChain notifications) {
        resourceSet.writeLock.lock();
        try {
            return super.inverseAdd(object, notifications);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * The scan sees one consistent state, though the answer may be stale once the lock is
     * released.
     */
    @Override
    public boolean contains(Object object) {
        resourceSet.readLock.lock();
        try {
            return super.contains(object);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        resourceSet.readLock.lock();
        try {
            return super.containsAll(c);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    @Override
    public Resource set(int index, Resource object) {
        resourceSet.writeLock.lock();
        try {
            return super.set(index, object);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * The base add may reach addUnique and inverseAdd, which lock again; with the write lock
     * already held they acquire it at once.
     */
    @Override
    public boolean add(Resource object) {
        resourceSet.writeLock.lock();
        try {
            return super.add(object);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public void add(int index, Resource object) {
        resourceSet.writeLock.lock();
        try {
            super.add(index, object);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public boolean addAll(Collection<? extends Resource> collection) {
        resourceSet.writeLock.lock();
        try {
            return super.addAll(collection);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends Resource> collection) {
        resourceSet.writeLock.lock();
        try {
            return super.addAll(index, collection);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Finding the index and removing the element share one write lock, so no other thread can
     * shift the element between the two steps.
     */
    @Override
    public boolean remove(Object object) {
        resourceSet.writeLock.lock();
        try {
            return super.remove(object);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        resourceSet.writeLock.lock();
        try {
            return super.retainAll(collection);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Looks up the object's index and moves it in one exclusive step.
     */
    @Override
    public void move(int index, Resource object) {
        resourceSet.writeLock.lock();
        try {
            super.move(index, object);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Only this list is locked during the element-by-element comparison, not the argument.
     */
    @Override
    public boolean equals(Object object) {
        resourceSet.readLock.lock();
        try {
            return super.equals(object);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    @Override
    public int hashCode() {
        resourceSet.readLock.lock();
        try {
            return super.hashCode();
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    @Override
    public String toString() {
        resourceSet.readLock.lock();
        try {
            return super.toString();
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * Delegates to listIterator, so for-each loops over the list get the locking iterator.
     */
    @Override
    public Iterator<Resource> iterator() {
        return listIterator();
    }

    /**
     * Index 0 is always in range, so no lock is needed to check it.
     */
    @Override
    public ListIterator<Resource> listIterator() {
        return new ReadWriteLockedEListIterator();
    }

    /**
     * The size check and construction share one read lock; with 3 resources, index 3 is accepted
     * as the position after the last, while 4 or -1 throw BasicIndexOutOfBoundsException.
     */
    @Override
    public ListIterator<Resource> listIterator(int index) {
        resourceSet.readLock.lock();
        try {
            int size = size();
            if (index < 0 || index > size) {
                throw new BasicEList.BasicIndexOutOfBoundsException(index, size);
            }
            return new ReadWriteLockedEListIterator(index);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * Returns -1 when the object is absent.
     */
    @Override
    public int indexOf(Object object) {
        resourceSet.readLock.lock();
        try {
            return super.indexOf(object);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    @Override
    public int lastIndexOf(Object object) {
        resourceSet.readLock.lock();
        try {
            return super.lastIndexOf(object);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * The returned array is a new copy taken under the read lock, so later list changes do not
     * show in it.
     */
    @Override
    public Object[] toArray() {
        resourceSet.readLock.lock();
        try {
            return super.toArray();
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * The read lock keeps the size fixed between choosing or allocating the target array and
     * copying into it.
     */
    @Override
    public <T> T[] toArray(T[] array) {
        resourceSet.readLock.lock();
        try {
            return super.toArray(array);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * Replaces the backing array and size together, so no reader may see one without the other.
     */
    @Override
    public void setData(int size, Object[] data) {
        resourceSet.writeLock.lock();
        try {
            super.setData(size, data);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public Resource get(int index) {
        resourceSet.readLock.lock();
        try {
            return super.get(index);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * Like get but without its resolving step.
     */
    @Override
    public Resource basicGet(int index) {
        resourceSet.readLock.lock();
        try {
            return super.basicGet(index);
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * Reallocating the backing array under the write lock stops a reader from indexing into an
     * array while it is being swapped.
     */
    @Override
    public void shrink() {
        resourceSet.writeLock.lock();
        try {
            super.shrink();
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public void grow(int minimumCapacity) {
        resourceSet.writeLock.lock();
        try {
            super.grow(minimumCapacity);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Copies the elements while readers are admitted and writers are held off.
     */
    @Override
    public Object clone() {
        resourceSet.readLock.lock();
        try {
            return super.clone();
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * Unique variants skip the duplicate check, so the caller must ensure the resource is not
     * already present.
     */
    @Override
    public void addUnique(Resource object) {
        resourceSet.writeLock.lock();
        try {
            super.addUnique(object);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public void addUnique(int index, Resource object) {
        resourceSet.writeLock.lock();
        try {
            super.addUnique(index, object);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public boolean addAllUnique(Collection<? extends Resource> collection) {
        resourceSet.writeLock.lock();
        try {
            return super.addAllUnique(collection);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public boolean addAllUnique(int index, Collection<? extends Resource> collection) {
        resourceSet.writeLock.lock();
        try {
            return super.addAllUnique(index, collection);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Adds objects from start up to but excluding end; start 1 and end 3 add objects[1] and
     * objects[2].
     */
    @Override
    public boolean addAllUnique(Object[] objects, int start, int end) {
        resourceSet.writeLock.lock();
        try {
            return super.addAllUnique(objects, start, end);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public boolean addAllUnique(int index, Object[] objects, int start, int end) {
        resourceSet.writeLock.lock();
        try {
            return super.addAllUnique(index, objects, start, end);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Notifications are collected into the returned chain for the caller to dispatch.
     */
    @Override
    public NotificationChain basicAdd(Resource object, NotificationChain notifications) {
        resourceSet.writeLock.lock();
        try {
            return super.basicAdd(object, notifications);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public Resource remove(int index) {
        resourceSet.writeLock.lock();
        try {
            return super.remove(index);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        resourceSet.writeLock.lock();
        try {
            return super.removeAll(collection);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public NotificationChain basicRemove(Object object, NotificationChain notifications) {
        resourceSet.writeLock.lock();
        try {
            return super.basicRemove(object, notifications);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Empties only this list; the URI map's own clear takes the same write lock separately.
     */
    @Override
    public void clear() {
        resourceSet.writeLock.lock();
        try {
            super.clear();
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public Resource setUnique(int index, Resource object) {
        resourceSet.writeLock.lock();
        try {
            return super.setUnique(index, object);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    @Override
    public NotificationChain basicSet(int index, Resource object, NotificationChain notifications) {
        resourceSet.writeLock.lock();
        try {
            return super.basicSet(index, object, notifications);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Returns the moved resource; move(0, 2) on [a, b, c] gives [c, a, b] and returns c.
     */
    @Override
    public Resource move(int targetIndex, int sourceIndex) {
        resourceSet.writeLock.lock();
        try {
            return super.move(targetIndex, sourceIndex);
        } finally {
            resourceSet.writeLock.unlock();
        }
    }

    /**
     * Only the call itself is locked; using the returned list later happens without the lock.
     */
    @Override
    public List<Resource> basicList() {
        resourceSet.readLock.lock();
        try {
            return super.basicList();
        } finally {
            resourceSet.readLock.unlock();
        }
    }

    /**
     * Delegates to basicListIterator, so basic iteration also gets the locking iterator.
     */
    @Override
    public Iterator<Resource> basicIterator() {
        return basicListIterator();
    }

    @Override
    public ListIterator<Resource> basicListIterator() {
        return new ReadWriteLockedNonResolvingEListIterator();
    }

    /**
     * Same bounds rule as listIterator(int), applied to the non-resolving iterator.
     */
    @Override
    public ListIterator<Resource> basicListIterator(int index) {
        resourceSet.readLock.lock();
        try {
            int size = size();
            if (index < 0 || index > size) {
                throw new BasicEList.BasicIndexOutOfBoundsException(index, size);
            }
            return new ReadWriteLockedNonResolvingEListIterator(index);
        } finally {
            resourceSet.readLock.unlock();
        }
    }
}
