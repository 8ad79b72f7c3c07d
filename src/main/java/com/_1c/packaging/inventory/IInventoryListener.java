/*
 * Callbacks for creating, committing, rolling back and activating inventory versions. Each of
 * these has a success callback and an error callback that receives the exception.
 */
package com._1c.packaging.inventory;

import javax.annotation.Nullable;

public interface IInventoryListener
{
    void beforeCreateNewVersion(@Nullable IInventoryVersion previousVersion);

    void newVersionCreated(@Nullable IInventoryVersion previousVersion, IMutableInventoryVersion editingVersion);

    void newVersionCreationError(@Nullable IInventoryVersion previousVersion, Exception e);

    void beforeCommitNewVersion(IMutableInventoryVersion editingVersion);

    void newVersionCommitted(IInventoryVersion newVersion);

    void newVersionCommitError(Exception e);

    /**
     * editingVersion may be null here, so implementations must not assume that a version is being
     * edited.
     */
    void beforeVersionRollBack(@Nullable IMutableInventoryVersion editingVersion);

    void versionRolledBack();

    void versionRollBackError(Exception e);

    void versionActivated(IInventoryVersion newVersion);

    void versionActivationError(IInventoryVersion newVersion, Exception e);
}
