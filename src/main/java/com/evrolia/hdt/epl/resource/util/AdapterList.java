package com.evrolia.hdt.epl.resource.util;

import java.util.RandomAccess;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl;
import org.eclipse.emf.common.util.EList;

/**
 * Marker interface meeting our expectations.
 * It is also random access (not lazy).
 */
public interface AdapterList extends EList<Adapter>,
        BasicNotifierImpl.EObservableAdapterList, BasicNotifierImpl.EScannableAdapterList, RandomAccess {
    boolean hasListener();
}
