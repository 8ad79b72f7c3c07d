/*
 * Read view of the installer component, which also exposes its installed files and shortcuts
 * through the inherited containers.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An inventory system's installer component.
 */
@NotThreadSafe
public interface IInstallerComponent extends IInstalledFilesContainer, IInstalledShortcutsContainer
{
    /**
     * Fixed id of the installer component. CannotInstallInstallerComponentException rejects any
     * key whose id differs from this value.
     */
    String INSTALLER_ID = "1c-enterprise-installer";

    @Nonnull
    ComponentKey getKey();

    @Nonnull
    String getId();

    @Nonnull
    SemanticVersion getVersion();

    /**
     * Target OS
     */
    @Nonnull
    OsType getOs();

    /**
     * Target architecture
     */
    @Nonnull
    Architecture getArch();

    @Nonnull
    List<Path> getPaths();
}
