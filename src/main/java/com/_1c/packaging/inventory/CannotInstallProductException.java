/*
 * Exception for a product that fails installation validation. The product validation result
 * supplies the error text for the localized message and is kept, together with the product key,
 * for callers.
 */
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ProductKey;

import javax.annotation.Nonnull;

/**
 * An attempt to install a product is not valid.
 */
public class CannotInstallProductException extends InventoryStructureException
{
    private final IProductInstallationValidationResult installationError;
    private final ProductKey installingProductKey;

    public CannotInstallProductException(IProductInstallationValidationResult installationError,
            ProductKey installingProductKey)
    {
        // getTextErrorReport is called while the message is built, so a null validation result
        // fails here with a NullPointerException.
        super(IMessagesList.Messages.cannotInstallProduct(installingProductKey, installationError.getTextErrorReport()));

        this.installationError = installationError;
        this.installingProductKey = installingProductKey;
    }

    @Nonnull
    public IProductInstallationValidationResult getInstallationError()
    {
        return installationError;
    }

    @Nonnull
    public ProductKey getInstallingProductKey()
    {
        return installingProductKey;
    }

    public String debugDescription()
    {
        final StringBuilder sb = new StringBuilder("CannotInstallProductException [");

        // As in the component variant, the result appears in the debug text through its toString.
        sb.append("installationError=[").append(installationError).append(']');
        sb.append(", installingProductKey=[").append(installingProductKey).append(']');
        sb.append(']');

        return sb.toString();
    }
}
