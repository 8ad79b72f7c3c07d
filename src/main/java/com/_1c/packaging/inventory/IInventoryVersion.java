/*
 * One numbered version of an inventory, stored in its own directory. Metadata is obtained on
 * demand, optionally for a given language, and snapshots and component attributes are loaded
 * through separate calls. Every loading operation comes both as an interruptible method that
 * throws InterruptedException and as an Uninterruptibly variant without it.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IInventoryVersion
{
    int getVersion();

    boolean isActive();

    /**
     * Returns an inventory version directory path.
     */
    @Nonnull
    Path getPath();

    /**
     * Metadata of this version.
     */
    @Nonnull
    IInventoryMeta getMetadata() throws InterruptedException;

    @Nonnull
    IInventoryMeta getMetadataUninterruptibly();

    /**
     * The lang argument selects the localization used by the returned metadata.
     */
    @Nonnull
    IInventoryMeta getMetadata(String lang) throws InterruptedException;

    @Nonnull
    IInventoryMeta getMetadataUninterruptibly(String lang);

    void loadComponentSnapshots() throws InterruptedException;

    void loadComponentSnapshotsUninterruptibly();

    /**
     * Loads product snapshots.
     */
    void loadProductSnapshots() throws InterruptedException;

    void loadProductSnapshotsUninterruptibly();

    /**
     * Loads component attributes.
     */
    void loadComponentAttributes() throws InterruptedException;

    void loadComponentAttributesUninterruptibly();
}
