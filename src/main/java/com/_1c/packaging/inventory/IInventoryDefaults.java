package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Default products home locations, both central and per user.
 */
public interface IInventoryDefaults
{
    /**
     * Path to the central products home.
     */
    @Nonnull
    Path centralProductsHomePath();

    /**
     * Path to the user products home.
     */
    @Nonnull
    Path userProductsHomePath();

    /**
     * Path to the products home of the given inventory type.
     */
    @Nonnull
    Path productsHomePath(InventoryType type);
}
