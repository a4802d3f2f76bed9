package com.evrolia.hdt.epl.resource.cache;

import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;

public interface IReadLockedCacheIndex extends ICacheIndex {

    /**
     * @return all known cache entries, sorted by age.
     */
    public Iterator<ICacheEntry> getEntriesByAge();

    /**
     * @return the sum of the original content sizes of all entries in the cache.
     */
    public long getTotalOrigContentSize();

    /**
     * @param out the binary stream on which this index is written.
     */
    public void write(final DataOutputStream out) throws IOException;

    /**
     * <p>
     * Retrieves the cache entry for the given digest.
     * </p>
     * 
     * @param digest the digest of the entry
     * @return the cache entry for the given digest.
     */
    public ICacheEntry get(final BigInteger digest);

}
