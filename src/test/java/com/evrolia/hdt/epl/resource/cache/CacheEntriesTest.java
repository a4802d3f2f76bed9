/*
 * Tests three cache parts. Saving a binary resource records ids in containment order, and loading
 * it points proxies at the new resource's URI. The LRU replacement strategy from Guice picks the
 * least recently used entries to make room. AlwaysMissCache never answers a stored resource. Index
 * stands in for the real cache index. It is a LinkedHashMap in access order, so each lookup
 * reorders the entries and takes the place of usage times, which stay at 0.
 */
package com.evrolia.hdt.epl.resource.cache;

import static com.evrolia.hdt.epl.resource.TestModel.children;
import static com.evrolia.hdt.epl.resource.TestModel.node;
import static com.evrolia.hdt.epl.resource.TestModel.refs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.resource.TestModel;
import com.google.inject.Guice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.junit.Test;

public class CacheEntriesTest {

	/**
	 * Sizes are given to DigestInfo in bytes as the original content size.
	 */
	private static final long MB = 1024L * 1024L;

	@Test
	public void binaryResourcesNumberObjectsAndPointProxiesIntoTheNewResource() throws Exception {
		EObject a = node("a");
		EObject a1 = node("a1");
		EObject a2 = node("a2");
		EObject b = node("b");
		EObject proxy = node("proxy");
		((InternalEObject) proxy).eSetProxyURI(URI.createURI("memory:/old.xmi#//@x"));
		// a contains a1 and a2, a2 points back at its container a, and b points at a1 and at a
		// proxy into another resource.
		children(a).addAll(List.of(a1, a2));
		refs(a2).add(a);
		refs(b).addAll(List.of(a1, proxy));

		ObjectIntHashMap<EObject> ids = new ObjectIntHashMap<>();
		BinaryResourceWithEObjectToIdMapping saved = new BinaryResourceWithEObjectToIdMapping(ids);
		saved.setURI(URI.createURI("memory:/old.bin"));
		saved.getContents().addAll(List.of(a, b));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		saved.save(bytes, null);
		// Saving fills the map in containment order, parents before their children: a=0, a1=1,
		// a2=2, b=3. The proxy is not contained, so it gets no id.
		assertEquals(4, ids.size());
		assertEquals(0, ids.get(a));
		assertEquals(1, ids.get(a1));
		assertEquals(2, ids.get(a2));
		assertEquals(3, ids.get(b));

		List<EObject> loaded = new ArrayList<>();
		URI newUri = URI.createURI("memory:/new.xmi");
		// The reader is given the new URI and a list that collects objects in the order they are
		// read.
		BinaryResourceWithReadProxyUri reader = new BinaryResourceWithReadProxyUri(newUri, loaded);
		reader.load(new ByteArrayInputStream(bytes.toByteArray()), null);
		assertEquals(4, loaded.size());
		// Read order matches the saved ids: a, a1, a2, b.
		assertEquals(List.of("a", "a1", "a2", "b"), loaded.stream().map(o -> o.eGet(TestModel.NAME)).toList());
		EObject loadedB = loaded.get(3);
		assertSame(loaded.get(0), refs(loaded.get(2)).get(0));
		// basicGet answers the entry without resolving it, so the proxy can be inspected. Its URI
		// must now be the new resource's URI with the old fragment "//@x".
		InternalEObject readProxy = (InternalEObject) ((InternalEList<?>) refs(loadedB)).basicGet(1);
		assertTrue(readProxy.eIsProxy());
		assertEquals(newUri.appendFragment("//@x"), readProxy.eProxyURI());
		assertSame(loaded.get(1), refs(loadedB).get(0));
	}

