/*
 * Gives an empty body to every IInventoryListener callback. A listener can extend it and override
 * only the events it needs instead of implementing all eleven methods.
 */
package com._1c.packaging.inventory;

import javax.annotation.Nullable;

public class DefaultInventoryListener implements IInventoryListener
{
    @Override
    public void beforeCreateNewVersion(@Nullable IInventoryVersion previousVersion)
    { /* Do Nothing */ }

    @Override
    public void newVersionCreated(@Nullable IInventoryVersion previousVersion, IMutableInventoryVersion newVersion)
    { /* Do Nothing */ }

    @Override
    public void newVersionCreationError(@Nullable IInventoryVersion previousVersion, Exception e)
    { /* Do Nothing */ }

    @Override
    public void beforeCommitNewVersion(IMutableInventoryVersion editingVersion)
    { /* Do Nothing */ }

    @Override
    public void newVersionCommitted(IInventoryVersion newVersion)
    { /* Do Nothing */ }

    @Override
    public void newVersionCommitError(Exception e)
    { /* Do Nothing */ }

    /**
     * editingVersion is nullable here, unlike in beforeCommitNewVersion, so an override must
     * handle a rollback that has no editing version.
     */
    @Override
    public void beforeVersionRollBack(@Nullable IMutableInventoryVersion editingVersion)
    { /* Do Nothing */ }

    @Override
    public void versionRolledBack()
    { /* Do Nothing */ }

    @Override
    public void versionRollBackError(Exception e)
    { /* Do Nothing */ }

    /**
     * Both activation hooks receive the version being activated, including when activation fails.
     */
    @Override
    public void versionActivated(IInventoryVersion newVersion)
    { /* Do Nothing */ }

    @Override
    public void versionActivationError(IInventoryVersion newVersion, Exception e)
    { /* Do Nothing */ }
}
