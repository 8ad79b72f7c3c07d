package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * Capabilities that a new inventory version is created with, as passed to
 * IInventory.createNewVersion.
 */
public enum Feature
{
    /**
     * Files handling.
     */
    FILES("files"),
    /**
     * Component paths handling.
     */
    PATHS("paths"),
    /**
     * Ring modules handling.
     */
    RING_MODULES("ring_modules"),
    /**
     * Shortcuts handling.
     */
    SHORTCUTS("shortcuts");

    /**
     * The lower-case name returned by getName. It differs from name() for every constant.
     */
    private final String name;

    Feature(String name)
    {
        this.name = name;
    }

    @Nonnull
    public String getName()
    {
        return name;
    }
}
