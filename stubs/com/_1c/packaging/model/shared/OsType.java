/*
 * Stand-in for com._1c.packaging.model.shared, the maker's packaging model, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.packaging.model.shared;

import javax.annotation.Nonnull;

/**
 * Operating system a build is made for. Stored in YAML as the lower-case {@link #name()}.
 */
public enum OsType
{
    ANYOS("any OS"),
    WINDOWS("Windows"),
    LINUX("Linux"),
    MAC_OS("macOS");

    private final String displayName;

    OsType(String displayName)
    {
        this.displayName = displayName;
    }

    @Nonnull
    public String getDisplayName()
    {
        return displayName;
    }

    @Nonnull
    public static OsType fromGears(com._1c.chassis.gears.env.OsType os)
    {
        return valueOf(os.name());
    }
}
