/*
 * Stand-in for com._1c.packaging.model.shared, the maker's packaging model, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.packaging.model.shared;

import com._1c.chassis.gears.versions.SemanticVersion;

import javax.annotation.concurrent.Immutable;

/**
 * Identifies one build of a distribution.
 */
@Immutable
public final class DistroKey extends BuildKey
{
    public DistroKey(String id, SemanticVersion version, OsType osType, Architecture architecture)
    {
        super(id, version, osType, architecture);
    }
}