	@Test
	public void lruStrategyDropsTheLeastRecentlyUsedEntriesThatAreNeeded() throws Exception {
		// An injector without modules builds the strategy from the interface's own default
		// binding.
		IReplacementStrategy strategy = Guice.createInjector().getInstance(IReplacementStrategy.class);
		Index index = new Index();
		// Five entries of 100 MB each, with digests 0 to 4, make 500 MB in all.
		for (int i = 0; i < 5; i++) {
			index.add(index.createNewEntry(new DigestInfo(BigInteger.valueOf(i), 100 * MB)));
		}
		ICacheEntry small = index.createNewEntry(new DigestInfo(BigInteger.TEN, 10 * MB));
		ICacheEntry large = index.createNewEntry(new DigestInfo(BigInteger.TWO.pow(64), 150 * MB));
		// Adding 10 MB gives 510 MB, which fits, so nothing is dropped. Adding 150 MB gives 650
		// MB; dropping one entry leaves 550, which still does not fit, and dropping two leaves
		// 450, which does. So digests 0 and 1, the oldest, are chosen.
		assertTrue(strategy.selectReplacementCandidates(index, small).isEmpty());
		List<ICacheEntry> dropped = strategy.selectReplacementCandidates(index, large);
		assertEquals(List.of(BigInteger.ZERO, BigInteger.ONE), dropped.stream().map(ICacheEntry::getDigest).toList());
		// Touching 0 and 1 moves them to the end of the access order, so 2 and 3 become the oldest
		// and are the ones chosen next.
		index.get(BigInteger.ZERO).updateUsageTime();
		index.get(BigInteger.ONE).updateUsageTime();
		assertEquals(List.of(BigInteger.TWO, BigInteger.valueOf(3)),
				strategy.selectReplacementCandidates(index, large).stream().map(ICacheEntry::getDigest).toList());
		// canFit judges a single entry by itself: 150 MB fits and 513 MB does not.
		assertTrue(strategy.canFit(large));
		assertFalse(strategy.canFit(index.createNewEntry(new DigestInfo(BigInteger.ONE, 513 * MB))));
	}

	@Test
	public void alwaysMissCacheMisses() throws Exception {
		AlwaysMissCache cache = new AlwaysMissCache();
		XtextResource resource = XtextGrammars.load(XtextGrammars.newResourceSet(), "memory:/lang.xtext", XtextGrammars.GRAMMAR);
		cache.add(resource, XtextGrammars.digestOf(XtextGrammars.GRAMMAR));
		// Even right after add with the same digest, load answers null.
		assertNull(cache.load(resource, XtextGrammars.digestOf(XtextGrammars.GRAMMAR)));
	}

	/** An index that keeps its entries in the order they were last used. */
	private static class Index implements IReadWriteLockedCacheIndex {
		/**
		 * Access order: every get or put moves that entry to the end, so iteration runs from least
		 * to most recently used.
		 */
		private final Map<BigInteger, ICacheEntry> entries = new LinkedHashMap<>(16, 0.75f, true);

		@Override
		public <Result> Result readOnly(IUnitOfWork<Result, IReadLockedCacheIndex> work) {
			// readOnly goes through modify, so reads and writes share the one monitor.
			return modify(work::exec);
		}

		@Override
		public synchronized <Result> Result modify(IUnitOfWork<Result, IReadWriteLockedCacheIndex> work) {
			// Checked exceptions from the work are rethrown wrapped in IllegalStateException.
			try {
				return work.exec(this);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public int getVersion() {
			return 1;
		}

		@Override
		public BigInteger getModelHash() {
			return BigInteger.ONE;
		}

		@Override
		public ICacheEntry createNewEntry(DigestInfo digest) {
			// The new entry is not put into the map here; the caller must add it.
			return new ICacheEntry() {
				@Override
				public BigInteger getDigest() {
					return digest.getDigest();
				}

				@Override
				public long getOrigContentSize() {
					return digest.getOrigContentSize();
				}

				@Override
				public void updateUsageTime() {
					// The lookup itself is the update, because get in an access-ordered map moves
					// the entry to the end. It does nothing if the entry was never added.
					entries.get(getDigest());
				}

				@Override
				public int getVersion() {
					return 1;
				}

				@Override
				public long getCreationTime() {
					return 0;
				}

				@Override
				public long getLastUsageTime() {
					return 0;
				}

				@Override
				public File getRelativeCacheEntryDirPath() {
					// The entry directory is named after the digest in hexadecimal.
					return new File(getDigest().toString(16));
				}

				@Override
				public File getRelativeEMFFilePath() {
					return new File(getRelativeCacheEntryDirPath(), "emf");
				}

				@Override
				public File getRelativeNodeModelFilePath() {
					return new File(getRelativeCacheEntryDirPath(), "nodes");
				}

				@Override
				public void write(DataOutputStream out) {
				}
			};
		}

		@Override
		public Iterator<ICacheEntry> getEntriesByAge() {
			// Answers a copy, so entries can be removed while the iterator is still in use.
			return new ArrayList<>(entries.values()).iterator();
		}

		@Override
		public long getTotalOrigContentSize() {
			// Iterating values() does not change the access order, so summing here leaves recency
			// unchanged.
			return entries.values().stream().mapToLong(ICacheEntry::getOrigContentSize).sum();
		}

		@Override
		public void write(DataOutputStream out) {
		}

		@Override
		public ICacheEntry get(BigInteger digest) {
			return entries.get(digest);
		}

		@Override
		public void remove(BigInteger hash) {
			entries.remove(hash);
		}

		@Override
		public void add(ICacheEntry entry) {
			entries.put(entry.getDigest(), entry);
		}
	}
}
