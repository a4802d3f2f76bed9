/*
 * Wraps every reading and modifying operation of the Xtext resources list in the owning resource
 * set's read or write lock, the same pair that guards its URI map. List and map changes therefore
 * exclude each other, while readers may run together. Modifications that add or remove several
 * elements hold the write lock for the whole batch. The two iterator classes lock each call
 * separately, so a traversal is not atomic, and another thread may change the list between two
 * calls.
 */
package com.evrolia.hdt.epl.resource.shared;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.AbstractEList;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * The resources list of a {@link ReadWriteLockedResourceSet}: reads take the resource set's read lock, modifications
 * take its write lock.
 * 
 * @see org.eclipse.emf.ecore.impl.ResourceSetImpl.ResourcesEList
 */
class ReadWriteLockedResourcesList extends ReadWriteLockedResourceSet.ResourcesListBase {

	private static final long serialVersionUID = 123;
	/**
	 * Source of the locks. The constructor receives the owning set twice; the typed one gives the
	 * locks and is the owner handed to the superclass.
	 */
	final ReadWriteLockedResourceSet resourceSet;

	/**
	 * List iterator which takes the resource set's locks.
	 * 
	 * @see org.eclipse.emf.common.util.AbstractEList.EListIterator
	 */
	class ReadWriteLockedEListIterator extends AbstractEList<Resource>.EListIterator<Resource> {
		/**
		 * Creates an instance of this class.
		 */
		public ReadWriteLockedEListIterator() {
			// Starts at index 0, so no bounds check is needed.
			super();
		}

		/**
		 * Creates an iterator starting at the given index.
		 */
		public ReadWriteLockedEListIterator(final int index) {
			// Does no bounds check of its own; listIterator(int) checks the index before calling
			// this.
			super(index);
		}

		/**
		 * Any locked list method reached from here takes the write lock again, which the reentrant
		 * lock permits for the thread that holds it.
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
		 * The lock makes the size and cursor comparison happen while no writer is active.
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

		@Override
		public Resource next() {
			// A locked list method reached from here re-enters the read lock, which the reentrant
			// read lock permits for the holding thread.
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

		/**
		 * Removing through the iterator shifts later elements, so it takes the write lock like the
		 * list's own remove.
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
	 * Non-resolving list iterator which takes the resource set's locks.
	 * 
	 * @see org.eclipse.emf.common.util.AbstractEList.NonResolvingEListIterator
	 */
	class ReadWriteLockedNonResolvingEListIterator extends AbstractEList<Resource>.NonResolvingEListIterator<Resource> {
		/**
		 * Creates an instance of this class.
		 */
		public ReadWriteLockedNonResolvingEListIterator() {
			super();
		}

		/**
		 * Creates an iterator starting at the given index.
		 */
		public ReadWriteLockedNonResolvingEListIterator(final int index) {
			super(index);
		}

		/**
		 * Uses the same call-by-call locking as ReadWriteLockedEListIterator; the two classes
		 * differ only in the superclass they extend.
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
		resourceSet.super();
		this.resourceSet = resourceSet;
	}

	/**
	 * Any URI map call made while adding runs inside this write lock, since URIResourceMap.put
	 * re-enters the same reentrant write lock.
	 */
	@Override
	protected NotificationChain inverseAdd(Resource object, NotificationChain notifications) {
		this.resourceSet.writeLock.lock();
		try {
			return super.inverseAdd(object, notifications);
		} finally {
			this.resourceSet.writeLock.unlock();
		}
	}

