/*
 * Picks cache entries to evict so that a new entry fits under a fixed capacity, counted in bytes
 * of original content and derived from the disk quota constant. Selection reads the index only
 * through its readOnly access, and canFit rejects any single entry larger than the whole capacity.
 */
package com.evrolia.hdt.epl.resource.cache;

import com.evrolia.hdt.epl.resource.cache.ehcache.EhcacheConstants;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

/**
 * Replaces the least recently used entries first. The capacity is measured in
 * bytes of original content.
 */
public class LRUReplacementStrategy implements IReplacementStrategy {

	/**
	 * The capacity is the quota in MB times 1024 * 1024. The 1024L literals make the product a
	 * long.
	 */
	private final long capacity = EhcacheConstants.DEFAULT_DISK_QUOTA_MB * 1024L * 1024L;

	@Override
	public ImmutableList<ICacheEntry> selectReplacementCandidates(ICacheIndex cacheIndex, ICacheEntry newEntry) {
		return cacheIndex.readOnly(index -> {
			ImmutableList.Builder<ICacheEntry> candidates = ImmutableList.builder();
			// Example: capacity 100, index total 90 and new entry 30 give size 120, so entries are
			// taken in the order getEntriesByAge yields them until at most 100 remain or the
			// entries run out.
			long size = index.getTotalOrigContentSize() + newEntry.getOrigContentSize();
			Iterator<ICacheEntry> entries = index.getEntriesByAge();
			while (size > capacity && entries.hasNext()) {
				ICacheEntry entry = entries.next();
				candidates.add(entry);
				size -= entry.getOrigContentSize();
			}
			return candidates.build();
		});
	}

	@Override
	public boolean canFit(ICacheEntry entry) {
		return entry.getOrigContentSize() <= capacity;
	}
}
