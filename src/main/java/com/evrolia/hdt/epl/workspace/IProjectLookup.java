/*
 * Declares a single-method contract that resolves an EMF URI to an Xtext project configuration.
 */
package com.evrolia.hdt.epl.workspace;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.workspace.IProjectConfig;

public interface IProjectLookup {

    IProjectConfig getProject(URI path);

}
