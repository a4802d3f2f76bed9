/*
 * Wraps an Ehcache cache so that reads, writes and clears run on an executor thread instead of the
 * caller's thread, which keeps an interrupt of the caller from reaching the cache operation
 * itself. get and clear submit their work and block for the result. put hands its work off without
 * waiting. containsKey and getRuntimeConfiguration go straight to the wrapped cache, and every
 * other Cache method throws UnsupportedOperationException.
 */
package com.evrolia.hdt.epl.resource.cache.ehcache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.ehcache.Cache;
import org.ehcache.config.CacheRuntimeConfiguration;
import org.ehcache.spi.loaderwriter.BulkCacheLoadingException;
import org.ehcache.spi.loaderwriter.BulkCacheWritingException;
import org.ehcache.spi.loaderwriter.CacheLoadingException;
import org.ehcache.spi.loaderwriter.CacheWritingException;

final class InterruptShieldedCache<K, V> implements Cache<K, V> {
    private static final Logger logger = Logger.getLogger(InterruptShieldedCache.class);
    private final ExecutorService interruptShieldExecutor;
    private final Cache<K, V> cache;
    InterruptShieldedCache(ExecutorService interruptShieldExecutor, Cache<K, V> cache) {
        this.interruptShieldExecutor = interruptShieldExecutor;
        this.cache = cache;
    }
    @Override
    public V get(K key) throws CacheLoadingException {
        try {
            // Only the waiting caller can be interrupted here; the submitted task keeps running on
            // the executor, and its result is dropped if the caller stops waiting.
            return interruptShieldExecutor.submit(() -> cache.get(key)).get();
        } catch (InterruptedException e) {
            logger.trace("Calling thread interrupted. Shielding cache read operation");
            // Restores the interrupt flag that InterruptedException cleared so callers further up
            // still see the interrupt; the null return makes an interrupted read look like a cache
            // miss.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            // A failure inside the wrapped get arrives wrapped in ExecutionException and is
            // rewrapped as a CacheLoadingException.
            throw new CacheLoadingException(e);
        }
    }
    @Override
    public void put(K key, V value) throws CacheWritingException {
        // Fire-and-forget: the caller does not wait, so a get issued right afterwards may not see
        // the value yet, and any exception from the wrapped put stays on the executor thread.
        interruptShieldExecutor.execute(() -> cache.put(key, value));
    }
    @Override
    public boolean containsKey(K key) {
        // Runs directly on the calling thread rather than through the executor.
        return cache.containsKey(key);
    }
    @Override
    public void remove(K key) throws CacheWritingException {
        throw new UnsupportedOperationException();
    }
    @Override
    public Map<K, V> getAll(Set<? extends K> keys) throws BulkCacheLoadingException {
        throw new UnsupportedOperationException();
    }
    @Override
    public void putAll(Map<? extends K, ? extends V> entries) throws BulkCacheWritingException {
        throw new UnsupportedOperationException();
    }
    @Override
    public void removeAll(Set<? extends K> keys) throws BulkCacheWritingException {
        throw new UnsupportedOperationException();
    }
    @Override
    public void clear() {
        try {
            // Waits like get does; on interrupt this method returns early with the flag restored
            // while the clear still runs on the executor.
            interruptShieldExecutor.submit(cache::clear).get();
        } catch (InterruptedException e) {
            logger.trace("Calling thread interrupted. Shielding cache clear operation");
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new CacheWritingException(e);
        }
    }
    @Override
    public V putIfAbsent(K key, V value) throws CacheLoadingException, CacheWritingException {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean remove(K key, V value) throws CacheWritingException {
        throw new UnsupportedOperationException();
    }
    @Override
    public V replace(K key, V value) throws CacheLoadingException, CacheWritingException {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean replace(K key, V oldValue, V newValue) throws CacheLoadingException, CacheWritingException {
        throw new UnsupportedOperationException();
    }
    @Override
    public CacheRuntimeConfiguration<K, V> getRuntimeConfiguration() {
        return cache.getRuntimeConfiguration();
    }
    @Override
    public Iterator<Entry<K, V>> iterator() {
        throw new UnsupportedOperationException();
    }
}
