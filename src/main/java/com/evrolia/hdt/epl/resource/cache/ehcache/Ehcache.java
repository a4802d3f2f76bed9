/*
 * Stores and restores the serialized EMF and node-model content of Xtext resources in an Ehcache,
 * keyed by a HashCode digest from a DigestCalculator, with both caches fetched from
 * EhcacheManagerWrapper on each call. load computes the digest, looks up the entry, fires the hit
 * or miss handlers and rebuilds the resource through the serialization service. add serializes a
 * loaded resource that has a node model and stores it only if its digest is not yet present. init
 * must run first: it clears the entry cache when the recorded disk quota or storage format no
 * longer fits, then records the current values.
 */
package com.evrolia.hdt.epl.resource.cache.ehcache;

import com.google.common.hash.HashCode;
import com.evrolia.hdt.epl.perfmark.PerfMarkLogging;
import com.evrolia.hdt.epl.resource.cache.DigestCalculator;
import com.evrolia.hdt.epl.resource.cache.EmfNodeCacheValue;
import com.evrolia.hdt.epl.resource.cache.ICache;
import com.evrolia.hdt.epl.resource.cache.ISerializationService;
import com.evrolia.hdt.epl.resource.cache.ModelHashingService;

import io.perfmark.TaskCloseable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.xtext.resource.XtextResource;
import org.ehcache.Cache;

/**
 * A cache that stores the serialized EMF and node model content of resources
 * in an Ehcache, keyed by the digest of the resource. If a resource is
 * requested for which no corresponding entry exists in the cache, null is
 * returned.
 */
public class Ehcache implements ICache {

	private static final Logger logger 							= Logger.getLogger(Ehcache.class);

	/**
	 * Supplies both the EMF/node cache and the settings cache; each getter call returns a new
	 * interrupt-shielded view, so no cache reference is kept in this class.
	 */
	private final EhcacheManagerWrapper ehcacheManagerWrapper_;

	private final ISerializationService serializationService_;

	/**
	 * Provides the settings key and the value of the storage format; a mismatch with the stored
	 * value makes init clear the entry cache.
	 */
	private final ModelHashingService modelHashingService_;

	/**
	 * List of handlers to be called when the cache is hit.
	 */
	private List<Consumer<XtextResource>> hitHandlers_;

	/**
	 * List of handlers to be called when the resource is not found in cache
	 */
	private List<Consumer<XtextResource>> missHandlers_;
	
	/**
	 * Make a new Cache which uses a EHCache to store data.
	 */
	public Ehcache(EhcacheManagerWrapper ehcacheManagerWrapper,
			ISerializationService serializationService, ModelHashingService modelHashingService) {
		ehcacheManagerWrapper_ = Objects.requireNonNull(ehcacheManagerWrapper);
		serializationService_ = Objects.requireNonNull(serializationService);
		modelHashingService_ = Objects.requireNonNull(modelHashingService);
	}

	@Override
	public XtextResource load(XtextResource xr, DigestCalculator digestCalculator) throws IOException {
		// The trace task spans the whole load; any failure, checked or not, is logged with the
		// resource URI and rethrown unchanged.
		try (TaskCloseable task = PerfMarkLogging.traceTask("Ehcahce.load")) {
			return loadCachedResource(xr, digestCalculator);
		} catch (Throwable t) {
			logger.error("Could not load " + xr.getURI() + " from cache", t);
			throw t;
		}
	}

	private XtextResource loadCachedResource(XtextResource xr, DigestCalculator digestCalculator)
			throws IOException {
		HashCode digestInfo = null;
		// Runtime failures from digest calculation are turned into IOException, so callers handle
		// a single checked failure type.
		try {
			digestInfo = digestCalculator.getDigest();
		} catch (RuntimeException re) {
			throw new IOException("Could not calculate the digest of the resource " + xr.getURI(), re);
		}

		Cache<HashCode, EmfNodeCacheValue> emfNodeCache = ehcacheManagerWrapper_.getEmfNodeCache();
		if (emfNodeCache != null) {
			// Entries are keyed only by digest, so two resources with the same digest share one
			// entry.
			EmfNodeCacheValue cachedValue = emfNodeCache.get(digestInfo);
			if (cachedValue != null) {
				// Hit handlers run before deserialization, so a hit is reported even if
				// loadResource then fails.
				fireCacheHit(xr);
				XtextResource resource = serializationService_.loadResource(xr, cachedValue.getEmfContent(),
						cachedValue.getNodeModelContent(), digestCalculator.getCompleteContent());
				return resource;
			}
			// Miss handlers fire only when the cache exists; an unavailable cache fires neither
			// hit nor miss handlers.
			fireCacheMiss(xr);
		} else {
			logger.debug("Cache unavailable: ignoring read request");
		}
		// null means no cached content, both for a miss and for an unavailable cache.
		return null;
	}

