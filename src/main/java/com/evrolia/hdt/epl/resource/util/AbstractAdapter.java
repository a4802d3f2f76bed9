package com.evrolia.hdt.epl.resource.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.evrolia.hdt.epl.resource.concurrent.LockObjectAccess;

import java.lang.reflect.Field;
import java.util.ListIterator;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.ArrayDelegatingEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An extension of {@link Adapter} to allow reasoning about {@link ListIterator}
 * and to prevent duplicate entries.
 * <p>
 * Luckily the {@link ListIterator} supports a <code>set</code> command which
 * replaces the element. We will use that when ever we can.
 */
public interface AbstractAdapter extends Adapter {

    @Override
    default Notifier getTarget() {
        return null;
    }

    @Override
    @SuppressWarnings("all")
    default boolean isAdapterForType(Object klass) {
        if (klass instanceof Class<?>) {
            return ((Class<?>) klass).isInstance(this);
        }
        return false;
    }

    @Override
    default void notifyChanged(final Notification msg) {
        // Do nothing
    }

    @Override
    default void setTarget(final Notifier newTarget) {
        // Do nothing
    }

    /**
     * If there is no adapter of this type already attached to the notifier, get the provided new value. Possibly, installing
     * it as a {@link Adapter} of the notifier.
     */
    static <T extends Adapter> T getOrInstall(Notifier notifier, final Class<T> klass, final Supplier<T> newValueSupplier) {
        synchronized (LockObjectAccess.adapterLock(Preconditions.checkNotNull(notifier))) {
            final T existing = findFirst(notifier, klass);
            if (existing != null) {
                return existing;
            }
            final T newValue = newValueSupplier.get();
            if (newValue != null) {
                notifier.eAdapters().add(newValue);
            }
            return newValue;
        }
    }

    /**
     * Install an adapter on the notifier. To use for adapter generation.
     * <p>
     * Do not use this for mutable data, as this might save a closure to your data. Instead use {@link #getOrInstall(Notifier, Class, Supplier)}.
     */
    static <T extends Adapter> T install(Notifier notifier, final T newValue) {
        synchronized (LockObjectAccess.adapterLock(notifier)) {
            installOrReplaceInternal(notifier, newValue, InstallOrReplace.INSTALL);
            return newValue;
        }
    }

    /**
     * Replace the adapter of the same type as within the notifier adapter list by the provided adapter value.
     * If an equal value already exists, do nothing. If no value is present, add the value.
     * <p>
     * Make sure every adapter you provide has a proper equals. Otherwise EMF will fill the list with the same adapter multiple times and shoot you as a result.
     * <p>
     * Do not use this for mutable data, as this might save a closure to your data. Instead use {@link #getOrInstall(Notifier, Class, Supplier)}.
     */
    static void replace(Notifier notifier, final Adapter newValue) {
        if (notifier == null) {
            return;
        }
        synchronized (LockObjectAccess.adapterLock(notifier)) {
            installOrReplaceInternal(notifier, newValue, InstallOrReplace.REPLACE);
        }
    }

    /**
     * Update the displayed value of the adapter as found within the notifier adapter list.
     * If no value ({@code null}, this encodes both no adapter found and a value found in an EMF specific way) is obtained,
     * basically do nothing, unless an adapter was found, in which case we remove it. If not {@code null} return is provided,
     * update the value as found in the notifier adapter list.
     * <p>
     * Make sure every adapter you provide has a proper equals. Otherwise EMF will fill the list with the same adapter multiple times and shoot you as a result.
     * <p>
     * Do not use this for mutable data, as this might save a closure to your data. Instead use {@link #getOrInstall(Notifier, Class, Supplier)}.
     */
    static <T extends Adapter> T update(Notifier notifier, final Class<T> klass, final Function<? super T, ? extends T> merge) {
        synchronized (LockObjectAccess.adapterLock(notifier)) {
            return updateInternal(notifier, klass, merge);
        }
    }

    /**
     * Delete the adapter of the given type from the notifier adapter List.
     */
    static <T extends Adapter> T delete(Notifier notifier, final Class<T> klass) {
        synchronized (LockObjectAccess.adapterLock(notifier)) {
            return deleteInternal(notifier, klass);
        }
    }

    /**
     * Replace the first adapter of the same type as within the notifier adapter list by the provided adapter value.
     * If no old value exists, add it.
     * <p>
     * Make sure every adapter you provide has a proper equals. Otherwise EMF will fill the list with the same adapter multiple times and shoot you as a result.
     * <p>
     * Do not use this for mutable data, as this might save a closure to your data. Instead use {@link #getOrInstall(Notifier, Class, Supplier)}.
     */
    static void installOrReplace(Notifier notifier, final Adapter newValue) {
        if (notifier == null) {
            return;
        }
        synchronized (LockObjectAccess.adapterLock(notifier)) {
            installOrReplaceInternal(notifier, newValue, InstallOrReplace.BOTH);
        }
    }

    /**
     * Find the first adapter in the notifier adapter list of the provided type, if it exists {@code null} otherwise.
     */
    static <T extends Adapter> T findFirst(final Notifier notifier, final Class<T> klass) {
        if (notifier == null) {
            return null;
        }
        synchronized (LockObjectAccess.adapterLock(notifier)) {
            return klass.cast(EcoreUtil.getExistingAdapter(notifier, klass));
        }
    }

