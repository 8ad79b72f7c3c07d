/*
 * Exception for a failed check when installing the installer component itself. It reuses the
 * component message and accepts only a key whose id equals IInstallerComponent.INSTALLER_ID.
 */
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An attempt to install an installer component is not valid.
 */
public class CannotInstallInstallerComponentException extends InventoryStructureException
{
    private final IInstallerComponentInstallationValidationResult installationError;
    private final ComponentKey installingComponentKey;

    public CannotInstallInstallerComponentException(IInstallerComponentInstallationValidationResult installationError,
            ComponentKey componentKey)
    {
        super(IMessagesList.Messages.cannotInstallComponent(componentKey, installationError.getTextErrorReport()));

        // The message is built before this check runs. A key with any other id therefore makes
        // construction throw IllegalArgumentException naming that id, instead of producing this
        // exception.
        Preconditions.checkArgument(componentKey.getId().equals(IInstallerComponent.INSTALLER_ID),
                "Invalid installer ID: %s", componentKey.getId());

        this.installationError = installationError;
        this.installingComponentKey = componentKey;
    }

    @Nonnull
    public IInstallerComponentInstallationValidationResult getInstallationError()
    {
        return installationError;
    }

    @Nonnull
    public ComponentKey getInstallingComponentKey()
    {
        return installingComponentKey;
    }
}
