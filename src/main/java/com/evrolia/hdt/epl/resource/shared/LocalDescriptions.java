/*
 * Layers a mutable set of resource descriptions over a parent index. Any URI added or removed
 * locally hides every parent entry for that resource. Lookups consult the local data first, then
 * fall back to the parent with the hidden entries filtered out. Only addDescription and
 * removeDescription check the calling thread through the injected assertion; reads never do. The
 * class is also an EMF adapter, found by its own type.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.collect.FluentIterable;
import com.evrolia.hdt.epl.executors.IThreadAssertion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.resource.IEObjectDescription;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.IResourceDescriptions;
import org.eclipse.xtext.resource.IShadowedResourceDescriptions;
import org.eclipse.xtext.resource.impl.ResourceDescriptionsData;

/**
 * Resource descriptions layered over a parent: locally added and removed
 * descriptions shadow the parent's entries for the same resource.
 */
public class LocalDescriptions extends AdapterImpl
		implements IResourceDescriptions, IShadowedResourceDescriptions {

	private final ResourceDescriptionsData localData;
	/**
	 * URIs removed locally and not re-added; they hide the parent's entry even though localData
	 * holds nothing for them.
	 */
	private final Set<URI> removedURIs;
	private final IResourceDescriptions parent;
	private final IThreadAssertion threadAssertion;

	public LocalDescriptions(ResourceDescriptionsData localData,
			IResourceDescriptions parent, IThreadAssertion threadAssertion) {
		super();
		this.parent = parent;
		this.localData = localData;
		this.threadAssertion = threadAssertion;
		this.removedURIs = new HashSet<>();
	}

	public LocalDescriptions(IResourceDescriptions parent,
			IThreadAssertion threadAssertion) {
		this(new ResourceDescriptionsData(Collections.emptyList()), parent,
				threadAssertion);
	}

	public void addDescription(IResourceDescription description) {
		threadAssertion.assertAllowedThread();

		URI uri = description.getURI();
		// Re-adding a removed URI makes it visible again, so removedURIs and localData never hold
		// the same URI at once.
		removedURIs.remove(uri);
		localData.addDescription(uri, description);
	}

	public void removeDescription(IResourceDescription description) {
		threadAssertion.assertAllowedThread();

		URI uri = description.getURI();
		localData.removeDescription(uri);
		removedURIs.add(uri);
	}

	public boolean isShadowed(EClass type, QualifiedName name,
			boolean ignoreCase) {
		// True when any parent match for the name lives in a resource that was replaced or removed
		// locally; local matches themselves are not consulted.
		return FluentIterable.from(
				parent.getExportedObjects(type, name, ignoreCase)) //
				.anyMatch(parentDescription -> isShadowed(parentDescription));
	}

	protected boolean isShadowed(IEObjectDescription fromParent) {
		return this.isShadowed(fromParent.getEObjectURI().trimFragment());
	}

	protected boolean isShadowed(URI resourceURI) {
		// A resource counts as shadowed whether it was removed or replaced locally, so a local
		// replacement hides all of the parent's old exports for it, even names it no longer
		// exports.
		if (removedURIs.contains(resourceURI)
				|| localData.getResourceDescription(resourceURI) != null) {
			return true;
		}
		return false;
	}

	@Override
	public Iterable<IResourceDescription> getAllResourceDescriptions() {
		// Local descriptions come first, then the parent descriptions whose URI is not shadowed;
		// the filter is applied lazily as the result is iterated.
		FluentIterable<IResourceDescription> parentResults = FluentIterable
				.from(parent.getAllResourceDescriptions())
				.filter(rd -> !isShadowed(rd.getURI()));
		return FluentIterable
				.from(localData.getAllResourceDescriptions())
				.append(parentResults);
	}

	@Override
	public IResourceDescription getResourceDescription(URI uri) {
		IResourceDescription result = localData.getResourceDescription(uri);
		// A local hit wins. A locally removed URI yields null without asking the parent.
		if (result == null && !removedURIs.contains(uri)) {
			return parent.getResourceDescription(uri);
		}
		return result;
	}

	@Override
	public boolean isEmpty() {
		// Checks only the two layers' own emptiness; removals and shadowing are not taken into
		// account.
		if (localData.isEmpty() && parent.isEmpty()) {
			return true;
		}
		return false;
	}

	public Iterable<IEObjectDescription> getExportedObjects() {
		return FluentIterable.from(getAllResourceDescriptions())
				.transformAndConcat(rd -> rd.getExportedObjects());
	}

	@Override
	public Iterable<IEObjectDescription> getExportedObjects(EClass type,
			QualifiedName name, boolean ignoreCase) {
		Iterable<IEObjectDescription> local = localData
				.getExportedObjects(type, name, ignoreCase);
		// Wrapped in a lambda so the parent is queried only when the joined result is iterated,
		// and again on every iteration.
		Iterable<IEObjectDescription> fromParent = () -> parent
				.getExportedObjects(type, name, ignoreCase).iterator();
		return joinIterables(local, fromParent);
	}

	protected Iterable<IEObjectDescription> joinIterables(
			Iterable<IEObjectDescription> local,
			Iterable<IEObjectDescription> fromParent) {
		// Parent objects whose resource was changed or removed locally are dropped; the shadow
		// check strips the fragment from each object URI to get its resource URI.
		return FluentIterable.from(local)
				.append(FluentIterable.from(fromParent)
						.filter(ioe -> !isShadowed(ioe)));
	}

	@Override
	public Iterable<IEObjectDescription> getExportedObjectsByType(EClass type) {
		Iterable<IEObjectDescription> local = localData
				.getExportedObjectsByType(type);
		Iterable<IEObjectDescription> fromParent = () -> parent
				.getExportedObjectsByType(type).iterator();
		return joinIterables(local, fromParent);
	}

	@Override
	public Iterable<IEObjectDescription> getExportedObjectsByObject(
			EObject object) {
		// The resource URI comes from the object itself. A local removal yields nothing, a local
		// description answers alone, and otherwise the parent answers.
		URI resourceURI = EcoreUtil2.getPlatformResourceOrNormalizedURI(object)
				.trimFragment();
		if (removedURIs.contains(resourceURI)) {
			return Collections.emptyList();
		}
		IResourceDescription resourceDescription = localData
				.getResourceDescription(resourceURI);
		if (resourceDescription != null) {
			return resourceDescription.getExportedObjectsByObject(object);
		}
		return parent.getExportedObjectsByObject(object);
	}

	@Override
	public boolean isAdapterForType(Object type) {
		if (LocalDescriptions.class.equals(type)) {
			return true;
		}
		if (type instanceof Class) {
			String className = ((Class<?>) type).getName();
			// Compared by class name, so answering for that type needs no compile-time reference
			// to its class; callers asking for it receive this instance.
			return "org.eclipse.xtext.builder.clustering.CurrentDescriptions"
					.equals(className);
		}
		return false;
	}
}
