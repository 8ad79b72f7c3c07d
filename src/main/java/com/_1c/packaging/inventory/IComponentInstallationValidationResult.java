/*
 * Outcome of checking whether a component may be installed. Each getter reports one kind of
 * conflict, and isInstallationOk gives the overall verdict. getTextErrorReport supplies the text
 * that CannotInstallComponentException puts into its message.
 */
package com._1c.packaging.inventory;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Validation rules when installing a component.
 */
public interface IComponentInstallationValidationResult
{
    @Nonnull
    Optional<IComponent> getDuplicate();

    boolean isWrongOs();

    boolean isWrongArch();

    @Nonnull
    Optional<IComponent> getAnyAndSpecArch();

    @Nonnull
    Optional<IComponent> getAnyAndSpecOs();

    @Nonnull
    List<IComponent> getVersionConflictingComponents();

    boolean isComponentIdProhibited();

    boolean isInstallationOk();

    @Nonnull
    String getTextErrorReport();
}
