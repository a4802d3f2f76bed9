package com.evrolia.hdt.epl.resource.cache;

import java.math.BigInteger;

public interface IReadWriteLockedCacheIndex extends IReadLockedCacheIndex {

    /**
     * <p>
     * Removes the entry identified by the given hash from this index.
     * </p>
     * 
     * @param hash the digest for which the entry should be removed.
     */
    public void remove(final BigInteger hash);

    /**
     * Adds the given entry to the cache index.
     *
     * @param entry the entry to be added
     */
    public void add(final ICacheEntry entry);

}
