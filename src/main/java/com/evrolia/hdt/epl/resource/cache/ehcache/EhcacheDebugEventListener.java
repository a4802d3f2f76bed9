/*
 * Logs every cache event at trace level and counts the hits and misses reported through cacheHit
 * and cacheMiss, which EhcacheManagerWrapper registers as handlers on each cache it makes when
 * debug logging is on. Each time the total number of queries reaches a multiple of 100, it logs
 * the hit and miss counts with their percentages at debug level.
 */
package com.evrolia.hdt.epl.resource.cache.ehcache;

import com.google.common.hash.HashCode;
import com.evrolia.hdt.epl.resource.cache.EmfNodeCacheValue;

import org.apache.log4j.Logger;
import org.eclipse.xtext.resource.XtextResource;
import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;

public class EhcacheDebugEventListener implements
CacheEventListener<HashCode, EmfNodeCacheValue> {

	private static final Logger logger = Logger.getLogger(Ehcache.class);

	private static final int STATS_ENTRIES_PERIOD = 100;
	private int hitsCount;
	private int missesCount;

	
	@Override
	public void onEvent(CacheEvent<? extends HashCode, ? extends EmfNodeCacheValue> event) {
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Cache event: %s, %s", event.getType().name(), event.getKey().toString()));
		}
	}

	public void cacheHit(XtextResource xr) {
		if (logger.isTraceEnabled()) {
			logger.trace("Cache hit - " + xr.getURI().toString());
		}
		// Counters grow even while debug is off, but statistics are only printed when it is on.
		hitsCount++;
		logDebugStats();
	}

	public void cacheMiss(XtextResource xr) {
		if (logger.isTraceEnabled()) {
			logger.trace("Cache miss - " + xr.getURI().toString());
		}
		missesCount++;
		logDebugStats();
	}

	private void logDebugStats() {
		if (logger.isDebugEnabled()) {
			int totalQueries = missesCount + hitsCount;
			// For example, 73 hits and 27 misses give a total of 100, which logs hits = 73
			// (73.00%) and misses = 27 (27.00%); at 101 queries nothing is logged.
			if ((totalQueries % STATS_ENTRIES_PERIOD) == 0) {
				logger.debug(String.format("Cache hits = %d (%.2f%%), misses = %d (%.2f%%)", hitsCount, 100f * hitsCount / totalQueries, missesCount, 100f * missesCount / totalQueries));
			}
		}
	}

}
