package com.evrolia.hdt.epl.resource.cache;

import java.math.BigInteger;

import org.eclipse.xtext.util.concurrent.IReadAccess;
import org.eclipse.xtext.util.concurrent.IWriteAccess;

public interface ICacheIndex extends IReadAccess<IReadLockedCacheIndex>, IWriteAccess<IReadWriteLockedCacheIndex> {

    /**
     * @return the version of this cache.
     */
    public int getVersion();

    /**
     * @return the hash of the model this cache belongs to.
     */
    public BigInteger getModelHash();

    /**
     * Factory method to create an entry for the given digest.
     * 
     * @param digest the info for the digest which characterizes the cache
     * @return the cache entry
     */
    public ICacheEntry createNewEntry(DigestInfo digest);

}
