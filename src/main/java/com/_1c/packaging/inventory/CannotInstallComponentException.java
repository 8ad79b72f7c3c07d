/*
 * Exception wrapping a failed component installation check. The validation result supplies the
 * error text for the localized message, and both the result and the key of the component being
 * installed stay available to callers.
 */
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;

import javax.annotation.Nonnull;

/**
 * An attempt to install a component is not valid.
 */
public class CannotInstallComponentException extends InventoryStructureException
{
    private final IComponentInstallationValidationResult installationError;
    private final ComponentKey installingComponentKey;

    public CannotInstallComponentException(IComponentInstallationValidationResult installationError,
            ComponentKey installingComponentKey)
    {
        // getTextErrorReport is called during construction, so the validation result must be
        // non-null and already hold its findings when this exception is created.
        super(IMessagesList.Messages.cannotInstallComponent(installingComponentKey,
                installationError.getTextErrorReport()));

        this.installationError = installationError;
        this.installingComponentKey = installingComponentKey;
    }

    @Nonnull
    public IComponentInstallationValidationResult getInstallationError()
    {
        return installationError;
    }

    @Nonnull
    public ComponentKey getInstallingComponentKey()
    {
        return installingComponentKey;
    }

    public String debugDescription()
    {
        final StringBuilder sb = new StringBuilder("CannotInstallComponentException [");

        // The validation result is appended through its toString, not getTextErrorReport, so the
        // debug text can differ from the localized message.
        sb.append("installationError=[").append(installationError).append(']');
        sb.append(", installingComponentKey=[").append(installingComponentKey).append(']');
        sb.append(']');

        return sb.toString();
    }
}
