package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An inventory system product's component.
 */
@NotThreadSafe
public interface IComponent extends IInstalledFilesContainer, IInstalledShortcutsContainer
{
    @Nonnull
    ProductKey getProductKey();

    @Nonnull
    ComponentKey getKey();

    /**
     * Component identifier.
     */
    @Nonnull
    String getId();

    /**
     * Component version.
     */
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
    InclusionType getInclusionType();

    /**
     * Is component required.
     */
    boolean isRequired();

    /**
     * The dependencies as component objects. A recorded dependency that is absent from the
     * inventory is reported with BrokenComponentDependencyException.
     */
    @Nonnull
    Collection<IComponent> getDependencies();

    /**
     * Tells whether the component with the given key is among this component's dependencies.
     */
    boolean dependsOn(ComponentKey componentKey);

    /**
     * Localized name method.
     *
     * @param lang Language code.
     * @return Localized name.
     */
    @Nonnull
    String getName(String lang);

    /**
     * Localized description method.
     *
     * @param lang Language code.
     * @return Localized description.
     */
    @Nonnull
    String getDescription(String lang);

    /**
     * Localized home URL method.
     *
     * @param lang Language code.
     * @return Localized home URL.
     */
    @Nonnull
    String getHomeUrl(String lang);

    /**
     * Localized vendor method.
     *
     * @param lang Language code.
     * @return Localized vendor.
     */
    @Nonnull
    String getVendor(String lang);

    @Nonnull
    List<RingModuleInfo> getRingModules();

    /**
     * List of component files paths.
     */
    @Nonnull
    List<Path> getPaths();

    @Nonnull
    ByteSize getSize();

    /**
     * Empty when the component has no group ID.
     */
    @Nonnull
    Optional<String> getGroupId();

    /**
     * The localized group name for the given language code.
     */
    @Nonnull
    String getGroupName(String lang);
}