	/**
	 * Several threads may check membership at once; only writers are excluded.
	 */
	@Override
	public boolean contains(Object object) {
		this.resourceSet.readLock.lock();
		try {
			return super.contains(object);
		} finally {
			this.resourceSet.readLock.unlock();
		}
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		this.resourceSet.readLock.lock();
		try {
			return super.containsAll(c);
		} finally {
			this.resourceSet.readLock.unlock();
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

	/**
	 * The whole collection is added under one lock hold, so readers see either none or all of it.
	 */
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

	@Override
	public boolean remove(Object object) {
		resourceSet.writeLock.lock();
		try {
			return super.remove(object);
		} finally {
			resourceSet.writeLock.unlock();
		}
	}

	/**
	 * Removes every element not in the collection, all under one write lock hold.
	 */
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
	 * Reordering changes the indexes that concurrent get calls rely on, so it takes the write
	 * lock.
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
	 * Only this list's set is locked; the list compared against is read without its own lock.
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
	 * Delegates to the list iterator, which locks per call.
	 */
	@Override
	public Iterator<Resource> iterator() {
		return this.listIterator();
	}

	/**
	 * Creating the iterator reads no elements, so no lock is taken here.
	 */
	@Override
	public ListIterator<Resource> listIterator() {
		return new ReadWriteLockedEListIterator();
	}

	@Override
	public ListIterator<Resource> listIterator(final int index) {
		resourceSet.readLock.lock();
		try {
			// Size and bounds check run under the read lock, so a writer cannot shrink the list
			// between them. With size 3, index 3 starts at the end and index 4 throws
			// BasicIndexOutOfBoundsException.
			final int size = size();

			if (index < 0 || index > size) {
				throw new BasicEList.BasicIndexOutOfBoundsException(index, size);
			}

			return new ReadWriteLockedEListIterator(index);
		} finally {
			resourceSet.readLock.unlock();
		}
	}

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

	@Override
	public Object[] toArray() {
		resourceSet.readLock.lock();
		try {
			return super.toArray();
		} finally {
			resourceSet.readLock.unlock();
		}

	}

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
	 * setData replaces the backing array and size together, so readers must not see them
	 * half-updated.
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
	 * basicGet returns the stored element without resolving, yet still reads the shared array and
	 * so takes the read lock.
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
	 * Shrinking and growing reallocate the backing array without changing its contents, but a
	 * reader must not use the array while it is being swapped.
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
	 * The copy is taken under the read lock, so it reflects one state of the list.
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
	 * The unique variants skip the duplicate check, but as modifications they still need the write
	 * lock.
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
	 * The array slice is added in one write lock hold.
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
	 * Adds without dispatching and returns the pending notifications to the caller. Only the add
	 * itself falls under this write lock hold.
	 */
	@Override
	public NotificationChain basicAdd(Resource object, NotificationChain notifications) {
		this.resourceSet.writeLock.lock();
		try {
			return super.basicAdd(object, notifications);
		} finally {
			this.resourceSet.writeLock.unlock();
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

	/**
	 * All matching elements are removed in one write lock hold.
	 */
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
		this.resourceSet.writeLock.lock();
		try {
			return super.basicRemove(object, notifications);
		} finally {
			this.resourceSet.writeLock.unlock();
		}
	}

	/**
	 * Readers see either the full list or an empty one, never a partly cleared list.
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
	 * The source index is read under the same write lock hold that moves the element, so no other
	 * change can shift the indexes in between.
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
	 * The lock covers only the call that builds the returned list; reads made later through that
	 * list are not guarded by these methods.
	 */
	@Override
	public List<Resource> basicList() {
		this.resourceSet.readLock.lock();
		try {
			return super.basicList();
		} finally {
			this.resourceSet.readLock.unlock();
		}
	}

	@Override
	public Iterator<Resource> basicIterator() {
		return basicListIterator();
	}

	/**
	 * Mirrors listIterator(): the non-resolving iterator is created without a lock and locks per
	 * call.
	 */
	@Override
	public ListIterator<Resource> basicListIterator() {
		return new ReadWriteLockedNonResolvingEListIterator();
	}

	@Override
	public ListIterator<Resource> basicListIterator(final int index) {
		// Same bounds check as listIterator(int), under the read lock.
		resourceSet.readLock.lock();
		try {
			final int size = size();

			if (index < 0 || index > size) {
				throw new BasicEList.BasicIndexOutOfBoundsException(index, size);
			}

			return new ReadWriteLockedNonResolvingEListIterator(index);
		} finally {
			resourceSet.readLock.unlock();
		}
	}
}
