package com._1c.packaging.inventory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Hints where a distribution has been downloaded from.
 */
@Immutable
public interface IDistroSource
{
    /**
     * FILE is the only source type, and getPath may still return null when the location is
     * unknown.
     */
    @Nonnull
    SourceType getType();

    /**
     * Distribution file path.
     *
     * @return Distribution file path or {@code null} if unknown.
     */
    @Nullable
    String getPath();

    enum SourceType
    {
        /**
         * From a file system.
         */
        FILE
    }
}
