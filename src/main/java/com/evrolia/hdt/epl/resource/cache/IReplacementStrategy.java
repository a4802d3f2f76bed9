package com.evrolia.hdt.epl.resource.cache;

import com.google.common.collect.ImmutableList;
import com.google.inject.ImplementedBy;

/**
 * The strategy that decides which cache entries are replaced to make room for new ones.
 */
@ImplementedBy(LRUReplacementStrategy.class)
public interface IReplacementStrategy {

    /**
     * <p>
     * Selects candidates for replacement which have to be removed to free
     * enough space for the given new entry.
     * </p>
     * 
     * @param cacheIndex the index holding the current entries
     * @param newEntry the entry that needs space
     * @return the relevant entries for replacement to free enough space to cache the new entry.
     */
    ImmutableList<ICacheEntry> selectReplacementCandidates(ICacheIndex cacheIndex, ICacheEntry newEntry);

    /**
     * @param entry the entry to check
     * @return if there is room enough for this entry in the cache
     */
    boolean canFit(ICacheEntry entry);

}