	@Override
	public void add(XtextResource xr, DigestCalculator digestCalculator) throws IOException {
		try (TaskCloseable task = PerfMarkLogging.traceTask("Ehcahce.add")) {
			// A null resource, one that is not loaded, or one whose parse result has no root node
			// is logged and skipped without an exception, so only resources with a node model are
			// serialized.
			if (xr == null) {
				logger.error("Received a null resource to add to cache");
				return;
			} else if (!xr.isLoaded()) {
				logger.error("Ignoring request to add a resource to the cache since the resource is not yet loaded: "
						+ xr.getURI());
				return;
			} else if (xr.getParseResult().getRootNode() == null) {
				logger.error("Unable to add a resource with uri: " + xr.getURI() + " to the cache since it has no node model");
				return;
			}

			HashCode digestInfo = null;
			try {
				digestInfo = digestCalculator.getDigest();
			} catch (RuntimeException re) {
				throw new IOException("Unable to calculate digest of " + xr.getURI(), re);
			}

			Cache<HashCode, EmfNodeCacheValue> emfNodeCache = ehcacheManagerWrapper_.getEmfNodeCache();
			if (emfNodeCache == null) {
				logger.debug("Cache unavailable. Ignoring write request");
			} else if (!emfNodeCache.containsKey(digestInfo)) {
				EmfNodeCacheValue value = EmfNodeCacheValue.create(xr, serializationService_);

				// Only the put is guarded: a failed write is logged as a warning and never fails
				// the caller, while a failure inside EmfNodeCacheValue.create propagates.
				try {
					emfNodeCache.put(digestInfo, value);
				} catch (Throwable t) {
					logger.warn("Could not add resource to cache for uri: " + xr.getURI(), t);
				}
			}
		}
	}

	@Override
	public void clear() throws IOException {
		// Only the EMF/node cache is emptied; the settings cache keeps its entries.
		Cache<HashCode, EmfNodeCacheValue> emfNodeCache = ehcacheManagerWrapper_.getEmfNodeCache();
		if (emfNodeCache != null) {
			logger.info("Clearing cache");
			emfNodeCache.clear();
		} else {
			logger.debug("Cache unavailable: ignoring clean request");
		}
	}

	/**
	 * Must be called immediately after construction to allow lightweight
	 * initialization requiring I/O, e.g. checking if the cache needs clearing.
	 * 
	 * @throws IOException
	 *             thrown when the initialization fails
	 */
	@Override
	public void init() throws IOException {
		// A failure while checking or clearing is logged and rethrown, so the settings are not
		// rewritten on that path.
		try {
			if (shouldCacheBeCleared()) {
				clear();
			}
		} catch (Exception e) {
			logger.error("Failed to initialize cache", e);
			throw e;
		}

		// Settings are written after the check, so the next init compares against the values used
		// in this run.
		storeCacheSettings();
	}

	/**
	 * @return true if the cache should be cleared, false otherwise
	 */
	private boolean shouldCacheBeCleared() {
		Cache<String, String> settingsCache = ehcacheManagerWrapper_.getSettingsCache();

		String cachedDiskQuotaMBString = settingsCache.get(EhcacheConstants.SETTING_KEY_DISK_QUOTA_MB);
		// With no recorded quota the store has no known settings, so the entry cache is cleared.
		if (cachedDiskQuotaMBString == null) {
			logger.debug("Decided to clear cache because there are no disk quota");
			return true;
		}

		// A stored value that is not a valid integer throws NumberFormatException, which init logs
		// and rethrows.
		int cachedDiskQuotaMB = Integer.parseInt(cachedDiskQuotaMBString);
		int newQuota = ehcacheManagerWrapper_.getDiskQuotaMB();
		// Only a smaller quota forces a clear: stored 512 and new 256 clears, while stored 256 and
		// new 512 keeps the entries.
		if (cachedDiskQuotaMB > newQuota) {
			String msg = String.format(
					"Decided to clear cache because the quota for the cache was reduced.  Old quota: %d, new quota: %d",
					cachedDiskQuotaMB, newQuota);
			logger.debug(msg);
			return true;
		}
		String storageFormat = settingsCache.get(modelHashingService_.getStorageFormatKey());
		// A missing or differing format string clears the cache, so entries are only read back in
		// the format they were written in.
		if (storageFormat == null || !storageFormat.equals(modelHashingService_.getStorageFormat())) {
			logger.debug("Decided to clear cache because the storage format has changed");
			return true;
		}

		return false;
	}

	/**
	 * Should be called once initialization is complete and any internal data
	 * e.g. settings have been inspected
	 */
	private void storeCacheSettings() {
		Cache<String, String> settingsCache = ehcacheManagerWrapper_.getSettingsCache();
		// The quota is stored as a decimal string, which shouldCacheBeCleared reads back with
		// Integer.parseInt.
		settingsCache.put(EhcacheConstants.SETTING_KEY_DISK_QUOTA_MB, Integer.toString(ehcacheManagerWrapper_.getDiskQuotaMB()));
		settingsCache.put(modelHashingService_.getStorageFormatKey(), modelHashingService_.getStorageFormat());
	}

	@Override
	public void addHitHandler(Consumer<XtextResource> hitHandler) {
		// Handler lists are created on the first registration, and the fire methods treat a null
		// list as no handlers; handlers run in registration order, and one added twice runs twice.
		if (hitHandlers_ == null) {
			hitHandlers_ = new ArrayList<>();
		}
		hitHandlers_.add(hitHandler);
	}

	@Override
	public void addMissHandler(Consumer<XtextResource> missHandler) {
		if (missHandlers_ == null) {
			missHandlers_ = new ArrayList<>();
		}
		missHandlers_.add(missHandler);
	}

	private void fireCacheHit(XtextResource xr) {
		if (hitHandlers_ != null) {
			hitHandlers_.forEach(hitHandler -> hitHandler.accept(xr));
		}
	}

	private void fireCacheMiss(XtextResource xr) {
		if (missHandlers_ != null) {
			missHandlers_.forEach(missHandler -> missHandler.accept(xr));
		}
	}
}
