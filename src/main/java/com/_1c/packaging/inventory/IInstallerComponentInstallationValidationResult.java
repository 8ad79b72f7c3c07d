/*
 * Result of validating an installer component installation. Its error report becomes part of the
 * CannotInstallInstallerComponentException message.
 */
package com._1c.packaging.inventory;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Validation rules when installing an installer component.
 */
public interface IInstallerComponentInstallationValidationResult
{
    @Nonnull
    Optional<IInstallerComponent> getDuplicate();

    boolean isWrongOs();

    boolean isWrongArch();

    boolean isInstallationOk();

    @Nonnull
    String getTextErrorReport();
}
