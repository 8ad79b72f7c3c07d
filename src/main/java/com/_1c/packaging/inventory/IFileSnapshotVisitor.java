package com._1c.packaging.inventory;

/**
 * Receives snapshot files from snapshotAction. visit may throw InterruptedException.
 */
public interface IFileSnapshotVisitor
{
    /**
     * @param path File path.
     * @param meta File metadata.
     */
    void visit(String path, IFileMeta meta) throws InterruptedException;
}
