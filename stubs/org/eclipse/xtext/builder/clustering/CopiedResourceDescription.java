/*
 * Stand-in for the Eclipse Xtext builder's CopiedResourceDescription, whose bundle is not served on
 * Maven Central. It keeps a detached copy of a description, made by core Xtext's
 * SerializableResourceDescription, so that later linking of the resource does not change it.
 */
package org.eclipse.xtext.builder.clustering;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.naming.QualifiedName;
import org.eclipse.xtext.resource.IEObjectDescription;
import org.eclipse.xtext.resource.IReferenceDescription;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.impl.AbstractResourceDescription;
import org.eclipse.xtext.resource.persistence.SerializableResourceDescription;

public class CopiedResourceDescription extends AbstractResourceDescription {

	private final IResourceDescription copy;

	public CopiedResourceDescription(IResourceDescription original) {
		copy = SerializableResourceDescription.createCopy(original);
	}

	@Override
	protected List<IEObjectDescription> computeExportedObjects() {
		return ImmutableList.copyOf(copy.getExportedObjects());
	}

	@Override
	public Iterable<QualifiedName> getImportedNames() {
		return copy.getImportedNames();
	}

	@Override
	public Iterable<IReferenceDescription> getReferenceDescriptions() {
		return copy.getReferenceDescriptions();
	}

	@Override
	public URI getURI() {
		return copy.getURI();
	}
}
