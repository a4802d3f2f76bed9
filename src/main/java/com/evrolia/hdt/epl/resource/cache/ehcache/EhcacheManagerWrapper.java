/*
 * Owns the Ehcache CacheManager with two named caches: a String-to-String settings cache and an
 * EMF/node cache keyed by HashCode. The manager is built on disk under a given location, in a
 * temporary directory, or on the heap only, and exactly one of these must be set up before the
 * cache getters are used. The getters check that the manager is available and wrap each cache in
 * an InterruptShieldedCache that runs on a shared executor. makeCache builds and initializes an
 * Ehcache over this wrapper. shutdown closes the manager, stops the executor and deletes any
 * temporary directory.
 */
package com.evrolia.hdt.epl.resource.cache.ehcache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evrolia.hdt.epl.FileDeletionUtil;
import com.evrolia.hdt.epl.resource.cache.EmfNodeCacheValue;
import com.evrolia.hdt.epl.resource.cache.ICache;
import com.evrolia.hdt.epl.resource.cache.ISerializationService;
import com.evrolia.hdt.epl.resource.cache.ModelHashingService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.CachePersistenceException;
import org.ehcache.PersistentCacheManager;
import org.ehcache.StateTransitionException;
import org.ehcache.Status;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheEventListenerConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.event.EventType;
import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

public class EhcacheManagerWrapper {
	
	/**
	 * Serializer used for storing non-primitive cache keys
	 */
	public static final class HashCodeSerializer implements Serializer<HashCode>
	{
		public HashCodeSerializer()
		{}
		
		/**
		 * Ehcache creates a serializer registered by class, as withKeySerializer does below,
		 * through a constructor taking a ClassLoader; the loader is not needed because keys are
		 * plain bytes.
		 */
		public HashCodeSerializer(ClassLoader classLoader)
		{
		}

		@Override
		public ByteBuffer serialize(HashCode hc) throws SerializerException
		{
			// The key is stored as its raw bytes; a 16-byte digest becomes a 16-byte buffer.
			return ByteBuffer.wrap(hc.asBytes());
		}

		@Override
		public HashCode read(ByteBuffer binary)	throws ClassNotFoundException, SerializerException
		{
			// Every remaining byte is read as one key, so the buffer must hold exactly one
			// serialized HashCode; Guava's fromBytes rejects an empty array.
			byte[] bytes = new byte[binary.remaining()];
			binary.get(bytes);
			return HashCode.fromBytes(bytes);
		}

		@Override
		public boolean equals(HashCode object, ByteBuffer binary) throws ClassNotFoundException, SerializerException
		{
			// ByteBuffer.equals compares the remaining bytes of both buffers; the position is then
			// moved to the limit to mark the binary as consumed, as read does.
			boolean equals = binary.equals(serialize(object));
			binary.position(binary.limit());
			return equals;
		}
	};
	
	private final static Logger logger = Logger.getLogger(EhcacheManagerWrapper.class);
	
	private final EhcacheDebugEventListener debugEventListener;
	private final ExecutorService interruptShieldExecutor;
	
	private CacheManager cacheManager;
	private int diskQuotaMB;
	private File tmpDirInNeedOfCleanup;
	private volatile boolean shutdown = false;

	public EhcacheManagerWrapper() {
		this(buildInterruptShieldExecutor());
	}
	
	public EhcacheManagerWrapper(ExecutorService interruptShieldExecutor) {
		
		this.interruptShieldExecutor = interruptShieldExecutor;
		// The listener exists only if debug logging was on at construction; turning debug on later
		// adds neither events nor statistics.
		this.debugEventListener = logger.isDebugEnabled() ? new EhcacheDebugEventListener() : null;
	}
	
	private static ExecutorService buildInterruptShieldExecutor() {
		// Eight threads named interrupt-shield-N serve every shielded cache view made by this
		// wrapper.
		return Executors.newFixedThreadPool(8, new ThreadFactoryBuilder().setNameFormat("interrupt-shield-%d").build());
	}
	
	/**
	 * A new shield is made on each call, and all of them share the one executor.
	 */
	private <K,V> Cache<K, V> wrapInInterruptShield(Cache<K, V> cache)
	{
	    return new InterruptShieldedCache<K, V>(interruptShieldExecutor, cache);
	}

