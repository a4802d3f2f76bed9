package com.evrolia.hdt.epl.resource.cache;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

/**
 * An entry of the cache.
 * 
 * @see ICacheIndex
 */
public interface ICacheEntry {

    /**
     * @return the cache content digest for this entry
     */
    public BigInteger getDigest();

    /**
     * @return the version of this entry
     */
    public int getVersion();

    /**
     * @return the size of the original content from which the cache record
     * referenced by this entry was created
     */
    public long getOrigContentSize();

    /**
     * @return the time when this entry was created
     */
    public long getCreationTime();

    /**
     * @return the time when this entry was last used
     */
    public long getLastUsageTime();

    /**
     * <p>
     * Updates the last usage time to indicate that this entry is currently hit.
     * </p>
     */
    public void updateUsageTime();

    /**
     * @return the directory used to access the cache files for this entry,
     * relative to the cache directory.
     */
    public File getRelativeCacheEntryDirPath();

    /**
     * @return the relative path to the EMF marshaled object
     */
    public File getRelativeEMFFilePath();

    /**
     * @return the relative path to the node model file
     */
    public File getRelativeNodeModelFilePath();

    /**
     * Writes this entry to the given output stream
     * 
     * @param out the output stream on which this entry is written
     */
    public void write(final DataOutputStream out) throws IOException;

}
