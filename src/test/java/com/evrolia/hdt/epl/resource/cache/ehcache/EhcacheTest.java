/*
 * Exercises EhcacheManagerWrapper with persistent, temporary and heap-only storage. addGrammar
 * stores a parsed grammar under its SHA-256 digest and polls until the entry is visible.
 * holdsGrammar asks a cache of a given storage format whether a fresh resource can be loaded. The
 * tests cover hits and misses with their handlers, entries surviving a restart, clear, the cache
 * being emptied when the quota shrinks, a format change missing, temporary directories
 * disappearing on shutdown, and destroy wiping persistent storage.
 */
package com.evrolia.hdt.epl.resource.cache.ehcache;

import static com.evrolia.hdt.epl.resource.cache.XtextGrammars.GRAMMAR;
import static com.evrolia.hdt.epl.resource.cache.XtextGrammars.digestOf;
import static com.evrolia.hdt.epl.resource.cache.XtextGrammars.storageFormat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.resource.cache.DigestCalculator;
import com.evrolia.hdt.epl.resource.cache.ICache;
import com.evrolia.hdt.epl.resource.cache.XtextGrammars;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.Grammar;
import org.eclipse.xtext.resource.XtextResource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EhcacheTest {

	/**
	 * The digest of GRAMMAR is the key of every entry these tests store.
	 */
	private static final DigestCalculator DIGEST = digestOf(GRAMMAR);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final XtextGrammars.SerializationService service = new XtextGrammars.SerializationService();

	private static XtextResource newResource() {
		// The resource is created but not loaded, so only a cache hit can fill it.
		return (XtextResource) XtextGrammars.newResourceSet().createResource(URI.createURI("memory:/lang.xtext"));
	}

	private ICache addGrammar(EhcacheManagerWrapper wrapper, String format) throws Exception {
		ICache cache = wrapper.makeCache(storageFormat(format), service);
		cache.add(XtextGrammars.load(XtextGrammars.newResourceSet(), "memory:/lang.xtext", GRAMMAR), DIGEST);
		// puts run on the wrapper's executor
		for (int i = 0; i < 500 && !wrapper.getEmfNodeCache().containsKey(DIGEST.getDigest()); i++) {
			Thread.sleep(10);
		}
		assertTrue(wrapper.getEmfNodeCache().containsKey(DIGEST.getDigest()));
		return cache;
	}

	private static EhcacheManagerWrapper open(File dir, int quotaMB) {
		EhcacheManagerWrapper wrapper = new EhcacheManagerWrapper();
		// The quota is given in MB, and the directory holds the cache files.
		wrapper.initialize(dir, quotaMB);
		return wrapper;
	}

	private boolean holdsGrammar(EhcacheManagerWrapper wrapper, String format) throws IOException {
		// Answers true only when load returns a resource. A cache built for another format does
		// not find the entry.
		return wrapper.makeCache(storageFormat(format), service).load(newResource(), DIGEST) != null;
	}

	@Test
	public void persistentCacheAnswersHitsAndMissesAndKeepsEntriesAcrossARestart() throws Exception {
		File dir = folder.newFolder();
		EhcacheManagerWrapper wrapper = open(dir, 16);
		ICache cache = addGrammar(wrapper, "v1");
		List<XtextResource> hits = new ArrayList<>();
		List<XtextResource> misses = new ArrayList<>();
		cache.addHitHandler(hits::add);
		cache.addMissHandler(misses::add);

		XtextResource requested = newResource();
		XtextResource loaded = cache.load(requested, DIGEST);
		// A hit fills and answers the very instance passed in, which the hit handler also
		// receives.
		assertSame(requested, loaded);
		assertEquals(GRAMMAR, loaded.getParseResult().getRootNode().getText());
		assertEquals("test.Lang", ((Grammar) loaded.getContents().get(0)).getName());
		assertEquals(List.of(requested), hits);

		XtextResource other = newResource();
		// The digest of a different text is not stored, so load answers null and the miss handler
		// gets the resource.
		assertNull(cache.load(other, digestOf("grammar other.Lang")));
		assertEquals(List.of(other), misses);
		wrapper.shutdown();

		// Reopening the same directory with the same quota keeps the entry, and clear then removes
		// it.
		EhcacheManagerWrapper restarted = open(dir, 16);
		assertTrue(holdsGrammar(restarted, "v1"));
		restarted.makeCache(storageFormat("v1"), service).clear();
		assertFalse(holdsGrammar(restarted, "v1"));
		restarted.shutdown();
	}

	@Test
	public void initClearsTheCacheWhenTheQuotaShrinksOrTheFormatChanges() throws Exception {
		File dir = folder.newFolder();
		EhcacheManagerWrapper wrapper = open(dir, 16);
		addGrammar(wrapper, "v1");
		wrapper.shutdown();
		// Growing the quota from 16 to 32 MB keeps the entry, but asking with format v2 misses.
		EhcacheManagerWrapper grown = open(dir, 32);
		assertTrue(holdsGrammar(grown, "v1"));
		assertFalse(holdsGrammar(grown, "v2"));
		grown.shutdown();

		EhcacheManagerWrapper refilled = open(dir, 32);
		addGrammar(refilled, "v1");
		refilled.shutdown();
		// Reopening at 16 MB after 32 MB empties the cache.
		EhcacheManagerWrapper shrunk = open(dir, 16);
		assertFalse(holdsGrammar(shrunk, "v1"));
		shrunk.shutdown();
	}

	@Test
	public void temporaryAndHeapStorageWorkAndDestroyWipesTheContent() throws Exception {
		Path tmp = Paths.get(System.getProperty("java.io.tmpdir"));
		// Temporary storage must add exactly one matching directory under the system temp folder,
		// and shutdown must remove it again.
		Set<Path> before = cacheDirs(tmp);
		EhcacheManagerWrapper temporary = new EhcacheManagerWrapper();
		temporary.initializeWithTemporaryStorage();
		assertEquals(before.size() + 1, cacheDirs(tmp).size());
		addGrammar(temporary, "v1");
		assertTrue(holdsGrammar(temporary, "v1"));
		temporary.shutdown();
		assertEquals(before, cacheDirs(tmp));

		EhcacheManagerWrapper heap = new EhcacheManagerWrapper();
		// Heap-only storage uses no directory, yet put and load still work.
		heap.initializeWithoutStorage();
		addGrammar(heap, "v1");
		assertTrue(holdsGrammar(heap, "v1"));
		heap.shutdown();

		File dir = folder.newFolder();
		EhcacheManagerWrapper persistent = open(dir, 16);
		addGrammar(persistent, "v1");
		File storage = new File(dir, EhcacheConstants.CACHE_LOCATION_NAME);
		assertTrue(storage.exists());
		persistent.destroy();
		// After destroy, the storage directory is either gone or empty.
		assertFalse(storage.exists() && storage.list().length > 0);
		persistent.shutdown();
	}

	private static Set<Path> cacheDirs(Path tmp) throws IOException {
		try (Stream<Path> files = Files.list(tmp)) {
			// Only entries whose names start with the wrapper's prefix are counted.
			return files.filter(p -> p.getFileName().toString().startsWith("evroliaEhCache")).collect(Collectors.toSet());
		}
	}
}
