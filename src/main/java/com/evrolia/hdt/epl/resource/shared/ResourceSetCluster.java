/*
 * Groups EMF resource sets, one per project config, that all share a single URI-to-resource map,
 * so a URI resolves to one resource across the whole cluster. createResources looks up the project
 * of each URI, lazily builds that project's set, and creates or reuses the resource. A new set
 * gets the default load options, the local descriptions, the default adapters and, if one was set,
 * the external content provider. threadAssertions decides which threads may read or write:
 * enforceThread swaps it and returns a Reset that restores it, and seal switches to any-reader,
 * single-writer mode. Load options must be added before the first set exists, while adapters reach
 * both existing and future sets.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.evrolia.hdt.epl.executors.BiThreadAssertion;
import com.evrolia.hdt.epl.executors.IThreadAssertion;
import com.evrolia.hdt.epl.workspace.IProjectLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xtext.resource.IExternalContentSupport;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.IResourceDescriptions;
import org.eclipse.xtext.resource.persistence.SourceLevelURIsAdapter;
import org.eclipse.xtext.workspace.IProjectConfig;
import org.eclipse.xtext.workspace.ISourceFolder;
import org.eclipse.xtext.workspace.IWorkspaceConfig;

public class ResourceSetCluster {
	/**
	 * Sentinel with no thread restriction; enforceThread compares against it by identity, which
	 * lets the very first call through without a writer check.
	 */
	private static final BiThreadAssertion INITIAL = new BiThreadAssertion(IThreadAssertion.none(), IThreadAssertion.none());
	private final IResourceSetProvider2 resourceSetProvider;
	private final IExternalContentSupport externalContentSupport;
	private final IProjectLookup projectLookup;
	/**
	 * Keyed by project; URIs without a project are stored under NullProjectConfig.INSTANCE, since
	 * ConcurrentHashMap rejects null keys.
	 */
	protected final Map<IProjectConfig, ResourceSet> resourceSets;
	/**
	 * Installed as the URI resource map of every set in createResourceSet, so findResource and
	 * each set's lookups see resources from all projects.
	 */
	protected final Map<URI, Resource> allResources;
	/**
	 * Added as an adapter to every resource set, and incrementalBuild feeds built descriptions
	 * into it.
	 */
	private final LocalDescriptions localResourceDescriptions;

	private BiThreadAssertion threadAssertions;
	/**
	 * Replaced by every createResources call and handed without copying to each set created
	 * afterwards; sets created earlier keep the set they were given.
	 */
	private ImmutableSet<URI> sourceLevelURIs;
	private IExternalContentSupport.IExternalContentProvider externalContentProvider;
	/**
	 * Only written while no resource set exists, then copied into the load options of each new
	 * set.
	 */
	private final Map<Object, Object> defaultLoadOptions;

	/**
	 * Copy-on-write, so createResourceSet can iterate it while adapters are being added; each
	 * supplier is called once per resource set.
	 */
	private final List<Supplier<? extends Adapter>> defaultAdapters;

	public ResourceSetCluster(IProjectLookup projectLookup, IResourceSetProvider2 resourceSetProvider, IResourceDescriptions index,
			IExternalContentSupport externalContentSupport) {
		threadAssertions = INITIAL;
		this.projectLookup = Preconditions.checkNotNull(projectLookup);
		this.resourceSetProvider = Preconditions.checkNotNull(resourceSetProvider);
		this.externalContentSupport = Preconditions.checkNotNull(externalContentSupport);
		defaultLoadOptions = new HashMap<>();

		// Runs before resourceSets and allResources are assigned, so an override of
		// createLocalDescriptions must not use them.
		localResourceDescriptions = createLocalDescriptions(index);
		resourceSets = new ConcurrentHashMap<>();
		allResources = new ConcurrentHashMap<>();

		defaultAdapters = new CopyOnWriteArrayList<>();
	}

	/**
	 * Add a default load option. This must be called before any resource set
	 * is created.
	 */
	public void addLoadOption(Object key, Object value) {
		assertAllowedWriter();
		// Sets that already exist copied the options when they were created, so a later option
		// would reach only new sets; rejecting it keeps all sets alike.
		if (!resourceSets.isEmpty()) {
			throw new IllegalStateException("Cannot add default load options to a non-empty cluster");
		}
		defaultLoadOptions.put(key, value);
	}

	/**
	 * Add an adapter to all current and future resource sets in this cluster.
	 */
	public void addAdapterToAllResourceSets(Adapter adapter) {
		addAdapterToAllResourceSets(Suppliers.ofInstance(adapter));
	}

	/**
	 * Add an adapter to all current and future resource sets in this cluster.
	 * The supplier is asked for an adapter for every resource set.
	 */
	public void addAdapterToAllResourceSets(Supplier<? extends Adapter> adapter) {
		assertAllowedWriter();
		for (ResourceSet resourceSet : resourceSets.values()) {
			// Existing sets get the adapter now, and future sets get it through addAdapters; with
			// Suppliers.ofInstance every set receives the same adapter instance.
			resourceSet.eAdapters().add(adapter.get());
		}
		defaultAdapters.add(adapter);
	}

	public void setExternalContentProvider(IExternalContentSupport.IExternalContentProvider externalContentProvider) {
		assertAllowedWriter();
		// The provider is write-once, because sets that are already configured would not pick up a
		// replacement.
		if (this.externalContentProvider != null) {
			throw new IllegalStateException("Cannot reset the external content provider");
		}
		this.externalContentProvider = Preconditions.checkNotNull(externalContentProvider);
	}

	public IExternalContentSupport.IExternalContentProvider getExternalContentProvider() {
		return externalContentProvider;
	}

	protected LocalDescriptions createLocalDescriptions(IResourceDescriptions parent) {
		// Passes a method reference rather than a value, so the check reflects whatever
		// threadAssertions holds at the moment it is called.
		return new LocalDescriptions(parent, this::isAllowedWriter);
	}

	public IResourceDescription getResourceDescription(URI uri) {
		return localResourceDescriptions.getResourceDescription(uri);
	}

	protected boolean isAllowedWriter() {
		return threadAssertions.isAllowedWriterThread();
	}

	protected void assertAllowedWriter() {
		threadAssertions.assertAllowedWriterThread();
	}

	protected void assertAllowedReader() {
		threadAssertions.assertAllowedReaderThread();
	}

	public Reset enforceThread(BiThreadAssertion threads) {
		// Only the first call, made from INITIAL, skips the writer check; later calls must come
		// from a thread that the current assertion accepts as writer.
		if (threadAssertions != INITIAL) {
			assertAllowedWriter();
		}
		BiThreadAssertion previous = threadAssertions;
		threadAssertions = Preconditions.checkNotNull(threads);
		// The Reset must be closed on a thread that is a writer under the assertion in force at
		// that time, and it puts back the assertion that was replaced.
		return () -> {
			assertAllowedWriter();
			threadAssertions = previous;
		};
	}

	public void seal(boolean installTripwireAdapter) {
		// Uses IThreadAssertion.none() as the writer after sealing.
		seal(IThreadAssertion.none(), installTripwireAdapter);
	}

	/**
	 * Seals the cluster: afterwards any thread may read, but only the given
	 * writer may write.
	 *
	 * @param installTripwireAdapter
	 *            install the TripwireAdapter on all ResourceSets of this
	 *            cluster
	 */
	public void seal(IThreadAssertion writer, boolean installTripwireAdapter) {
		if (installTripwireAdapter) {
			Thread current = Thread.currentThread();
			// Temporarily makes the calling thread the only writer, so addAdapterToAllResourceSets
			// passes its check; closing restores the earlier assertion before the final switch.
			try (Reset bindToCurrentThread = enforceThread(new BiThreadAssertion(() -> Thread.currentThread() == current))) {
				// The tripwire asks isAllowedWriter on every notification, so after sealing it
				// follows the writer passed to seal.
				addAdapterToAllResourceSets(new TripwireAdapter(this::isAllowedWriter));
			}
		}
		// The returned Reset is dropped; afterwards reads pass on any thread and writes pass only
		// on writer.
		enforceThread(new BiThreadAssertion(IThreadAssertion.any(), Preconditions.checkNotNull(writer)));
	}

	public Resource findResource(URI uri) {
		assertAllowedReader();
		Preconditions.checkNotNull(uri);
		// Returns only resources that were already created in the cluster, and null for an unknown
		// URI; this method never loads anything.
		return allResources.get(uri);
	}

	public List<Resource> createResources(ImmutableSet<URI> resourceURIs) {
		assertAllowedWriter();
		// A set created while the loop below runs receives this exact set of URIs through
		// addAdapters.
		sourceLevelURIs = Preconditions.checkNotNull(resourceURIs);
		List<Resource> createdResources = new ArrayList<>();
		for (URI uri : resourceURIs) {
			// A resource that already exists for the URI is returned as it is instead of being
			// created again.
			createdResources.add(getOrCreateResource(uri));
		}
		return createdResources;
	}

	/**
	 * Runs the build request, adding the produced descriptions to the local
	 * descriptions.
	 *
	 * @param request
	 *            the steps needed to build the resource
	 */
	public void incrementalBuild(IncrementalBuildRequest request) {
		LocalDescriptions localResourceDescriptions = this.localResourceDescriptions;
		Objects.requireNonNull(localResourceDescriptions);
		// Each description that the request produces goes into localResourceDescriptions through
		// addDescription.
		request.doBuild(localResourceDescriptions::addDescription);
	}

	protected Resource getOrCreateResource(URI uri) {
		ResourceSet resourceSet = getResourceSet(uri, true);
		// Because the set's URI map is allResources, this lookup also finds a resource that
		// another project's set created; load=false means nothing is loaded here.
		Resource resource = resourceSet.getResource(uri, /* load */ false);
		if (resource == null) {
			resource = createResource(resourceSet, uri);
		}
		return resource;
	}

	protected Resource createResource(ResourceSet resourceSet, URI uri) {
		assertAllowedWriter();
		Resource resource = resourceSet.createResource(uri);

		// The check compares identity, so putting the same resource again is accepted, while a
		// different resource already mapped to the URI throws.
		Resource prev = allResources.put(uri, resource);
		if (prev != null && prev != resource) {
			throw new IllegalStateException("Another resource with the same URI was created in the meantime: " + uri);
		}

		return resource;
	}

	protected ResourceSet getResourceSet(URI uri) {
		return getResourceSet(uri, false);
	}

	protected ResourceSet getResourceSet(URI uri, boolean createOnDemand) {
		// A URI that belongs to no project gives null, and all such URIs then share the set keyed
		// by NullProjectConfig.INSTANCE.
		IProjectConfig project = projectLookup.getProject(uri);
		return getResourceSet(project, createOnDemand);
	}

	protected ResourceSet getResourceSet(IProjectConfig project, boolean createOnDemand) {
		IProjectConfig notNullProject = notNull(project);
		// computeIfAbsent creates at most one set per key; createResourceSet receives the
		// original, possibly null, project.
		ResourceSet resourceSet = createOnDemand //
				? resourceSets.computeIfAbsent(notNullProject, ignore -> createResourceSet(project))
				: resourceSets.get(notNullProject);
		return resourceSet;
	}

	/*
	 * ConcurrentHashMap doesn't allow null keys
	 */
	protected IProjectConfig notNull(IProjectConfig project) {
		if (project != null) {
			return project;
		}
		return NullProjectConfig.INSTANCE;
	}

	protected ResourceSet createResourceSet(IProjectConfig project) {
		assertAllowedWriter();
		ResourceSetImpl result = resourceSetProvider.newResourceSet(project);

		// ResourceSetImpl consults this map in getResource, which is what ties every set to the
		// shared cluster-wide index.
		result.setURIResourceMap(allResources);

		// The instance is not stored, so this line acts only through what the constructor does
		// with result and this cluster.
		new ProjectAwareResourceLocator(result, this);

		// Put before the defaults so that a default load option with the same key overrides it.
		result.getLoadOptions().put("org.eclipse.xtext.scoping.namespaces.DefaultGlobalScopeProvider.BUILDER_SCOPE",
				Boolean.TRUE);

		result.getLoadOptions().putAll(defaultLoadOptions);

		addAdapters(result, project);

		// Only applies a provider that was set before this set was created; sets created earlier
		// are not reconfigured.
		if (externalContentProvider != null) {
			externalContentSupport.configureResourceSet(result, externalContentProvider);
		}
		return result;
	}

	protected void addAdapters(ResourceSet resourceSet, IProjectConfig project) {
		SourceLevelURIsAdapter.setSourceLevelUrisWithoutCopy(resourceSet, sourceLevelURIs);
		EList<Adapter> adapters = resourceSet.eAdapters();
		// localResourceDescriptions is always added first, ahead of the default adapters and in
		// the order they were registered.
		adapters.add(localResourceDescriptions);
		for (Supplier<? extends Adapter> defaultAdapter : defaultAdapters) {
			adapters.add(defaultAdapter.get());
		}
	}

	/**
	 * Redeclares close without a checked exception, so try-with-resources needs no catch.
	 */
	public interface Reset extends AutoCloseable {
		@Override
		void close();
	}

	/**
	 * Placeholder used only as a map key: every accessor except toString throws, so nothing can
	 * treat it as a real project.
	 */
	private static class NullProjectConfig implements IProjectConfig {
		static final IProjectConfig INSTANCE = new NullProjectConfig();

		@Override
		public String getName() {
			throw new UnsupportedOperationException();
		}

		@Override
		public URI getPath() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set<? extends ISourceFolder> getSourceFolders() {
			throw new UnsupportedOperationException();
		}

		@Override
		public ISourceFolder findSourceFolderContaining(URI member) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IWorkspaceConfig getWorkspaceConfig() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			return "#null project#";
		}
	}
}
