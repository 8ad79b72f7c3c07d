package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * Metadata of one snapshot file, passed to IFileSnapshotVisitor.visit.
 */
public interface IFileMeta
{
    /**
     * SHA1 control sum as a HEX string.
     */
    @Nonnull
    String getSha1();

    @Nonnull
    FileType getType();

    boolean isModifiable();
}
