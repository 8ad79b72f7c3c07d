/*
 * Stand-in for com._1c.chassis.gears, the maker's utility library, which no registry serves:
 * only the members the inventory library calls. The library's caller implements this interface.
 */
package com._1c.chassis.gears.env;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The machine the installer runs on.
 */
public interface IEnvironment
{
    @Nonnull
    OsType getOsType();

    @Nonnull
    OsArchitecture getOsArchitecture();

    /**
     * @param name Environment variable name.
     * @return The variable's value or {@code null} if it is not set.
     */
    @Nullable
    String getEnv(String name);
}
