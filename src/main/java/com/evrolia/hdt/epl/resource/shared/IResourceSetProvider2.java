/*
 * Creates a fresh ResourceSetImpl for a project described by an Xtext IProjectConfig rather than
 * by a workspace IProject.
 */
package com.evrolia.hdt.epl.resource.shared;

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xtext.workspace.IProjectConfig;

public interface IResourceSetProvider2 {

	/**
	 * Similar to
	 * {@link org.eclipse.xtext.resource.IResourceSetProvider#get(IProject)}
	 */
	public ResourceSetImpl newResourceSet(IProjectConfig project);
}
