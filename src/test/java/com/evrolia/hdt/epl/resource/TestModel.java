package com.evrolia.hdt.epl.resource;

import com.evrolia.hdt.epl.resource.concurrent.LockableEObject;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * A dynamic EMF model for tests: nodes with a name, cross references and
 * children. Its objects are {@link LockableEObject}s, so they can be sealed.
 */
public final class TestModel {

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
		REFS.setUpperBound(-1);
		CHILDREN.setName("children");
		CHILDREN.setEType(NODE);
		CHILDREN.setUpperBound(-1);
		CHILDREN.setContainment(true);
		CHILDREN.setResolveProxies(false);
		NODE.getEStructuralFeatures().add(NAME);
		NODE.getEStructuralFeatures().add(REFS);
		NODE.getEStructuralFeatures().add(CHILDREN);
		PACKAGE.getEClassifiers().add(NODE);
		PACKAGE.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				return new Node(eClass);
			}
		});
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
		Node node = (Node) PACKAGE.getEFactoryInstance().create(NODE);
		node.eSet(NAME, name);
		return node;
	}

	@SuppressWarnings("unchecked")
	public static java.util.List<EObject> refs(EObject node) {
		return (java.util.List<EObject>) node.eGet(REFS);
	}

	@SuppressWarnings("unchecked")
	public static java.util.List<EObject> children(EObject node) {
		return (java.util.List<EObject>) node.eGet(CHILDREN);
	}

	public static <T extends ResourceSet> T withXmi(T resourceSet) {
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());
		return resourceSet;
	}
}
