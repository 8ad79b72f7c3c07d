/*
 * Metadata of one inventory version: its distributions, products and components as lists, streams
 * and lookups, plus the optional installer component. It also reports facts about the version
 * itself, such as format version, creation time and creator, products home and enabled features.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IInventoryMeta
{
    @Nonnull
    List<IDistro> getDistros();

    /**
     * Lookups return an Optional rather than null, so an absent key has to be handled through the
     * Optional.
     */
    @Nonnull
    Optional<IDistro> findDistro(DistroKey distroKey);

    /**
     * @return A stream of distributions.
     */
    @Nonnull
    Stream<IDistro> distrosStream();

    /**
     * @return A stream of products.
     */
    @Nonnull
    Stream<IProduct> productsStream();

    /**
     * @return A stream of components.
     */
    @Nonnull
    Stream<IComponent> componentsStream();

    boolean componentExists(ComponentKey componentKey);

    boolean productExists(ProductKey productKey);

    /**
     * Empty when this version has no installer component.
     */
    @Nonnull
    Optional<IInstallerComponent> getInstallerComponent();

    /**
     * Version of a metadata format.
     */
    @Nonnull
    SemanticVersion getMetadataFormatVersion();

    @Nonnull
    ZonedDateTime getCreatedAt();

    @Nonnull
    String getCreatedBy();

    @Nonnull
    Path getProductsHome();

    /**
     * Links the metadata back to the inventory version it describes, the counterpart of
     * IInventoryVersion.getMetadata.
     */
    @Nonnull
    IInventoryVersion getVersion();

    @Nonnull
    Set<Feature> getFeatures();
}
