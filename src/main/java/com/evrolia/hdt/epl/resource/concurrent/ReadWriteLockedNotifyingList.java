/*
 * A NotifyingListImpl in which every read runs under the read lock and every change runs under the
 * write lock of the owning resource's ReentrantReadWriteLock. Notifications carry the owner as
 * notifier and the given feature ID, and they are sent only when the owner requires them. Each
 * override wraps its superclass call in a Supplier, and the locked helper runs that Supplier
 * between lock and unlock. The lock is looked up again on every call.
 */
package com.evrolia.hdt.epl.resource.concurrent;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.eclipse.emf.common.notify.impl.NotifyingListImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;

/**
 * A list of a resource, such as its errors or warnings, that notifies as that
 * resource. Reads hold the read lock and changes the write lock of the
 * resource's current lock.
 */
public class ReadWriteLockedNotifyingList<E> extends NotifyingListImpl<E> {

    private static final long serialVersionUID = 1L;

    private final ResourceImpl owner;
    private final int featureId;

    public ReadWriteLockedNotifyingList(ResourceImpl owner, int featureId) {
        this.owner = owner;
        this.featureId = featureId;
    }

    /**
     * @return the owning resource's lock, which changes when the resource moves to another set
     */
    ReentrantReadWriteLock getReadWriteLock() {
        // This is not cached in a field, so each operation uses whatever lock the owner has at the
        // moment of the call.
        return LockObjectAccess.readWriteLock(owner);
    }

    /**
     * Unlocking in finally releases the lock even when the action throws, for example an
     * IndexOutOfBoundsException from get.
     */
    private <T> T locked(Lock lock, Supplier<T> action) {
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }

    private <T> T read(Supplier<T> action) {
        return locked(getReadWriteLock().readLock(), action);
    }

    /**
     * A ReentrantReadWriteLock cannot upgrade a held read lock. A thread that already holds the
     * read lock of the same lock must not call a mutator, or it blocks on the write lock.
     */
    private <T> T write(Supplier<T> action) {
        return locked(getReadWriteLock().writeLock(), action);
    }

    @Override
    public Object getNotifier() {
        return owner;
    }

    @Override
    public int getFeatureID() {
        return featureId;
    }

    @Override
    protected boolean isNotificationRequired() {
        // Whether notifications are built depends on the owner resource's adapters and delivery
        // setting, not on the list itself.
        return owner.eNotificationRequired();
    }

    @Override
    public E get(int index) {
        return read(() -> super.get(index));
    }

    @Override
    public int size() {
        return read(() -> super.size());
    }

    @Override
    public boolean isEmpty() {
        return read(() -> super.isEmpty());
    }

    @Override
    public boolean contains(Object object) {
        return read(() -> super.contains(object));
    }

    @Override
    public int indexOf(Object object) {
        return read(() -> super.indexOf(object));
    }

    @Override
    public int lastIndexOf(Object object) {
        return read(() -> super.lastIndexOf(object));
    }

    @Override
    public Object[] toArray() {
        return read(() -> super.toArray());
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return read(() -> super.toArray(array));
    }

    @Override
    public void addUnique(E object) {
        // The void superclass mutators are wrapped in a Supplier that returns null so they can
        // share the write helper.
        write(() -> {
            super.addUnique(object);
            return null;
        });
    }

    @Override
    public void addUnique(int index, E object) {
        write(() -> {
            super.addUnique(index, object);
            return null;
        });
    }

    @Override
    public boolean addAllUnique(Collection<? extends E> collection) {
        // The whole collection is added under one write lock, so readers see either none of it or
        // all of it.
        return write(() -> super.addAllUnique(collection));
    }

    @Override
    public boolean addAllUnique(int index, Collection<? extends E> collection) {
        return write(() -> super.addAllUnique(index, collection));
    }

    @Override
    public E setUnique(int index, E object) {
        return write(() -> super.setUnique(index, object));
    }

    @Override
    public E remove(int index) {
        return write(() -> super.remove(index));
    }

    @Override
    public boolean remove(Object object) {
        return write(() -> super.remove(object));
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return write(() -> super.removeAll(collection));
    }

    @Override
    public void clear() {
        write(() -> {
            super.clear();
            return null;
        });
    }

    @Override
    public E move(int targetIndex, int sourceIndex) {
        // A move changes two positions, so it takes the write lock even though the size stays the
        // same.
        return write(() -> super.move(targetIndex, sourceIndex));
    }
}
