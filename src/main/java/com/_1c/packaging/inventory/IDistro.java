package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Not thread safe. Confine an instance to one thread or synchronize access externally.
 */
@NotThreadSafe
public interface IDistro
{
    @Nonnull
    DistroKey getKey();

    /**
     * Distribution code.
     */
    @Nonnull
    String getId();

    /**
     * Distribution version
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

    /**
     * Hints where a distribution has been downloaded from.
     */
    @Nullable
    IDistroSource getSource();

    /**
     * Products List
     */
    @Nonnull
    Collection<IProduct> getProducts();

    /**
     * Localized distribution name method.
     *
     * @param lang Language code.
     * @return Localized name.
     */
    @Nonnull
    String getName(String lang);

    /**
     * The localized description for the given language code.
     */
    @Nonnull
    String getDescription(String lang);

    /**
     * Localized URL method.
     *
     * @param lang Language code.
     * @return Localized URL.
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

    /**
     * Looks up a product in this distribution by key. The result is empty when no product has that
     * key.
     */
    @Nonnull
    Optional<IProduct> findProduct(ProductKey productKey);
}
