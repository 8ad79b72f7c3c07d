package com._1c.packaging.inventory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An inventory.
 */
@NotThreadSafe
public interface IInventory
{
    @Nonnull
    List<IInventoryVersion> getVersions();

    /**
     * Current (active) version.
     *
     * @return Current version or {@code null}.
     */
    @Nullable
    IInventoryVersion getCurrentVersion();

    /**
     * Previous version.
     *
     * @return Previous version or {@code null}.
     */
    @Nullable
    IInventoryVersion getPreviousVersion();

    void activate(IInventoryVersion version);


    void lock(long timeout, TimeUnit unit) throws InterruptedException;

    void lock();

    /**
     * Returns false when the lock was not obtained, and unlock must not be called then.
     */
    boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException;

    boolean tryLock();

    /**
     * Call only after lock succeeded or tryLock returned true, typically in a finally block.
     */
    void unlock();


    /**
     * Creates a new inventory version and an editor to make changes.
     *
     * @param srcVersion Version to make a snapshot of or nothing if a new version is empty.
     * @param features Features of the new version.
     * @return A mutable (changeable) inventory corresponding to a new version.
     */
    IMutableInventoryVersion createNewVersion(@Nullable IInventoryVersion srcVersion, Set<Feature> features)
            throws InterruptedException;

    /**
     * Commits all changes done.
     */
    void commitNewVersion() throws InterruptedException;

    /**
     * The same as commitNewVersion, but it declares no InterruptedException.
     */
    void commitNewVersionUninterruptibly();

    void rollbackNewVersion();

    /**
     * May be null, so check it before use.
     */
    @Nullable
    IMutableInventoryVersion getEditingVersion();

    InventoryType getType();


    /**
     * Listeners receive the IInventoryListener callbacks. Extend DefaultInventoryListener to
     * override only some of them.
     */
    void addListener(IInventoryListener listener);

    void removeListener(IInventoryListener listener);

    @Nonnull
    IInventoryMaintanance getMaintanance();
}
