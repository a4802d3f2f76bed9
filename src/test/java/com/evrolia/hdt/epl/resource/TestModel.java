/*
 * Builds a small dynamic EMF metamodel once, in the static block, and registers it globally under
 * its namespace URI. The metamodel has one Node class with a string name, a many-valued refs
 * reference and a containment children reference. Its factory creates Node objects, which keep
 * their own class and their feature-value array. Static helpers create named nodes, expose the two
 * lists, save nodes as XMI, count XMI loads, fetch one resource from eight threads at once and
 * make simple diagnostics. A resource set can only create .xmi resources after withXmi or
 * countLoads has put an XMI factory into it.
 */
package com.evrolia.hdt.epl.resource;

import com.evrolia.hdt.epl.resource.concurrent.LockableEObject;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * A dynamic EMF model for tests: nodes with a name, cross references and
 * children. Its objects are {@link LockableEObject}s, so they can be sealed.
 */
public final class TestModel {

	/**
	 * The metamodel objects start out empty and are configured in the static block, which runs
	 * before any other code of the class can use them.
	 */
	public static final EPackage PACKAGE = EcoreFactory.eINSTANCE.createEPackage();
	public static final EClass NODE = EcoreFactory.eINSTANCE.createEClass();
	public static final EAttribute NAME = EcoreFactory.eINSTANCE.createEAttribute();
	public static final EReference REFS = EcoreFactory.eINSTANCE.createEReference();
	public static final EReference CHILDREN = EcoreFactory.eINSTANCE.createEReference();

	static {
		PACKAGE.setName("model");
		PACKAGE.setNsPrefix("model");
		PACKAGE.setNsURI("http://evrolia.test/model");
		NODE.setName("Node");
		NAME.setName("name");
		NAME.setEType(EcorePackage.Literals.ESTRING);
		REFS.setName("refs");
		REFS.setEType(NODE);
		// An upper bound of -1 makes refs a many-valued list, which is what refs() casts to.
		REFS.setUpperBound(-1);
		CHILDREN.setName("children");
		CHILDREN.setEType(NODE);
		CHILDREN.setUpperBound(-1);
		// Containment means that adding a node to children moves it under that parent. Proxy
		// resolution is switched off for this reference.
		CHILDREN.setContainment(true);
		CHILDREN.setResolveProxies(false);
		NODE.getEStructuralFeatures().add(NAME);
		NODE.getEStructuralFeatures().add(REFS);
		NODE.getEStructuralFeatures().add(CHILDREN);
		PACKAGE.getEClassifiers().add(NODE);
		// The custom factory makes each NODE instance a Node, and so a LockableEObject, rather
		// than a generic dynamic object.
		PACKAGE.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				return new Node(eClass);
			}
		});
		// Global registration lets XMI loading find the package by its namespace URI. The registry
		// is process-wide, so the entry stays for the rest of the test run.
		EPackage.Registry.INSTANCE.put(PACKAGE.getNsURI(), PACKAGE);
	}

	private TestModel() {
	}

	/** A dynamic object that can be sealed. */
	public static class Node extends LockableEObject {
		private EClass eClass;

		Node(EClass eClass) {
			this.eClass = eClass;
		}

		@Override
		public EClass eClass() {
			return eClass;
		}

		@Override
		protected EClass eDynamicClass() {
			return eClass;
		}

		@Override
		public void eSetClass(EClass eClass) {
			this.eClass = eClass;
		}

		/**
		 * Holds the dynamic feature values. It stays null until the first value is set, which is
		 * what eHasSettings reports.
		 */
		private Object[] settings;

		@Override
		protected boolean eHasSettings() {
			return settings != null;
		}

		@Override
		protected Object[] eBasicSettings() {
			return settings;
		}

		@Override
		protected void eBasicSetSettings(Object[] settings) {
			this.settings = settings;
		}

		@Override
		public void eSneakySet(int featureID, Object newValue) {
			dynamicSet(featureID, newValue);
		}
	}

	public static Node node(String name) {
		// Going through the package factory yields a Node, so the cast holds. The name is then set
		// through eSet.
		Node node = (Node) PACKAGE.getEFactoryInstance().create(NODE);
		node.eSet(NAME, name);
		return node;
	}

	/**
	 * The unchecked casts in refs and children hold because both references have an unbounded
	 * upper bound, so eGet answers a list of nodes.
	 */
	@SuppressWarnings("unchecked")
	public static List<EObject> refs(EObject node) {
		return (List<EObject>) node.eGet(REFS);
	}

	@SuppressWarnings("unchecked")
	public static List<EObject> children(EObject node) {
		return (List<EObject>) node.eGet(CHILDREN);
	}

	/** Saves the nodes as an XMI file in the folder and answers its URI. */
	public static URI saveXmi(File folder, String name, EObject... roots) throws IOException {
		// The name needs the .xmi extension, because the fresh set maps only that extension to a
		// factory. save(null) uses default options.
		URI uri = URI.createFileURI(new File(folder, name).getAbsolutePath());
		Resource resource = withXmi(new ResourceSetImpl()).createResource(uri);
		resource.getContents().addAll(List.of(roots));
		resource.save(null);
		return uri;
	}

	/** Lets xmi resources of the set count their loads. */
	public static AtomicInteger countLoads(ResourceSet resourceSet) {
		AtomicInteger loads = new AtomicInteger();
		// This replaces any xmi factory already in the set. Every resource it creates increments
		// the one shared counter on each doLoad before the normal load runs.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl() {
			@Override
			public Resource createResource(URI uri) {
				return new XMIResourceImpl(uri) {
					@Override
					public void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
						loads.incrementAndGet();
						super.doLoad(inputStream, options);
					}
				};
			}
		});
		return loads;
	}

	/** Asks the set for the resource from several threads started together. */
	public static Set<Resource> getConcurrently(ResourceSet resourceSet, URI uri) throws Exception {
		// Each of the eight tasks waits on the latch, so their getResource calls start together
		// once countDown runs. The results go into an identity set, so its size tells how many
		// distinct instances came back: 1 if every thread got the same resource. Each get waits at
		// most 30 seconds, and shutdownNow interrupts any task still waiting.
		ExecutorService threads = Executors.newFixedThreadPool(8);
		try {
			CountDownLatch start = new CountDownLatch(1);
			List<Future<Resource>> results = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				results.add(threads.submit(() -> {
					start.await();
					return resourceSet.getResource(uri, true);
				}));
			}
			start.countDown();
			Set<Resource> resources = Sets.newIdentityHashSet();
			for (Future<Resource> result : results) {
				resources.add(result.get(30, TimeUnit.SECONDS));
			}
			return resources;
		} finally {
			threads.shutdownNow();
		}
	}

	public static Resource.Diagnostic diagnostic(String message) {
		// The location is null, and the line and column are fixed at 1.
		return new Resource.Diagnostic() {
			@Override
			public String getMessage() {
				return message;
			}

			@Override
			public String getLocation() {
				return null;
			}

			@Override
			public int getLine() {
				return 1;
			}

			@Override
			public int getColumn() {
				return 1;
			}
		};
	}

	public static <T extends ResourceSet> T withXmi(T resourceSet) {
		// Registers the factory on this set's own registry only, not globally, and answers the
		// same set so calls can be chained.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());
		return resourceSet;
	}
}
