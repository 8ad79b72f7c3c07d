package com._1c.packaging.inventory;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IInstalledFilesContainer
{
    /**
     * Returns an actual file SHA1.
     *
     * @param path File path
     * @return SHA1 hex code or no value.
     */
    @Nonnull
    Optional<String> getActualFileSha1(String path) throws InterruptedException;

    /**
     * The same lookup as getActualFileSha1, but it declares no InterruptedException.
     */
    @Nonnull
    Optional<String> getActualFileSha1Uninterruptibly(String path);

    /**
     * Visits all files from a snapshot.
     *
     * @param visitor Files visitor.
     */
    void snapshotAction(IFileSnapshotVisitor visitor) throws InterruptedException;

    /**
     * A variant of snapshotAction that takes a visitor which cannot throw InterruptedException.
     */
    void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor visitor);
}