	/**
	 * Initializes the EHCache instance.
	 * 
	 * @param cacheBaseLocation
	 *            base location for the cache
	 * @param diskQuotaMB
	 *            quota of the disk for the ehCache instance in MB
	 */
	public synchronized void initialize(File cacheBaseLocation, int diskQuotaMB) {
		// The quota is kept for getDiskQuotaMB, which Ehcache.init compares with the quota
		// recorded in the settings cache.
		this.diskQuotaMB = diskQuotaMB;
		
		// A second initialize without a shutdown in between fails with IllegalStateException.
		Preconditions.checkState(this.cacheManager == null);
		
		try {
			cacheManager = createAndInitCacheManager(cacheBaseLocation, diskQuotaMB);
		}
		catch (StateTransitionException ex) {
			try {
				FileDeletionUtil.deleteRecursively(cacheBaseLocation);
				Preconditions.checkState(this.cacheManager == null);			
				cacheManager = createAndInitCacheManager(cacheBaseLocation, diskQuotaMB);
			} catch (IOException e) {
				logger.error("Failed to clean cache directory, manually cleaning may be necessary: " + cacheBaseLocation.toString(), e);
			}
		}
	}
	
	private PersistentCacheManager createAndInitCacheManager(File cacheBaseLocation, int diskQuotaMB) {
		// The persistent store lives in a subdirectory of the base location. The settings cache
		// holds 4 heap entries backed by 32 KB of persistent disk; the EMF/node cache holds 10
		// heap entries backed by diskQuotaMB of persistent disk and stores keys through
		// HashCodeSerializer. Neither cache expires entries, and build(true) returns an already
		// initialized manager.
		return CacheManagerBuilder.newCacheManagerBuilder()

				.with(CacheManagerBuilder.persistence(new File(cacheBaseLocation, EhcacheConstants.CACHE_LOCATION_NAME)))

				.withCache(EhcacheConstants.SETTINGS_CACHE_NAME,
						CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, String.class,
								ResourcePoolsBuilder.newResourcePoolsBuilder().heap(EhcacheConstants.SETTINGS_HEAP_ENTRIES, EntryUnit.ENTRIES)
								.disk(32, MemoryUnit.KB, true))
								.withExpiry(ExpiryPolicyBuilder.noExpiration()))

