/*
 * Stand-in for com._1c.packaging.model.shared, the maker's packaging model, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.packaging.model.shared;

import com._1c.chassis.gears.env.OsArchitecture;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Processor architecture a build is made for.
 */
public enum Architecture
{
    ANYARCH("anyarch"),
    X86("x86"),
    X86_64("x86_64");

    private final String name;

    Architecture(String name)
    {
        this.name = name;
    }

    /**
     * @return the lower-case name used in YAML and folder names
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    @Nonnull
    public static Optional<Architecture> findByName(String name)
    {
        return Arrays.stream(values()).filter(a -> a.name.equalsIgnoreCase(name)).findAny();
    }

    @Nonnull
    public static Architecture fromGears(OsArchitecture arch)
    {
        return valueOf(arch.name());
    }
}