    /**
     * Find the first adapter in the notifier adapter list of the provided type, apply the method to it and provide back.
     * If no adapter of the provided type is in the list, or the function gives an adapter for which the function returns {@code null}, {@code null} is returned.
     */
    static <T extends Adapter, R> R findFirst(final Notifier notifier, final Class<T> klass, final Function<? super T, ? extends R> compute) {
        if (notifier == null) {
            return null;
        }
        synchronized (LockObjectAccess.adapterLock(notifier)) {
            for (final Adapter candidate : notifier.eAdapters()) {
                if (candidate.isAdapterForType(klass)) {
                    final R result = compute.apply(klass.cast(candidate));
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds all adapters of the provided type and collects them in an immutable list.
     */
    static <T extends Adapter> ImmutableList<T> findAll(Notifier notifier, Class<T> klass) {
        if (notifier == null) {
            return null;
        }
        synchronized (LockObjectAccess.adapterLock(notifier)) {
            return notifier.eAdapters().stream()
                    .filter(candidate -> candidate.isAdapterForType(klass)).map(klass::cast)
                    .collect(ImmutableList.toImmutableList());
        }
    }

    @SuppressWarnings("unchecked")
    private static void installOrReplaceInternal(final Notifier notifier, final Adapter newValue, final InstallOrReplace mode) {
        final Class<?> klass = newValue.getClass();
        boolean present = false;
        boolean duplicate = false;

        for (ListIterator<Adapter> iterator = notifier.eAdapters().listIterator(); iterator.hasNext();) {
            final Adapter existing = iterator.next();
            if (existing.isAdapterForType(klass)) {
                if (present) {
                    duplicate = removeAndLog(iterator, duplicate, klass);
                } else {
                    present = true;
                    if (!newValue.equals(existing)) {
                        logIfLessSpecific(newValue, existing);
                        updateValue(newValue, iterator, notifier);
                    }
                }
            }
        }
        if (present) {
            if (mode == InstallOrReplace.INSTALL) {
                logger().error(
                        "Installing the adapter " + klass.getSimpleName() //
                                + " on " + notifier.getClass().getSimpleName() //
                                + " however, the adapter was already present.");
            }
        } else {
            if (mode == InstallOrReplace.REPLACE) {
                logger().error(
                        "Replacing the adapter " + klass.getSimpleName() //
                                + " on " + notifier.getClass().getSimpleName() //
                                + " but old value wasn't found.");
            }
            notifier.eAdapters().add(newValue);
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean removeAndLog(final ListIterator<Adapter> iterator, boolean duplicate, final Class<?> klass) {
        iterator.remove();
        if (!duplicate) {
            logger().error("Found multiple adapters for " + klass.getSimpleName() + ". Removing all but one.");
            duplicate = true;
        }
        return duplicate;
    }

    @SuppressWarnings("unchecked")
    private static void updateValue(final Adapter newValue, final ListIterator<Adapter> iterator, final Notifier notifier) {
        final EList<Adapter> adapterList = notifier.eAdapters();
        if (adapterList instanceof AdapterList) {
            iterator.set(newValue);
        } else {
            iterator.remove();
            iterator.add(newValue);
            if (adapterList instanceof ArrayDelegatingEList<?>) {
                fixExpectedData(notifier, (ArrayDelegatingEList<Adapter>) adapterList, iterator);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Adapter> T updateInternal(final Notifier notifier, final Class<T> klass, final Function<? super T, ? extends T> merge) {
        boolean present = false;
        boolean duplicate = false;
        T newValue = null;
        final EList<Adapter> adapterList = notifier.eAdapters();
        for (ListIterator<Adapter> iterator = adapterList.listIterator(); iterator.hasNext();) {
            final Adapter existing = iterator.next();
            if (existing.isAdapterForType(klass)) {
                if (present) {
                    duplicate = removeAndLog(iterator, duplicate, klass);
                } else {
                    present = true;
                    newValue = merge.apply(klass.cast(existing));
                    if (newValue == null) {
                        iterator.remove();
                    } else if (!newValue.equals(existing)) {
                        logIfLessSpecific(newValue, existing);
                        updateValue(newValue, iterator, notifier);
                    }
                }
            }
        }
        if (!present) {
            newValue = merge.apply(null);
            if (newValue != null) {
                adapterList.add(newValue);
            }
        }
        return newValue;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Adapter> T deleteInternal(final Notifier notifier, final Class<T> klass) {
        T oldValue = null;
        final EList<Adapter> adapterList = notifier.eAdapters();
        for (ListIterator<Adapter> iterator = adapterList.listIterator(); iterator.hasNext();) {
            final Adapter existing = iterator.next();
            if (existing.isAdapterForType(klass)) {
                if (oldValue == null) {
                    oldValue = klass.cast(existing);
                }
                iterator.remove();
            }
        }
        return oldValue;
    }

    private static void logIfLessSpecific(final Adapter newValue, final Adapter existing) {
        final Class<?> existingClass = existing.getClass();
        if (!newValue.isAdapterForType(existingClass)) {
            logger().error("Replacing a more specific " + existingClass.getSimpleName() + " with a less specific " + newValue.getClass().getSimpleName() + ".");
        }
    }

    private static void fixExpectedData(final Notifier owner, final ArrayDelegatingEList<Adapter> adapterList, final ListIterator<Adapter> iterator) {
        // Resynchronise the iterator's cached array with the list's current backing array.
        try {
            logger().error(
                    "Adapter.replace used on unexpected adapter list of type " //
                            + adapterList.getClass().getSimpleName() + " owned by " + owner.getClass().getSimpleName());
            final Field expectedData = iterator.getClass().getDeclaredField("expectedData");
            expectedData.setAccessible(true);
            expectedData.set(iterator, adapterList.data());
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException exc) {
            throw new RuntimeException();
        }
    }

    private static Logger logger() {
        return Logger.getLogger(AbstractAdapter.class);
    }

}