				.withCache(EhcacheConstants.EMF_NODE_CACHE_NAME,
						attachDebugListener(
								CacheConfigurationBuilder.newCacheConfigurationBuilder(HashCode.class, EmfNodeCacheValue.class,
										ResourcePoolsBuilder.newResourcePoolsBuilder().heap(EhcacheConstants.EMF_NODE_HEAP_ENTRIES, EntryUnit.ENTRIES)
												.disk(diskQuotaMB, MemoryUnit.MB, true))
												.withExpiry(ExpiryPolicyBuilder.noExpiration())
												.withClassLoader(getClass().getClassLoader())
												.withKeySerializer(EhcacheManagerWrapper.HashCodeSerializer.class)))
				.build(true);
	}
	
	/**
	 * Initializes the cache with disk storage in a temporary directory, which is
	 * deleted on shutdown. Falls back to a heap based cache if the directory
	 * cannot be created.
	 */
	@VisibleForTesting
    public synchronized void initializeWithTemporaryStorage() {
		try {
			// The directory is remembered so that shutdown deletes it.
			tmpDirInNeedOfCleanup = Files.createTempDirectory("evroliaEhCache").toFile();
			initialize(tmpDirInNeedOfCleanup, EhcacheConstants.DEFAULT_DISK_QUOTA_MB);
		} catch (IOException e) {
			logger.warn("Failed to initialize Ehcache", e);
			// Only failure to create the temporary directory falls back to a heap-only cache.
			initializeWithoutStorage();
		}
	}
	
	/**
	 * Used only to initialize the heap based cache.
	 */
	public synchronized void initializeWithoutStorage() {
		initializeWithoutStorage(EhcacheConstants.EMF_NODE_HEAP_ENTRIES);
	}

	public synchronized void initializeWithoutStorage(int emfAndNodeModelEntries) {
		// With heap storage nothing survives shutdown; the settings cache starts empty, so
		// Ehcache.init always finds no recorded quota and clears the entry cache.
		Preconditions.checkState(this.cacheManager == null);
		
		cacheManager = CacheManagerBuilder.newCacheManagerBuilder()

				.withCache(EhcacheConstants.SETTINGS_CACHE_NAME,
						CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, String.class,
								ResourcePoolsBuilder.newResourcePoolsBuilder().heap(EhcacheConstants.SETTINGS_HEAP_ENTRIES, EntryUnit.ENTRIES))
								.withExpiry(ExpiryPolicyBuilder.noExpiration()))

				.withCache(EhcacheConstants.EMF_NODE_CACHE_NAME,
						attachDebugListener(
								CacheConfigurationBuilder.newCacheConfigurationBuilder(HashCode.class, EmfNodeCacheValue.class,
										ResourcePoolsBuilder.newResourcePoolsBuilder().heap(emfAndNodeModelEntries, EntryUnit.ENTRIES))
												.withClassLoader(getClass().getClassLoader())
												.withExpiry(ExpiryPolicyBuilder.noExpiration())))
				.build(true);
	}

	public synchronized void shutdown() {
		// The shutdown flag is set and the manager dropped even if close throws, so later getters
		// report that the cache has already been shut down.
		if (cacheManager != null && cacheManager.getStatus() != Status.UNINITIALIZED) {
			try {
				logger.debug("Cache shutdown initiated");
				cacheManager.close();
				logger.debug("Cache shutdown completed");
			} finally {
				shutdown = true;
				cacheManager = null;
			}
		
		}
		
		// The executor gets 5 seconds to finish queued cache calls before its threads are
		// interrupted; it is stopped even if no manager was ever built.
		if (!MoreExecutors.shutdownAndAwaitTermination(interruptShieldExecutor, 5, TimeUnit.SECONDS)) {
			logger.error("Closing interruptshield failed. Attempting hard shutdown.");
			interruptShieldExecutor.shutdownNow();
		}
		
		// Only initializeWithTemporaryStorage sets this directory; deletion errors are logged and
		// the field is cleared either way.
		if (tmpDirInNeedOfCleanup != null) {
			try {
				// attempt to delete the directory but we wouldn't make a fuss about deletion errors
				FileDeletionUtil.deleteRecursivelyAndLogOnWindows(tmpDirInNeedOfCleanup);
			} catch (IOException e) {
				logger.warn("Failed to cleanup caching directory " + tmpDirInNeedOfCleanup.getAbsolutePath(), e);
			} finally {
				tmpDirInNeedOfCleanup = null;
			}
		}
	}
	
	/**
	 * Wipes the content of the cache; will generate logging-messages if the wipe fails without propagating the associated exceptions.
	 */
	@VisibleForTesting
	public synchronized void destroy() {
		// Only a persistent manager is wiped; a heap-only manager is left as it is.
		if (cacheManager instanceof PersistentCacheManager) {
			PersistentCacheManager persistentCacheManager = (PersistentCacheManager) cacheManager;
			try {
                logger.debug("Wiping content of cache");
                // The manager is closed first because destroy works on a closed manager.
                persistentCacheManager.close();
                persistentCacheManager.destroy();
                logger.debug("Wiping content of cache completed");
            } catch (CachePersistenceException e) {
                logger.error("Wiping content of cache failed", e);
            }
		}
	}

	public ICache makeCache(ModelHashingService modelHashingService, ISerializationService serializationService) {
	    try {
	    	// init checks and records the settings before any handler is registered; an
	    	// IOException from it surfaces as a RuntimeException.
	    	ICache cache = new Ehcache(this, serializationService, modelHashingService);
	    	cache.init();
	    	if (debugEventListener != null) {
	    	    cache.addHitHandler(debugEventListener::cacheHit);
	    	    cache.addMissHandler(debugEventListener::cacheMiss);
	    	}
	    	return cache;
        } catch (IOException exc) {
            throw new RuntimeException("Failed to initialize EHCache instance", exc);
        }
	}
	
	private void checkCacheAvailable() {
		// The status is worked out without dereferencing a null manager, so the failure message
		// can still report it.
		Status status = (cacheManager != null) ? cacheManager.getStatus() : Status.UNINITIALIZED;
		
		Preconditions.checkState(cacheManager != null,
				String.format("Cache %s. Current status is: %s", shutdown ? "has already been shutdown" : "wasn't initialized", status.toString()));
		// A manager that exists but is not AVAILABLE also fails here with IllegalStateException.
		Preconditions.checkState(status == Status.AVAILABLE, 
				"Cache isn't available but is " + status.toString());
	}

	public synchronized Cache<HashCode, EmfNodeCacheValue> getEmfNodeCache() {
		checkCacheAvailable();
		// The key and value types must match the ones configured at build time for getCache to
		// return this cache.
		return wrapInInterruptShield(cacheManager.getCache(EhcacheConstants.EMF_NODE_CACHE_NAME, HashCode.class, EmfNodeCacheValue.class));
	}

	public synchronized Cache<String, String> getSettingsCache() {
		checkCacheAvailable();
        return wrapInInterruptShield(cacheManager.getCache(EhcacheConstants.SETTINGS_CACHE_NAME, String.class, String.class));
	}
	
	/**
	 * @return the quota of the disk for this instance (in MB)
	 */
	public int getDiskQuotaMB()
	{
		return diskQuotaMB;
	}

	/**
	 * Attaches the debug listener (if enabled) and returns the builder
	 */
	private <K,V> CacheConfigurationBuilder<K,V> attachDebugListener(CacheConfigurationBuilder<K,V> builder) {
		
		if (debugEventListener == null) {
			return builder;
		}
        // The listener receives every event type, delivered asynchronously and unordered, so its
        // logging does not run inside the caller's cache operation.
        CacheEventListenerConfigurationBuilder cacheEventListenerConfiguration 
            = CacheEventListenerConfigurationBuilder.newEventListenerConfiguration(debugEventListener, EnumSet.allOf(EventType.class)).unordered().asynchronous();
		return builder.withService(cacheEventListenerConfiguration);
	}
}
