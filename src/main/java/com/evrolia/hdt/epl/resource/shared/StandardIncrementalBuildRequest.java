/*
 * Builds index descriptions for a fixed list of loaded resources in two passes and hands each one
 * to the given acceptor. The first pass turns on indexing mode per resource set and emits copied
 * descriptions, so the index is full before any reference is resolved. The second pass resolves
 * lazy cross-references and emits the final descriptions. Both passes stop early once cancellation
 * is requested, and the factory supplies the injected registry and compiler phases.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.builder.builderState.BuilderStateUtil;
import org.eclipse.xtext.builder.clustering.CopiedResourceDescription;
import org.eclipse.xtext.resource.CompilerPhases;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.IResourceServiceProvider;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.util.IAcceptor;

/**
 * Can perform the regular build steps for a resource. It is valid
 * for the whole request to
 *
 * <ul>
 * <li>have zero loaded resources</li>
 * <li>various loaded resources from differing resource set
 * configurations</li>
 * </ul>
 */
public class StandardIncrementalBuildRequest implements IncrementalBuildRequest {
	private final IResourceServiceProvider.Registry resourceServiceProviderRegistry;
	/**
	 * Its order matters, because the second pass pairs entries with managers by index.
	 */
	private final ImmutableList<Resource> loadedResources;
	private final CancelIndicator cancelIndicator;
	private final CompilerPhases compilerPhases;

	public static class StandardFactory implements IncrementalBuildRequest.Factory {
		@Inject
		protected IResourceServiceProvider.Registry resourceServiceProviderRegistry;
		@Inject
		protected CompilerPhases compilerPhases;

		@Override
		public IncrementalBuildRequest newRequest(ImmutableList<Resource> loadedResources,
				CancelIndicator cancelIndicator) {
			return new StandardIncrementalBuildRequest(loadedResources, cancelIndicator, compilerPhases,
					resourceServiceProviderRegistry);
		}
	}

	public StandardIncrementalBuildRequest(ImmutableList<Resource> loadedResources, CancelIndicator cancelIndicator,
			CompilerPhases compilerPhases, IResourceServiceProvider.Registry resourceServiceProviderRegistry) {
		this.loadedResources = loadedResources;
		this.cancelIndicator = cancelIndicator;
		this.compilerPhases = compilerPhases;
		this.resourceServiceProviderRegistry = resourceServiceProviderRegistry;
	}

	@Override
	public void doBuild(IAcceptor<IResourceDescription> indexer) {
		// Gets one entry, null included, for each resource handled in the first pass, so
		// managers.get(i) lines up with loadedResources.get(i).
		List<IResourceDescription.Manager> managers = new ArrayList<>();
		// build the index of the resource
		for (Resource resource : loadedResources) {
			if (cancelIndicator.isCanceled()) {
				// Cancelling stops further output, but descriptions already accepted stay with the
				// indexer.
				return;
			}
			ResourceSet resourceSet = resource.getResourceSet();
			try {
				// Resources that share a set switch the flag on and off once per resource; the
				// finally clears it even when building a description throws.
				compilerPhases.setIndexing(resourceSet, true);
				IResourceDescription.Manager resourceDescriptionManager = getResourceDescriptionManager(resource);
				// A null manager is added too, so that later positions stay aligned.
				managers.add(resourceDescriptionManager);
				if (resourceDescriptionManager != null) {
					IResourceDescription description = resourceDescriptionManager.getResourceDescription(resource);
					// Taken before any reference is resolved, so this copy reflects the unresolved
					// state.
					indexer.accept(new CopiedResourceDescription(description));
				}
			} finally {
				compilerPhases.setIndexing(resourceSet, false);
			}
		}
		// resolve all references with a fully filled index
		for (int i = 0; i < loadedResources.size(); i++) {
			if (cancelIndicator.isCanceled()) {
				return;
			}
			Resource resource = loadedResources.get(i);
			IResourceDescription.Manager resourceDescriptionManager = managers.get(i);
			if (resourceDescriptionManager != null) {
				EcoreUtil2.resolveLazyCrossReferences(resource, cancelIndicator);
				IResourceDescription description = resourceDescriptionManager.getResourceDescription(resource);
				// Emits a builder-state copy of the description that is computed after resolution.
				indexer.accept(BuilderStateUtil.create(description));
			}
		}
	}

	/**
	 * An XtextResource uses its own service provider, and other resources are looked up in the
	 * registry by URI; a null result makes doBuild skip the resource in both passes.
	 */
	protected IResourceDescription.Manager getResourceDescriptionManager(Resource resource) {
		if (resource instanceof XtextResource) {
			return ((XtextResource)resource).getResourceServiceProvider().getResourceDescriptionManager();
		}
		IResourceServiceProvider resourceServiceProvider = resourceServiceProviderRegistry
				.getResourceServiceProvider(resource.getURI());
		if (resourceServiceProvider == null) {
			return null;
		}
		return resourceServiceProvider.getResourceDescriptionManager();
	}
}
